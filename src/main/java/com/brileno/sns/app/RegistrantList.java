package com.brileno.sns.app;

import android.os.Handler;
import android.os.Message;

import com.brileno.sns.app.http.AsyncResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Handlers told of a state change, each with its own message code and object. Safe to use from
 * several threads.
 */
public class RegistrantList {
	private static class Registrant {
		final Handler handler;
		final int what;
		final Object obj;

		Registrant(Handler handler, int what, Object obj) {
			this.handler = handler;
			this.what = what;
			this.obj = obj;
		}
	}

	private final List<Registrant> registrants = new ArrayList<Registrant>();

	/**
	 * Replaces any earlier entry of the same handler.
	 */
	public synchronized void addUnique(Handler h, int what, Object obj) {
		// Removing first keeps at most one entry for each handler.
		remove(h);
		registrants.add(new Registrant(h, what, obj));
	}

	public synchronized void remove(Handler h) {
		// Walks backwards so that removing an entry does not skip the one after it.
		for (int i = registrants.size() - 1; i >= 0; i--) {
			if (registrants.get(i).handler == h) {
				registrants.remove(i);
			}
		}
	}

	public synchronized void notifyRegistrants() {
		// Sends while holding the lock. sendToTarget only queues, so the handlers run later on
		// their own loopers.
		for (Registrant r : registrants) {
			Message msg = r.handler.obtainMessage(r.what, r.obj);
			// Wraps r.obj as userObj, with no result and no exception.
			AsyncResult.forMessage(msg);
			msg.sendToTarget();
		}
	}
}
