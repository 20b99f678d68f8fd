/*
 * Adapts the refresh view to a ListView whose footer holds a load-more label and a progress bar.
 * The footer is added or removed according to whether more data exists, and tapping it calls
 * performLoad. onFinishInflate must create the footer before updateLoadMoreView or setHasMoreData
 * can use it.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.brileno.sns.app.R;
import com.brileno.sns.app.adapter.PartialDataAdapter;

public class RefreshListView extends AbsRefreshView {

	private View footView;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView getListView() {
		return (ListView) listView;
	}

	@Override
	public void setAdapter(PartialDataAdapter adapter) {
		super.setAdapter(adapter);
		// The footer is added before the adapter is set, then dropped if the adapter already holds
		// items.
		setHasMoreData(true);
		getListView().setAdapter(adapter);
		if(adapter.getCount() > 0){
			setHasMoreData(false);
		}
	}

	@Override
	protected void onFinishInflate() {
		footView = LayoutInflater.from(getContext()).inflate(
				R.layout.list_view_load_more, null);
		footView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				performLoad();
			}
		});
		// footView is inflated before the superclass finishes inflating.
		super.onFinishInflate();
	}

	@Override
	public void updateLoadMoreView(boolean showProgressBar) {

		View loadText = footView.findViewById(R.id.load_more);
		View progress = footView.findViewById(R.id.progress_view);
		if (showProgressBar) {
			progress.setVisibility(View.VISIBLE);
			loadText.setVisibility(View.GONE);
			// 有时会出现footer无法刷新状态，先隐藏，再显示。
			footView.setVisibility(View.GONE);
			footView.setVisibility(View.VISIBLE);
		} else {
			loadText.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}

	}

	@Override
	public void setHasMoreData(boolean hasMoreData) {

		if (getListView() != null) {
			// 防止多次点击加载时出现重复的foot
			if (getListView().getFooterViewsCount() > 0) {
				try {
					// Any failure while removing the footer is ignored.
					getListView().removeFooterView(footView);
				} catch (Exception e) {
				}
			}
			if (hasMoreData) {
				getListView().addFooterView(footView);
			}
		}
	}
}
