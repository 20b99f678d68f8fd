/*
 * Runs a single location request and reports the outcome through a Message supplied by the caller.
 * The message carries either a Location or a RequestException holding a ResultCode. execute may be
 * called once. It moves the state from CREAYED to RUNNING and then either fails at once when
 * neither GPS nor network is enabled, or starts updates plus a 20-second timeout. The first fix,
 * the timeout or cancel ends the run through doResult, which marks the object DESTROYED so the
 * other paths see it is no longer RUNNING.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.RequestException;
import com.brileno.sns.app.http.ResultCode;
import com.brileno.sns.app.utils.Utils;

public class GpsLocation {

	private static final long TIMEOUT = 20000;
	private static final Criteria CRITERIA = new Criteria();
	private State mState = State.CREAYED;
	private final Message callback;

	static {
		CRITERIA.setAccuracy(Criteria.ACCURACY_FINE);
		CRITERIA.setAltitudeRequired(false);
		CRITERIA.setBearingRequired(false);
		CRITERIA.setCostAllowed(true);
		CRITERIA.setPowerRequirement(Criteria.POWER_LOW);
	}

	private static enum State {
		CREAYED, RUNNING, DESTROYED
	}

	private Location lastLocation;

	/**
	 * State becomes DESTROYED before sending, so later checks for RUNNING fail. A zero code means
	 * success and attaches no exception. Updates are removed last, including on the no-provider
	 * path where none were requested.
	 */
	private void doResult(int resultCode, Location location) {
		mState = State.DESTROYED;
		AsyncResult.forMessage(callback, location, resultCode == 0 ? null
				: new RequestException(resultCode));
		callback.sendToTarget();
		mLocationManager.removeUpdates(mLocationListener);
	}

	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (mState == State.RUNNING) {
				// On timeout, the last-known location seeded in execute is still reported as
				// success. Only when there is none does the caller get the timeout code.
				if (lastLocation != null) {
					Utils.logd("get location " + lastLocation);
					doResult(0, lastLocation);
				} else {
					Utils.logd("get location timeout");
					// timeout
					doResult(ResultCode.RESULT_CODE_GPS_REQUEST_TIMEOUT, null);
				}
			}
		}
	};

	/**
	 * This Handler is created with the constructing thread's Looper, so GpsLocation must be built
	 * on a thread that has one; the timeout runs there.
	 */
	private final Handler mTimeoutHandler = new Handler();

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			synchronized (GpsLocation.this) {
				if (location != null && mState == State.RUNNING) {
					Utils.logd("get location " + location);
					// A fix cancels the pending timeout before reporting, so the runnable does not
					// fire afterwards for this run.
					mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
					doResult(0, location);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Utils.logd(provider + " location provider disabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Utils.logd(provider + " location provider enabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Utils.logd(provider + " status changed, status:" + status
					+ ", extras:" + extras);
		}
	};

	private final LocationManager mLocationManager;

	public GpsLocation(Context context, Message msg) {
		mLocationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		callback = msg;
	}

	public synchronized void execute() {
		// A second execute, or one after cancel, throws rather than reusing the single callback
		// Message.
		if (mState != State.CREAYED) {
			throw new IllegalArgumentException(
					"the task has been executed, state:" + mState);
		}

		mState = State.RUNNING;

		if (!mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Utils.logd("no gsp provider available!");
			doResult(ResultCode.RESULT_CODE_GPS_NO_PROVIDER, null);
		} else {
			// Picks the best enabled provider for the fine-accuracy, low-power criteria. Updates
			// are requested at most every 5000 ms or every 5 m of movement.
			String provider = mLocationManager.getBestProvider(CRITERIA, true);
			lastLocation = mLocationManager.getLastKnownLocation(provider);
			mLocationManager.requestLocationUpdates(provider, 5000, 5,
					mLocationListener);
			mTimeoutHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
		}
	}

	public synchronized void cancel() {
		// Does nothing once a result was delivered. Otherwise it removes the pending timeout and
		// reports cancellation.
		if (mState == State.RUNNING) {
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
			doResult(ResultCode.RESULT_CODE_CANCELLED, null);
		}
	}
}
