/*
 * Feeds a pager from a list of views that the caller keeps: instantiateItem attaches the view at a
 * position and returns that view as the page key, destroyItem detaches it, and isViewFromObject
 * matches the two by identity.
 */
package com.brileno.sns.app.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a fixed list of views, one view a page.
 */
public class DefaultPagerAdapter extends PagerAdapter {
	private final List<View> mViews;

	/**
	 * The list is held by reference, so its size at each getCount call is the page count.
	 */
	public DefaultPagerAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view that instantiateItem returned.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
