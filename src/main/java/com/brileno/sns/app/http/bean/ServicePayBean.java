/*
 * Extends the service wrapper with a per-item id, a current price, an old price and a unit, as
 * used for the pay items of an order.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class ServicePayBean extends ServiceBean {
    
    /**
     * This key is "id", separate from the inherited "serviceid" read by getServiceId, so one item
     * can carry both values.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_PRICE = "price";
    private static final String KEY_OLD_PRICE = "oldprice";
    private static final String KEY_UNIT = "unit";

    public ServicePayBean(JSONObject obj) {
        super(obj);
    }

    public long getId() {
        Long serviceId = getLong(KEY_ID);
        
        return (serviceId == null ? 0 : serviceId);
    }
    
    public float getPrice() {
        Double price = getDouble(KEY_PRICE);
        
        return (float) (price == null ? 0.0 : price);
    }
    
    public float getOldPrice() {
        Double oldPrice = getDouble(KEY_OLD_PRICE);
        
        return (float) (oldPrice == null ? 0.0 : oldPrice);
    }
    
    public int getUnit() {
        Integer unit = getInt(KEY_UNIT);
        
        // An absent unit reads as 1, not 0.
        return (unit == null ? 1 : unit);
    }

}
