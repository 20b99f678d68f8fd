/*
 * Implements pull-to-refresh and paged loading around a list. A header view sits above the content
 * with a negative top margin: dragging moves that margin, and releasing with the header fully
 * pulled in starts a page-1 refresh. Requests go through the connection manager with the
 * configured action and arguments. Each reply arrives as an EVENT_LOADED message on the UI
 * handler, which feeds the adapter and ends the refresh or load-more state. The refreshing and
 * loading flags are never set together, because every request entry point checks both first, and
 * the touch handlers ignore input while either is set. Subclasses supply the load-more footer and
 * the has-more indicator.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.R;
import com.brileno.sns.app.adapter.PartialDataAdapter;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.mgr.ConnectionManager;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsRefreshView extends LinearLayout {

	/**
	 * Callback for finished requests; result is the parsed reply, or null when the response check
	 * failed or handling returned nothing.
	 */
	public static interface EventHandler {
		void onLoadMore(JSONObject result);

		void onRefresh(JSONObject result);
	}

	/**
	 * Minimum downward move in pixels between two intercepted move events before this view takes
	 * the gesture away from the list.
	 */
	private static final float MIN_MOVE_DISTANCE = 5f;

	// Message code
	private static final int EVENT_LOADED = 1;

	private View refreshView;
	protected AbsListView listView;

	private EventHandler mEventHandler;
	/**
	 * Created with the no-argument constructor, so it delivers on the looper of the thread that
	 * built the view, and reply handling and UI updates run there; onResultLoaded reads the
	 * requested page number back from the result's userObj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_LOADED:
				onResultLoaded((AsyncResult) msg.obj);
				break;
			}
		}
	};

	private Scroller mScroller;

	/**
	 * Raw screen Y of the previous touch event, shared by onInterceptTouchEvent and onTouchEvent
	 * so drag deltas carry on across the handoff.
	 */
	private int lastY;

	/**
	 * Resting top margin of the header, in dp until the constructor scales it; at density 2.0 it
	 * becomes (int)(-100 + 0.5) = -99 pixels.
	 */
	private int refreshTargetTop = -50;

	private String requestAction;
	private Bundle requestArgs;

	private boolean refreshing = false;
	private boolean loading = false;

	/**
	 * Last page applied to the adapter; stays 0 until the first successful reply, which makes
	 * performLoad refresh instead of loading more.
	 */
	private int pageNum;

	/**
	 * minId from the latest page-1 reply, sent with every later request and cleared when a refresh
	 * starts, so page 1 is always fetched without it.
	 */
	private String topId;

	private PartialDataAdapter mPartialDataAdapter;

	private final ConnectionManager mConnectionManager = ConnectionManager
			.getInstance();

	public AbsRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final float scale = getContext().getResources().getDisplayMetrics().density;
		// The header height below is the negation of this margin, so at rest the header sits
		// exactly in the space hidden above the top edge.
		refreshTargetTop = (int) (refreshTargetTop * scale + 0.5);

		mScroller = new Scroller(context);

		refreshView = LayoutInflater.from(context).inflate(
				R.layout.list_view_root, null);
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, -refreshTargetTop);
		lp.topMargin = refreshTargetTop;
		lp.gravity = Gravity.CENTER;
		// The header is added first, so it is child 0 and the inflated content becomes child 1,
		// which canScroll inspects.
		addView(refreshView, lp);
	}

	public abstract void updateLoadMoreView(boolean loading);

	public abstract void setHasMoreData(boolean hasMore);

	/**
	 * 获得最后加载的页码
	 * 
	 * @return
	 */
	public int getPageNumber() {
		return pageNum;
	}

	public void setRequestAction(String requestAction) {
		this.requestAction = requestAction;
	}

	public String getRequestAction() {
		return requestAction;
	}

	public void setRequestArgs(Bundle requestArgs) {
		this.requestArgs = requestArgs;
	}

	public void setAdapter(PartialDataAdapter adapter) {
		mPartialDataAdapter = adapter;
	}

	public void setEmptyText(int resId) {
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(resId);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The inflated layout must contain a list with id android.R.id.list and an empty view with
		// id android.R.id.empty; if the list is missing, the next line throws.
		listView = (AbsListView) findViewById(android.R.id.list);

		listView.setEmptyView(findViewById(android.R.id.empty));

		updateLoadMoreView(loading);
	}

	public boolean isProcessing() {
		return refreshing || loading;
	}

	/**
	 * Both branches still bail out inside if a request is running or no action is set.
	 */
	public void performLoad() {
		if (pageNum == 0) {
			// Do refresh at once
			refresh();
		} else if (!loading && !refreshing && requestAction != null) {
			// Still load at background
			loadMore();
		}
	}

	/**
	 * requestArgs are added last, so they override pageNo or minId if they contain those keys.
	 */
	private void load(int pageNo) {
		Bundle args = new Bundle();
		args.putString("pageNo", String.valueOf(pageNo));
		if (topId != null) {
			args.putString("minId", topId);
		}
		if (requestArgs != null) {
			args.putAll(requestArgs);
		}

		mConnectionManager.requestAsync(requestAction, args,
				handler.obtainMessage(EVENT_LOADED, pageNo));
	}

	/**
	 * Returns false without side effects when busy or without an action; refresh() uses the result
	 * to decide whether to animate the header.
	 */
	public boolean doRefresh() {
		if (requestAction != null && !refreshing && !loading) {
			refreshing = true;
			topId = null;
			load(1);
			return true;
		} else {
			return false;
		}
	}

	private boolean doLoadMore() {
		if (!loading && !refreshing && requestAction != null) {
			loading = true;
			load(pageNum + 1);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only a reply that passes the check changes data: page 1 replaces the adapter's contents,
	 * other pages append, and pageNum advances. A failed load-more therefore asks for the same
	 * page next time. If total is missing it stays 0, and count < 0 is false for any non-negative
	 * count.
	 */
	private void onResultLoaded(AsyncResult asyncResult) {
		int pageNo = (Integer) asyncResult.userObj;
		int total = 0;
		JSONObject result = null;
		if (LianaiApp.getInstance().checkResponse(asyncResult)) {
			result = LianaiApp.getInstance().handleResponse(asyncResult);
			if (result != null) {
				try {
					total = result.getInt("total");
				} catch (JSONException e) {
				}
			}
			if (pageNo == 1) {
				try {
					// A null result makes getString throw as well, so the broad catch resets topId
					// for both a missing key and a missing result.
					topId = result.getString("minId");
				} catch (Exception e) {
					topId = null;
				}
				mPartialDataAdapter.load(result);
			} else {
				mPartialDataAdapter.loadMore(result);
			}
			pageNum = pageNo;
		}

		// Ends whichever state started the request and notifies the event handler even on failure,
		// in which case result is null.
		if (refreshing) {
			finishReresh(result);
		} else if (loading) {
			finishLoadMore(result);
		}

		setHasMoreData(mPartialDataAdapter.getDataCount() < total);
	}

	public void setEventHandler(EventHandler handler) {
		mEventHandler = handler;
	}

	/**
	 * Moves the header by 30% of the finger movement; from margin -99, a 100px drag gives -99 + 30
	 * = -69.
	 */
	private void doMove(int yMove) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView
				.getLayoutParams();
		lp.topMargin += 0.3f * yMove;
		refreshView.setLayoutParams(lp);
		refreshView.invalidate();
		this.invalidate();
		updateRefreshView();
	}

	public boolean onTouchEvent(MotionEvent event) {

		// Returning false while busy or without an action leaves the gesture unhandled, so drags
		// do nothing during a request.
		if (refreshing || loading || requestAction == null) {
			return false;
		}
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			doMove(y - lastY);
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
			fling();
			break;
		}

		return true;
	}

	private void fling() {
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		// A margin above 0 means the header was pulled fully into view and beyond.
		if (lp.topMargin > 0) {
			// Ok, to refresh
			refresh();
		} else {
			returnInitState();
		}
	}

	private void returnInitState() {
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		// startScroll takes a distance, so the scroll heads to topMargin + refreshTargetTop (e.g.
		// -40 + -99 = -139); computeScroll clamps at refreshTargetTop, so the header stops at
		// rest.
		mScroller.startScroll(0, lp.topMargin, 0, refreshTargetTop);
		invalidate();
	}

	public void refresh() {
		if (doRefresh()) {
			LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
			int topMargin = lp.topMargin;
			// Animates the header to margin 0, fully visible, for the duration of the request.
			mScroller.startScroll(0, topMargin, 0, 0 - topMargin);
			updateRefreshView();
			invalidate();
		}
	}

	public void loadMore() {
		if (!loading && !refreshing && requestAction != null) {
			doLoadMore();
			// Runs after doLoadMore has set loading, so the footer shows its loading state.
			updateLoadMoreView(loading);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int y = (int) ev.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int m = y - lastY;
			lastY = y;
			// Claims only downward moves larger than 5px while the content is at its top; the rest
			// of that gesture then goes to onTouchEvent.
			if (m > MIN_MOVE_DISTANCE && canScroll()) {
				return true;
			}
			break;
		}

		return false;
	}

	/**
	 * An empty list counts as at the top. A list is at the top when position 0 is first visible
	 * and its top is within 3px of the list padding. A ScrollView is at the top when scrollY is 0.
	 * Any other content returns false, which disables pulling.
	 */
	private boolean canScroll() {
		if (getChildCount() > 1) {
			View childView = getChildAt(1);
			if (childView instanceof AbsListView) {
				if (((AbsListView) childView).getChildCount() == 0) {
					return true;
				}
				int top = ((AbsListView) childView).getChildAt(0).getTop();
				int pad = ((AbsListView) childView).getListPaddingTop();
				return Math.abs(top - pad) < 3
						&& ((AbsListView) childView).getFirstVisiblePosition() == 0;
			} else if (childView instanceof ScrollView) {
				return ((ScrollView) childView).getScrollY() == 0;
			}
		}

		return false;
	}

	public PartialDataAdapter getAdapter() {
		return mPartialDataAdapter;
	}

	/**
	 * refreshing is cleared before the callback, so the handler may start another request right
	 * away.
	 */
	private void finishReresh(final JSONObject result) {
		LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
		int topMargin = lp.topMargin;

		mScroller.startScroll(0, topMargin, 0, refreshTargetTop - topMargin);
		invalidate();
		refreshing = false;
		if (mEventHandler != null) {
			mEventHandler.onRefresh(result);
		}
	}

	@Override
	public void computeScroll() {
		// Runs during drawing. While the scroller is active, each frame copies its Y into the
		// header margin, never below the resting value, and posts another invalidate for the next
		// frame.
		if (mScroller.computeScrollOffset()) {
			int currY = mScroller.getCurrY();
			LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
			lp.topMargin = Math.max(currY, refreshTargetTop);
			refreshView.setLayoutParams(lp);
			postInvalidate();
		}
	}

	/**
	 * While refreshing, shows the progress view; otherwise shows the pull or release prompt,
	 * chosen by the sign of the header margin.
	 */
	private void updateRefreshView() {
		View messageView = refreshView.findViewById(R.id.message_view);
		View progressView = refreshView.findViewById(R.id.progress_view);

		if (refreshing) {
			progressView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			messageView.setVisibility(View.GONE);
		} else {
			LayoutParams lp = (LayoutParams) refreshView.getLayoutParams();
			ImageView pullReleaseIcon = (ImageView) refreshView
					.findViewById(R.id.pull_release_icon);
			TextView textView = (TextView) refreshView
					.findViewById(R.id.message);
			if (lp.topMargin < 0) {
				pullReleaseIcon.setImageResource(R.drawable.xialashuaxin);
				textView.setText(R.string.refresh_pull);
			} else {
				pullReleaseIcon.setImageResource(R.drawable.songkaishuaxin);
				textView.setText(R.string.refresh_release);
			}
			progressView.setVisibility(View.GONE);
			messageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears loading before the callback so the footer and a new request see the idle state.
	 */
	private void finishLoadMore(final JSONObject result) {
		loading = false;
		updateLoadMoreView(loading);
		if (mEventHandler != null) {
			mEventHandler.onLoadMore(result);
		}
	}

}
