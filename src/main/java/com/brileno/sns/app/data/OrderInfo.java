/*
 * Holds a serializable copy of an order taken from its network bean. The constructor turns each
 * ServicePayBean in the order detail into an OrderItemInfo, in the same order as the detail array.
 */
package com.brileno.sns.app.data;

import com.brileno.sns.app.http.bean.OrderBean;
import com.brileno.sns.app.http.bean.ServicePayBean;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long orderId;
    private final long date;
    private final float total;
    private final String subject;
    private final String body;
    private final OrderItemInfo[] items;
    private final int payFunc;

    public OrderInfo(OrderBean order) {
        orderId = order.getOrderId();
        date = order.getSubmitDate();
        total = order.getTotal();
        subject = order.getSubject();
        body = order.getBody();

        ServicePayBean detail[] = order.getDetail();
        // A null detail gives a null item array, not an empty one, so callers of getDetail must
        // check for null; an empty detail gives an empty array.
        if (detail != null) {
            items = new OrderItemInfo[detail.length];
            for (int i = 0; i < detail.length; ++i) {
                items[i] = new OrderItemInfo(detail[i]);
            }
        } else {
            items = null;
        }
        payFunc = order.getPayFunc();
    }

    public long getOrderId() {
        return orderId;
    }

    public long getDate() {
        return date;
    }

    public float getTotal() {
        return total;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public int getPayFunc() {
        return payFunc;
    }

    public OrderItemInfo[] getDetail() {
        return items;
    }
}
