/*
 * Holds a serializable, read-only copy of a service's catalogue data taken from a ServiceBean: its
 * id, title, icon and image URLs, summary, description, type and enabled flag. All fields are
 * final and are set once in the constructor. OrderItemInfo extends this class to add pricing.
 */
package com.brileno.sns.app.data;

import com.brileno.sns.app.http.bean.ServiceBean;

import java.io.Serializable;

public class ServiceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long serviceId;
    private final String title;
    private final String iconUrl;
    private final String imageUrl;
    private final String summary;
    private final String description;
    private final int type;
    private final boolean enable;

    public ServiceInfo(ServiceBean service) {
        serviceId = service.getServiceId();
        title = service.getTitle();
        iconUrl = service.getIcon();
        imageUrl = service.getImage();
        summary = service.getSummary();
        // The description comes from the bean's getDesc and the icon and image URLs from getIcon
        // and getImage.
        description = service.getDesc();
        type = service.getType();
        enable = service.isEnabled();
    }

    public long getServiceId() {
        return serviceId;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public boolean isEnabled() {
        return enable;
    }
}
