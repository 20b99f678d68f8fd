/*
 * Holds one other user's profile and moves it between server beans, the local friend table and
 * relationship rows. Instances are built from a UserBean or a cursor row, written back with
 * commit, and read again with restore. Static helpers build selection strings and matching
 * argument arrays that scope every relationship query to the current owner id from getOpenID. They
 * use these to count, mark, delete or check relations by type (0 to 2, as defined in
 * UserInfoSettings). toValues, toSelection and toSelectionArgs use the same column names the
 * cursor constructor reads, and must stay aligned with it.
 */
package com.brileno.sns.app.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private String userId;
	private String nickName;
	private String avatarUrl;
	private int age;
	private String shortNote;
	private long lastVisitTime;
	private boolean cert;
	private boolean vip;
	private Double longitude, latitude;
	private boolean hasSound;
	private int photoCount;
	private int serviceFlag;
	private boolean newAdd = true; //是否新加好友
	private String province;
	private String city;
	private long visitTime;

	// 是否是新访客
	private boolean newVisit;

	/**
	 * Reads one row from a friend or friend_view cursor; boolean columns are stored as 1/0, and
	 * any other value reads as false.
	 */
	public UserInfo(Cursor cursor) {
		userId = cursor.getString(cursor.getColumnIndex("userid"));
		nickName = cursor.getString(cursor.getColumnIndex("nickname"));
		avatarUrl = cursor.getString(cursor.getColumnIndex("avatarURL"));
		age = cursor.getInt(cursor.getColumnIndex("age"));
		cert = cursor.getInt(cursor.getColumnIndex("isCert")) == 1;
		vip = cursor.getInt(cursor.getColumnIndex("isVip")) == 1;
		hasSound = cursor.getInt(cursor.getColumnIndex("hasSoundnote")) == 1;
		photoCount = cursor.getInt(cursor.getColumnIndex("photocount"));
		// getColumnIndexOrThrow lets a cursor without a relationship_new column fall through to
		// the empty catch, leaving newAdd at its default of true.
		try {
			newAdd = cursor.getInt(cursor.getColumnIndexOrThrow("relationship_new")) == 1;
		} catch (IllegalArgumentException e) {
		}
		shortNote = cursor.getString(cursor.getColumnIndex("shortnote"));
		lastVisitTime = cursor.getLong(cursor.getColumnIndex("lastvisittime"));
		
		// Coordinates are stored as text; a null or unparseable value is caught and leaves the
		// field null, so callers must handle a missing position.
		try {
			latitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex("latitude")));
		} catch (Exception e) {
		}
		try {
			longitude = Double.parseDouble(cursor.getString(cursor.getColumnIndex("longitude")));
		} catch (Exception e) {
		}
		serviceFlag = cursor.getInt(cursor.getColumnIndex("serviceflag"));
	}
	
	/**
	 * Copies a server bean. Province, city, visitTime and newVisit are set only here because
	 * neither toValues nor the cursor constructor has columns for them. newAdd keeps its default
	 * of true.
	 */
	public UserInfo(UserBean user){
		userId = user.getUserId();
		nickName = user.getNickName();
		avatarUrl = user.getAvatarUrl();
		age = user.getAge();
		cert = user.isCert();
		vip = user.isVip();
		shortNote = user.getShortNote();
		// A null last visit time from the bean becomes 0 so that the primitive field can hold it.
		Long lastVisit = user.getLastVisitTime();
		lastVisitTime = lastVisit == null ? 0 : lastVisit;

		latitude = user.getLatitude();
		longitude = user.getLongitude();
		province = user.getProvince();
		city = user.getCity();
		
		hasSound = user.hasSound();
		photoCount = user.getPhotoCount();
		serviceFlag = user.getServiceFlag();
		visitTime = user.getVisitTime();
		newVisit = user.isNewVisit();
	}
	
	/**
	 * Builds an instance carrying only the id, which is enough for isFriend, isNewAdd and
	 * commitRelation, since they use userId alone.
	 */
	public UserInfo(String userId) {
		this.userId = userId;
	}

	public UserInfo(String userId, String nickname) {
		this.userId = userId;
		this.nickName = nickname;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public int getAge() {
		return age;
	}

	public boolean isCert() {
		return cert;
	}

	public boolean isVip() {
		return vip;
	}

	public boolean isNewAdd() {
		return newAdd;
	}
	
	public boolean isNewVisit() {
		return newVisit;
	}
	
	public String getShortNote() {
		return shortNote;
	}

	public long getLastVisitTime() {
		return lastVisitTime;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}
	
	public boolean isHasSound() {
		return hasSound;
	}
	
	public int getPhotoCount() {
		return photoCount;
	}
	
	public int getServiceFlag() {
		return serviceFlag;
	}

	/**
	 * Maps fields to the friend table columns that the cursor constructor reads back; booleans go
	 * in as 1/0, and null coordinates are stored as null.
	 */
	public ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("userid", getUserId());
		values.put("nickname", getNickName());
		values.put("avatarURL", getAvatarUrl());
		values.put("age", getAge());
		values.put("isCert", isCert() ? 1 : 0);
		values.put("isVip", isVip() ? 1 : 0);
		values.put("hasSoundnote", isHasSound() ? 1 : 0);
		values.put("photocount", photoCount);
		values.put("shortnote", getShortNote());
		values.put("lastvisittime", getLastVisitTime());
		values.put("latitude", getLatitude());
		values.put("longitude", getLongitude());
		values.put("serviceflag", getServiceFlag());
		return values;
	}

	public static String toRsSelection() {
		return "relationship_ownerid=? and relationship_new=?";
	}
	
	/**
	 * isNew is compared with relationship_new, which toRelationshipValues sets to 1 and
	 * markAllSeen resets to 0.
	 */
	public static String[] toRsSelectionArgs(int isNew) {
		return new String[] { TencentManager.getInstance().getOpenID(), String.valueOf(isNew)};
	}
	
	public static String toRuSelection() {
		return "relationship_ownerid=? and relationship_userid=?";
	}
	
	public static String[] toRuSelectionArgs(String userId) {
		return new String[] { TencentManager.getInstance().getOpenID(), String.valueOf(userId)};
	}
	
	public static String toRtSelection() {
		return "relationship_ownerid=? and relationship_type=?";
	}
	
	public static String[] toRtSelectionArgs(int type) {
		return new String[] { TencentManager.getInstance().getOpenID(), String.valueOf(type)};
	}
	
	public static String toRutSelection() {
		return "relationship_ownerid=? and relationship_type=? and relationship_userid=?";
	}
	
	/**
	 * The array order is owner, type, user to match the placeholders of toRutSelection, not the
	 * parameter order.
	 */
	public static String[] toRutSelectionArgs(String user, int type) {
		return new String[] { 
				TencentManager.getInstance().getOpenID(),
				String.valueOf(type),
				user};
	}
	
	public static String toRutsSelection() {
		return "relationship_ownerid=? and relationship_type=? and relationship_userid=? and relationship_new=?";
	}
	
	/**
	 * The array order is owner, type, user, new flag, matching the four placeholders of
	 * toRutsSelection.
	 */
	public static String[] toRutsSelectionArgs(String user, int type, int isNew) {
		return new String[] { 
				TencentManager.getInstance().getOpenID(),
				String.valueOf(type),
				user,
				String.valueOf(isNew)};
	}
	
	public static String toRtsSelection() {
		return "relationship_ownerid=? and relationship_type=? and relationship_new=?";
	}
	
	public static String[] toRtsSelectionArgs(int type, int isNew) {
		return new String[] { 
				TencentManager.getInstance().getOpenID(),
				String.valueOf(type),
				String.valueOf(isNew)};
	}
	
	/**
	 * Counts relations of one type for the current owner in friend_view; the cursor is closed in
	 * finally even though only its count is used.
	 */
	public static int getFriendsCount(int type){
		Cursor cursor = null;
		try {
	        cursor = ContentProvider.getInstance().query(
	        		"friend_view", 
	        		null, 
	        		toRtSelection(), 
	        		toRtSelectionArgs(type), 
	        		null);
	        return cursor.getCount();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * True when a relation of the given type to this user still has relationship_new = 1.
	 */
	public boolean isNewAdd(int type) {
		Cursor cursor = null;
		try {
			cursor = ContentProvider.getInstance().query(
					"friend_view",
					null,
					toRutsSelection(),
					toRutsSelectionArgs(userId, type, 1),
					null);
			return cursor.getCount() > 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Types 0 to 2 count unseen relations of that type only. Any other value, such as -1, falls
	 * back to toRsSelection and counts unseen relations of every type. A null cursor gives 0.
	 */
	public static int getNewFriendsCount(int type) {
		Cursor cursor = null;
		try {
			String selection;
			String[] selectionArgs;
			if (type >= UserInfoSettings.TYPE_FRIEND_I_ATTENTION && type <= UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION) {
				selection = toRtsSelection();
				selectionArgs = toRtsSelectionArgs(type, 1);
			} else {
				selection = toRsSelection();
				selectionArgs = toRsSelectionArgs(1);
			}
			
			cursor = ContentProvider.getInstance().query(
					"friend_view",
					null,
					selection,
					selectionArgs,
					null);
			return cursor == null ? 0 : cursor.getCount();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Clears the new flag on every unseen relation of one type. It returns true only if at least
	 * one row changed, so an immediate second call returns false.
	 */
	public static boolean markAllSeen(int type) {
		ContentValues values = new ContentValues();
		values.put("relationship_new", 0);
		return ContentProvider.getInstance().update(
				"relationship", 
				values, toRtsSelection(), 
				toRtsSelectionArgs(type, 1)) > 0;
	}
	/**
	 * Removes only the relations where the owner follows the user (type 0 or 2); a type 1 row for
	 * the same user is left in place.
	 */
	public static boolean delete(String userId) {
		return ContentProvider.getInstance().delete(
				"relationship", 
				"relationship_ownerid=? and relationship_userid=? and (relationship_type=? or relationship_type=?)",
				new String[] { TencentManager.getInstance().getOpenID(), String.valueOf(userId),
				String.valueOf(UserInfoSettings.TYPE_FRIEND_I_ATTENTION),
				String.valueOf(UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION)}) > 0;
	}

	/**
	 * Builds a where clause that matches this user's row only if some column differs from this
	 * object, so commit's update changes nothing, and returns false, when the stored row is
	 * identical. A null text or coordinate field turns its clause into "is not null" with no
	 * placeholder, which is why toSelectionArgs skips null values.
	 */
	public String toSelection() {
		String nickStr = "nickname" + (nickName == null ? " is not null" : "!=?");
		String avatarStr = "avatarURL" + (avatarUrl == null ? " is not null" : "!=?");
		String shortnoteStr = "shortnote" + (shortNote == null ? " is not null" : "!=?");
		String latitudeStr = "latitude" + (latitude == null ? " is not null" : "!=?");
		String longitudeStr = "longitude" + (longitude == null ? " is not null" : "!=?");
		return "userid=? and ("
				+ "age!=? or "
				+ "isCert!=? or "
				+ "isVip!=? or "
				+ "hasSoundnote!=? or "
				+ "photocount!=? or "
				+ "lastvisittime!=? or "
				+ "serviceflag!=? or "
				+ nickStr + " or " 
				+ shortnoteStr + " or " 
				+ avatarStr + " or " 
				+ latitudeStr + " or " 
				+ longitudeStr + ")";
	}

	/**
	 * The arguments follow the placeholder order of toSelection exactly: userid, the seven numeric
	 * columns, then nickname, shortnote, avatarURL, latitude and longitude, each added only when
	 * non-null. For example, with only nickName null the array has 12 entries, and the nickname
	 * clause takes none.
	 */
	public String[] toSelectionArgs() {
		List<String> lstArgs = new ArrayList<String>();
		lstArgs.add(getUserId());
		lstArgs.add(String.valueOf(getAge()));
		lstArgs.add(String.valueOf(isCert() ? 1 : 0));
		lstArgs.add(String.valueOf(isVip() ? 1 : 0));
		lstArgs.add(String.valueOf(isHasSound() ? 1 : 0));
		lstArgs.add(String.valueOf(photoCount));
		lstArgs.add(String.valueOf(getLastVisitTime()));
		lstArgs.add(String.valueOf(getServiceFlag()));
		if (null != nickName) {
			lstArgs.add(nickName);
		}
		if (null != shortNote) {
			lstArgs.add(shortNote);
		}
		if (null != avatarUrl) {
			lstArgs.add(avatarUrl);
		}
		if (null != latitude) {
			lstArgs.add(String.valueOf(latitude));
		}
		if (null != longitude) {
			lstArgs.add(String.valueOf(longitude));
		}
		return lstArgs.toArray(new String[] {});
	}
	
	/**
	 * New relation rows start with relationship_new = 1, which the unseen counts and isNewAdd look
	 * for.
	 */
	public ContentValues toRelationshipValues(int friendType) {
		ContentValues values = new ContentValues();
		values.put("relationship_ownerid", TencentManager.getInstance().getOpenID());
		values.put("relationship_new", 1);
		values.put("relationship_type", friendType);
		values.put("relationship_userid", userId);
		return values;
	}

	/**
	 * Compares the same 13 fields that toValues stores, so two copies of one user with different
	 * data are unequal; newAdd, newVisit, province, city and visitTime are ignored.
	 */
	@Override
	public boolean equals(Object object) {
		if (null == object || !(object instanceof UserInfo)) {
			return false;
		}
		UserInfo o = (UserInfo) object;
		return Utils.isEqual(userId, o.userId) && Utils.isEqual(avatarUrl, o.avatarUrl)
			&& Utils.isEqual(nickName, o.nickName) && Utils.isEqual(shortNote, o.shortNote) && o.cert == cert
			&& o.vip == vip && o.age == age && o.lastVisitTime == lastVisitTime
			&& (latitude == null ? o.latitude == null : latitude.equals(o.latitude))
			&& (longitude == null ? o.longitude == null : longitude.equals(o.longitude))
			&& o.photoCount == photoCount && o.hasSound == hasSound
			&& o.serviceFlag == serviceFlag;
	}

	@Override
	public int hashCode() {
		// Hashes only userId, which stays consistent with equals because equal objects always
		// share a userId.
		return userId == null ? 0 : userId.hashCode();
	}

	/**
	 * Checks the friend table for a row with this userId, whether or not any relationship row
	 * exists.
	 */
	public boolean isInserted(){
		Cursor cursor = ContentProvider.getInstance().query(
				"friend",
				null,
				"userid=?",
				new String[]{getUserId()},
				null);
		boolean result = (cursor != null) && (cursor.getCount() > 0);
		if (cursor != null)
			cursor.close();
		return result;
	}
	
	public boolean isFriend(int friendType){
		Cursor cursor = null;
		try {
			String selection;
			String[] selectionArgs;
			// Uses the same split as getNewFriendsCount: types 0 to 2 check that exact relation,
			// and any other value checks for a relation of any type.
			if (friendType <= UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION && friendType >= UserInfoSettings.TYPE_FRIEND_I_ATTENTION){
				selection = toRutSelection();
				selectionArgs = toRutSelectionArgs(userId, friendType);
			} else {
				selection = toRuSelection();
				selectionArgs = toRuSelectionArgs(userId);
			}
			cursor = ContentProvider.getInstance().query(
					"relationship",
					null,
					selection,
					selectionArgs,
					null);
			return cursor.moveToNext();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Updates the existing row, or inserts one when none exists and createIfNotExisted is true. It
	 * returns false when the row exists but nothing differs (see toSelection), or when no row
	 * exists and creation is not allowed.
	 */
	public boolean commit(boolean createIfNotExisted) {
		boolean result = false;
		if (isInserted()) {
			result = ContentProvider.getInstance().update(
			        "friend", toValues(), toSelection(),
			        toSelectionArgs()) > 0;
		} else if (createIfNotExisted){
			result = ContentProvider.getInstance().insert(
					"friend", 
					toValues()) 
					!= -1;
		}
		return result; 
	}
	
	/**
	 * Returns false without writing when a relation of this type already exists, so repeated calls
	 * never create duplicates; otherwise it inserts a new, unseen relation.
	 */
	public boolean commitRelation(int newFriendType, String selfId){

		Cursor cursor = null;
		try {
			cursor = ContentProvider.getInstance().query(
					"relationship", null,
					toRutSelection(),
					toRutSelectionArgs(getUserId(), newFriendType),
					null);
			if (cursor.moveToNext()) {
				return false;
			}
	
			return ContentProvider.getInstance().insert(
	                "relationship",
	                toRelationshipValues(newFriendType)) != -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Rebuilds a user from the first friend-table row with that id; returns null when the cursor
	 * is null or holds no row.
	 */
	public static UserInfo restore(String userId) {
		Cursor cursor = null;
		try {
			cursor = ContentProvider.getInstance().query(
			        "friend", null,
			        "userid=?", new String[] { userId },
			        null);
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToNext()) {
				return new UserInfo(cursor);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	public String toString() {
		return Utils.print(this);
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public long getVisitTime() {
		return visitTime;
	}

}
