/*
 * Wraps one service JSON object, reading an id, text fields, a buyable flag and a type by key,
 * with defaults for absent numbers and flags; MyServiceBean and ServicePayBean extend it with
 * further keys.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class ServiceBean extends JSONBean {

    /**
     * Values that getType can return; an absent type reads as 0, which is TYPE_PAY_TIME.
     */
    public static final int TYPE_PAY_TIME = 0;
    public static final int TYPE_PAY_COUNT = 1;
    
    private static final String KEY_ID = "serviceid";
    private static final String KEY_BUYABLE = "buyable";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ICON = "icon";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_DESC = "desc";
    private static final String KEY_SUMMARY = "summary";
    private static final String KEY_TYPE = "type";

    public ServiceBean(JSONObject obj) {
        super(obj);
    }

    public long getServiceId() {
        Long temp = getLong(KEY_ID);

        return temp == null ? 0 : temp;
    }

    public String getTitle() {
        return getString(KEY_TITLE);
    }

    public String getIcon() {
        return getString(KEY_ICON);
    }
    
    public String getImage() {
        return getString(KEY_IMAGE);
    }

    public String getDesc() {
        return getString(KEY_DESC);
    }

    public String getSummary() {
        return getString(KEY_SUMMARY);
    }
    
    public boolean isEnabled() {
        Boolean temp = getBoolean(KEY_BUYABLE);

        // An absent buyable key counts as enabled, so only an explicit false disables the service.
        return (temp == null ? true : temp);
    }
    
    public int getType() {
        Integer temp = getInt(KEY_TYPE);
        
        return (temp == null ? 0 : temp);
    }
}
