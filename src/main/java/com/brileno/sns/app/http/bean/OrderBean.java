/*
 * Wraps one order JSON object, reading each field by key and substituting a default when it is
 * absent; the pay items array is turned into ServicePayBean wrappers, so each item exposes the
 * same price, unit and service fields as a service listing.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderBean extends JSONBean {
    
    private static final String KEY_ID = "ordernum";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_DETAIL = "payitems";
    private static final String KEY_DATE ="date";
    private static final String KEY_BODY = "body";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_FUNC = "payfunc";

    public OrderBean(JSONObject obj) {
        super(obj);
    }
    
    public long getOrderId() {
        Long orderId = getLong(KEY_ID);
        
        return (orderId == null ? 0 : orderId);
    }
    
    public float getTotal() {
        Double total = getDouble(KEY_TOTAL);
        
        // The double is narrowed to float, so digits beyond float precision are lost.
        return (float) (total == null ? 0.0 : total);
    }
    
    public long getSubmitDate() {
        Long date = getLong(KEY_DATE);
        
        // An absent date yields 0, otherwise the value times 1000, e.g. 1200 gives 1200000.
        return (date == null ? 0 : date) * 1000;
    }
    
    public String getBody() {
        return getString(KEY_BODY);
    }
    
    public String getSubject() {
        return getString(KEY_SUBJECT);
    }
    
    public ServicePayBean[] getDetail() {
        ServicePayBean[] beans = null;
        JSONArray array = getJSONArray(KEY_DETAIL);
        
        if(array != null) {
            // The result keeps the source length, and an element that getJSONObject rejects leaves
            // its slot null; a missing array returns null, not an empty array.
            beans = new ServicePayBean[array.length()];
            
            for(int i = 0; i < array.length(); i++) {
                try {
                    beans[i] = new ServicePayBean(array.getJSONObject(i));
                } catch (JSONException e) {
                }
            }
        }
        
        return beans;
    }
    
    public int getPayFunc() {
        Integer flag = getInt(KEY_FUNC);
        
        // An absent flag falls back to 15 rather than 0.
        return (flag == null ? 15 : flag);
    }

}
