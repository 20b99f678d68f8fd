/*
 * Wraps a gift summary holding a count and a "giftarray" of gift objects. storeUserSettings copies
 * that summary into the current user's settings as a count and a comma-joined list of image URLs.
 */
package com.brileno.sns.app.http.bean;

import com.brileno.sns.app.data.UserInfoSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftArrayBean extends JSONBean {
	private static final String KEY_COUNT = "count";
	private static final String KEY_GIFTS = "giftarray";
	public static final String TAG = "giftdetail";
	
	public GiftArrayBean(JSONObject json) {
		super(json);
	}
	
	/**
	 * Returns null when "giftarray" is absent. Otherwise the result is sized to the full array,
	 * and an entry that is not an object stays null in its slot.
	 */
	public GiftBean[] getGifts() {
		JSONArray json = getJSONArray(KEY_GIFTS);
		GiftBean[] arr = null;
		if(json!=null){
			arr = new GiftBean[json.length()];
			for(int i=0;i<json.length();i++){
				try {
					arr[i] = new GiftBean(json.getJSONObject(i));
				} catch (JSONException e) {
				}
			}
		}
		return arr;
	}
	
	/**
	 * Two URLs "a.png" and "b.png" are stored as "a.png,b.png". With no gifts the stored value is
	 * null. The result is true if either store call returned true.
	 */
	public boolean storeUserSettings() {
		boolean save = 
		UserInfoSettings.setCurrentUserInfo("gift_count", Integer.valueOf(getCount()));
		
		GiftBean[] gifts = getGifts();
		String images = null;
		if(gifts!=null && gifts.length>0){
			for(int i=0;i<gifts.length;i++){
				String url = gifts[i].getUrl();
				if(images==null){
					images = url;
				}else{
					images += "," + url;
				}
			}
		}
		save |=	UserInfoSettings.setCurrentUserInfo("gift_images", images);
		return save;
	}
	
	public int getCount() {
		Integer count = getInt(KEY_COUNT);
		return count == null ? 0 : count;
	}
}
