/*
 * Adapts the refresh view to a GridView, where load-more state lives in the GridDataAdapter rather
 * than in a footer, and a load request from the adapter calls performLoad.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.brileno.sns.app.adapter.GridDataAdapter;

public class RefreshGridView extends AbsRefreshView {

	public RefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Assumes the inherited listView is a GridView.
	 */
	public GridView getGridView(){
		return (GridView)listView;
	}
	
	public void setAdapter(final GridDataAdapter adapter){
		super.setAdapter(adapter);
		getGridView().setAdapter(adapter);
		// The adapter's request handler starts the next page load.
		adapter.setRequestHandler(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performLoad();
			}
		});
	}

	@Override
	public void setHasMoreData(boolean hasMore) {
		if (getAdapter() != null) {
			((GridDataAdapter)getAdapter()).setState(hasMore ? GridDataAdapter.State.HASMORE: GridDataAdapter.State.NOMORE);
		}
	}

	@Override
	public void updateLoadMoreView(boolean showProgressBar) {
		if (getAdapter() != null) {
			((GridDataAdapter)getAdapter()).setState(showProgressBar ? GridDataAdapter.State.LOADING: GridDataAdapter.State.HASMORE);
		}
	}
	
	
}
