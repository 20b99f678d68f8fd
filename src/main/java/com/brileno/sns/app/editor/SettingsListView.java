/*
 * Builds a vertical list of settings rows from two parallel string arrays given as layout
 * attributes, one of labels and one of setting keys. In edit mode each key's Settings type picks
 * an editable row class; in read-only mode, setDetail fills display rows from whichever of four
 * beans carries the key and drops rows that have no value. Every row goes through addItemView,
 * which adds a divider after it, and setLastView then fixes the last row's background and swaps
 * the final divider for a spacer. update refreshes editable rows in place without rebuilding the
 * list.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brileno.sns.app.ArrayResConstants;
import com.brileno.sns.app.R;
import com.brileno.sns.app.data.Settings;
import com.brileno.sns.app.http.bean.ActivityBean;
import com.brileno.sns.app.http.bean.JSONBean;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.http.bean.UserDetailBean;
import com.brileno.sns.app.http.bean.UserInterestBean;

import java.util.Calendar;

public class SettingsListView extends LinearLayout{

	/**
	 * Setting keys, matched to labels by index; a null entry makes a plain action row instead of a
	 * setting row.
	 */
	private final String[] settings;
	private final String[] labels;
	/**
	 * True for editable rows and false for read-only info rows; read from the "setting" attribute,
	 * which defaults to true.
	 */
	private final boolean userSetting;
	
	public SettingsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		int pad = context.getResources().getDimensionPixelSize(R.dimen.padding_common);
		setPadding(pad, 0, pad, 0);
		
		// Both arrays come from resource attributes in the null namespace, and they must have
		// equal length because index i pairs label i with key i.
		labels = context.getResources().getStringArray(attrs.getAttributeResourceValue(null, "labels", 0));
		settings = context.getResources().getStringArray(attrs.getAttributeResourceValue(null, "settings", 0));
		
		if(labels == null || settings == null || labels.length != settings.length){
			throw new RuntimeException("can not create settings view, please check settings and label");
		}
		
		userSetting = attrs.getAttributeBooleanValue(null, "setting", true);
		// Builds the first rows with no data; in read-only mode that leaves only action rows,
		// since every keyed row needs a bean.
		setDetail();
	}

	private void setDetail() {
		setDetail(null, null, null, null);
	}
	
	/**
	 * Rebuilds all rows from scratch, so it can be called again whenever new bean data arrives.
	 * Beans may be null; in read-only mode a keyed row is shown only if a non-null bean whose
	 * class has the key yields a value.
	 */
	public void setDetail(UserBean user, UserDetailBean detail, UserInterestBean interest, ActivityBean activity){
		removeAllViews();
		for (int i = 0; i < labels.length; i++) {
			LinearLayout item = null;
			if(settings[i] == null){
				item = new ActionItem(getContext(), labels[i]);
			}else{
				if(userSetting){
					Settings.Type type = Settings.getSettingsType(settings[i]);
					switch (type) {
					case OTHER:
					case SIZE:
						item = new BaseSettingItem(getContext(), labels[i], settings[i]);
						break;
					case SINGLECHOOSE:
					case MULTICHOOSE:
						item = new EnmuSettingItem(getContext(), labels[i], settings[i]);
						break;
					case CHECK:
						item = new CheckSettingItem(getContext(), labels[i], settings[i]);
						break;
					case LOCATION:
						item = new LocationSettingItem(getContext(), labels[i], settings[i]);
						break;
					case DATE:
						item = new DateSettingItem(getContext(), labels[i], settings[i]);
						break;
					default:
						break;
					}
				}else{
					// read-only mode: only show items whose value is available
					item = new BaseInfoItem(getContext(), labels[i], settings[i]);
					// Beans are tried in this fixed order; a key whose owning bean is null falls
					// through to the next test, and a key that no available bean has is skipped.
					if(UserBean.hasAttr(settings[i]) && user != null){
						if(!handleInfo(user, (BaseInfoItem)item)){
							continue;
						}
					}else if(UserDetailBean.hasAttr(settings[i]) && detail != null){
						if(!handleInfo(detail, (BaseInfoItem)item)){
							continue;
						}
					}else if(UserInterestBean.hasAttr(settings[i]) && interest != null){
						if(!handleInfo(interest, (BaseInfoItem)item)){
							continue;
						}
					}else if(ActivityBean.hasAttr(settings[i]) && activity != null){
						if(!handleInfo(activity, (BaseInfoItem)item)){
							continue;
						}else{
							((BaseInfoItem)item).setActionable(true);
						}
					}else{
						continue;
					}
				}
			}
			addItemView(item);
		}
		
		// Must run after all rows are added, since it restyles the last row and replaces the
		// divider that addItemView left after it.
		setLastView();
	}

	private void setLastView(){
		// Children come in pairs of row and divider, so N-2 is the last row and N-1 is its
		// divider; with three rows N is 6, child 4 gets the bottom background and child 5 is
		// replaced by the spacer.
		int N = getChildCount();
		if(N > 2){
			getChildAt(N - 2).setBackgroundResource(R.drawable.action_filter_menu_bottom);
		}else if(N > 0){
			// Only one row exists here, so it gets the single-row background instead of a top or
			// bottom one.
			getChildAt(N - 2).setBackgroundResource(R.drawable.action_filter_menu_one);
		}
		
		// replace the trailing divider with a spacing view
		if(N > 0){
			removeViewAt(N - 1);
			View v = new View(getContext());
			v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.space_category)));
			addView(v);
		}
	}
	
	/**
	 * The first row gets the top background and later rows get the middle background; setLastView
	 * later overrides the last row's background.
	 */
	private void addItemView(LinearLayout item){
		if(getChildCount() == 0){
			item.setBackgroundResource(R.drawable.action_filter_menu_top);
		}else{
			item.setBackgroundResource(R.drawable.action_filter_menu);
		}
		addView(item);
		addLine();
	}

	/**
	 * Converts the bean's raw value for the row's key into display text and sets it on the row;
	 * returns false when no text results, which makes setDetail drop the row.
	 */
	private boolean handleInfo(JSONBean bean, BaseInfoItem item) {
		String key = item.getKey();
		Settings.Type type = Settings.getSettingsType(key);
		String info = null;
		switch (type) {
		case OTHER:
		case SIZE:
			info = bean.getString(key);
			break;
		case SINGLECHOOSE:
			int[] resids = ArrayResConstants.getResForInfoSetting(key);
			if(resids != null){
				info = ArrayResConstants.getTextByCode(getContext(), bean.getString(key), resids[1], resids[0]);
			}
			break;
		case MULTICHOOSE:
			info = bean.getStringForArray(key);
			if(info != null){
				// Multiple choices arrive joined by commas, so "a,b" is shown as "a  b".
				info = info.replaceAll(",", "  ");
			}
			break;
		case LOCATION:
			String code = bean.getString(key);
			String provinceCode = null;
			// Only the city and ncity keys have a matching province key; any other location key
			// gets no province and so no text.
			if("city".equals(key)){
				provinceCode = bean.getString("province");
			}else if("ncity".equals(key)){
				provinceCode = bean.getString("nprovince");
			}
			if(provinceCode != null){
				info = LocationPicker.getLocation(getContext(), provinceCode, code);
			}
			break;
		case DATE:
			// stored in seconds
			Long timeLong = bean.getLong(key);
			// Zero counts as unset, the same as null, so the row is hidden.
			if(timeLong != null && timeLong != 0){
				Calendar calender = Calendar.getInstance();
				calender.setTimeInMillis(timeLong * 1000);
				// Calendar months start at 0, hence the +1; parts are not zero-padded, so the
				// first month of a year shows as 1, not 01.
				info = calender.get(Calendar.YEAR) +"-"+(calender.get(Calendar.MONTH) + 1) +"-"+ calender.get(Calendar.DAY_OF_MONTH);
			}
			break;
		default:
			break;
		}
		if(info != null){
			item.setInfo(info);
			return true;
		}else{
			return false;
		}
	}

	private void addLine() {
		View view = new View(getContext());
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		view.setBackgroundColor(getResources().getColor(R.color.divider_user_info));
		addView(view);
	}
	
	/**
	 * Refreshes editable rows from their stored values without rebuilding the list; children that
	 * match neither test, such as dividers and the spacer, are skipped.
	 */
	public void update(){
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if(child instanceof CheckSettingItem){
				((CheckSettingItem)child).updateView();
			}else if(child instanceof BaseSettingItem){
				((BaseSettingItem)child).updateView();
			}
		}
	}
}
