/*
 * Builds a row of tabs from a required title array and an optional icon array named by layout
 * attributes, inflating one tab view per title. A tab's position equals its child index, which
 * setSelection, setNew, setNewCount and setTitle use to reach the tab's inner views and onClick
 * uses to report the tapped tab to the listener. Selection is only styling: clicking a tab does
 * not call setSelection, so the listener or caller must do it.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brileno.sns.app.R;

public class TabContainer extends LinearLayout implements View.OnClickListener{

	private static final String ATTR_TAB_TITLES = "tab_titles";
	private static final String ATTR_TAB_ICONS = "tab_icons";
	
	public interface TabSelectListener{
		public void onTabSelected(int index);
	}
	
	private TabSelectListener mTabSelectListener;
	
	public TabContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Returns 0 when the attribute is absent, which is treated the same as having no titles.
		int id = attrs.getAttributeResourceValue(null, ATTR_TAB_TITLES, 0);
		String[] titles = null;
		if(id > 0){
			titles = context.getResources().getStringArray(id);
		}
		if(titles == null){
			throw new RuntimeException("please define the array of titles by "+ ATTR_TAB_TITLES);
		}
		id = attrs.getAttributeResourceValue(null, ATTR_TAB_ICONS, 0);
		TypedArray icons = null;
		if(id > 0){
			icons = getResources().obtainTypedArray(id);
		}
		
		// Icons are optional, but when given there must be one per title, since icon i goes on tab
		// i.
		if(icons != null && icons.length() != titles.length){
			throw new RuntimeException("tab_icons value["+ icons.length() + "] not match the length "+ titles.length);
		}
		for (int i = 0; i < titles.length; i++) {
			RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.title_tab_item, null);
			view.setOnClickListener(this);
			TextView textView = (TextView) view.findViewById(R.id.text_view);
			ImageView icon = (ImageView)view.findViewById(R.id.icon_view);
			textView.setText(titles[i]);
			if(icons != null){
				icon.setImageDrawable(icons.getDrawable(i));
				icon.setVisibility(VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the icon's space, so the text sits in the same
				// place with or without icons.
				icon.setVisibility(INVISIBLE);
			}
			// Weight 1 on every tab shares the space equally among them.
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
		}
		
		if(icons != null){
			// Recycled only after every drawable has been read from it.
			icons.recycle();
		}
		
	}
	
	public void setTabSelectListener(TabSelectListener tabSelectListener){
		mTabSelectListener = tabSelectListener;
	}
	
	/**
	 * Styles the tab at index as selected and all others as unselected; an index outside the tabs
	 * leaves every tab unselected.
	 */
	public void setSelection(int index){
		for (int i = 0; i < this.getChildCount(); i++) {
			ViewGroup view = (ViewGroup) getChildAt(i);
			TextView textView = (TextView) view.findViewById(R.id.text_view);
			if(index != i){
				view.setBackgroundResource(R.drawable.biaotou_huisexianshi);
				textView.setTextColor(getResources().getColor(R.color.black));
			}else{
				view.setBackgroundResource(R.drawable.biaotou_baisedianxia);
				textView.setTextColor(getResources().getColor(R.color.green));
			}
		}
	}
	
	public void setNew(int index, boolean isNew){
		// Out-of-range indexes are ignored, here and in setNewCount and setTitle.
		if(index < this.getChildCount() && index > -1){
			ImageView view = (ImageView) ((ViewGroup)getChildAt(index)).findViewById(R.id.new_marker_view);
			view.setVisibility(isNew ? VISIBLE : INVISIBLE);
		}
	}
	
	public void setNewCount(int index, int count){
		if(index < this.getChildCount() && index > -1){
			RelativeLayout view = (RelativeLayout)((ViewGroup)getChildAt(index)).findViewById(R.id.new_count_view);
			// A count of zero or less hides the badge instead of showing 0.
			if(count > 0){
				((TextView)view.findViewById(R.id.new_count)).setText(String.valueOf(count));
				view.setVisibility(VISIBLE);
			}else{
				view.setVisibility(INVISIBLE);
			}
		}
	}
	
	public void setTitle(int index, String title){
		if(index < this.getChildCount() && index > -1){
			TextView textView = (TextView) ((ViewGroup)getChildAt(index)).findViewById(R.id.text_view);
			textView.setText(title);
		}
	}

	@Override
	public void onClick(View v) {
		// The tapped view is matched by identity to find its index; with no listener set, the
		// click does nothing.
		for (int i = 0; i < getChildCount(); i++) {
			if(v == getChildAt(i)){
				if(mTabSelectListener != null){
					mTabSelectListener.onTabSelected(i);
				}
				break;
			}
		}
	}

}
