/*
 * Adds one order line's id, current price, previous price and unit to the service fields that
 * ServiceInfo reads from the same ServicePayBean.
 */
package com.brileno.sns.app.data;

import com.brileno.sns.app.http.bean.ServicePayBean;

public class OrderItemInfo extends ServiceInfo {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final float price;
    private final float oldPrice;
    private final int unit;

    public OrderItemInfo(ServicePayBean item) {
        // The superclass copies the service fields first, so the bean must also be usable as a
        // ServiceBean.
        super(item);
        id = item.getId();
        price = item.getPrice();
        oldPrice = item.getOldPrice();
        unit = item.getUnit();
    }

    public long getId() {
        return id;
    }

    public float getPrice() {
        return price;
    }

    public float getOldPrice() {
        return oldPrice;
    }

    public int getUnit() {
        return unit;
    }
}
