/*
 * Wraps the photo array of a user response and can save it for the current user as an ordered map
 * from photo id to photo URL, reading each element through the nested PhotoBean wrapper.
 */
package com.brileno.sns.app.http.bean;

import com.brileno.sns.app.data.UserInfoSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoArrayBean {
	public static final String TAG = "userPhotos";
	
	private JSONArray mJSONArray;
	
	public PhotoArrayBean(JSONArray obj) {
		mJSONArray = obj;
	}
	
	public PhotoBean[] getPhotos() {
		PhotoBean[] beans = null;
		
		if(mJSONArray != null) {
			// Slots keep the array's length; an element that isn't a JSON object stays null.
			beans = new PhotoBean[mJSONArray.length()];
			
			for(int i = 0; i < mJSONArray.length(); i++) {
				try {
					beans[i] = new PhotoBean(mJSONArray.getJSONObject(i));
				} catch (JSONException e) {
				}
			}
		}
		
		return beans;
	}
	
	public boolean storeUserSettings() {
		PhotoBean[] beans = getPhotos();
		
		// LinkedHashMap keeps array order; a repeated id keeps its first position but takes the
		// later URL.
		Map<String, String> map = new LinkedHashMap<String, String>();
		for(int i = 0; i < beans.length; i++) {
			map.put(beans[i].getPhotoId(), beans[i].getPhotoUrl());
		}
					        
        return UserInfoSettings.setCurrentUserInfo("icons", map);
	}
	
	public static class PhotoBean extends JSONBean {
		public static final String KEY_PHOTO_ID = "photo_id";
		public static final String KEY_PHOTO_URL = "photo_url";
		
		public PhotoBean(JSONObject obj) {
			super(obj);
		}
		
		public String getPhotoId() {
			return getString(KEY_PHOTO_ID);
		}
		
		public String getPhotoUrl() {
			return getString(KEY_PHOTO_URL);
		}
	}
}
