/*
 * Service adapter for ServiceBean rows, built on AbsServiceAdapter. The summary text comes
 * straight from each bean, and row ids are service ids. load rebuilds the rows and keeps selected
 * service ids that still appear. loadMore appends rows without changing the selection.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;

import com.brileno.sns.app.http.bean.ServiceBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipServiceAdapter extends AbsServiceAdapter<ServiceBean> {
    public VipServiceAdapter(Context context) {
        super(context, false);
    }

    @Override
    protected String getSummary(ServiceBean data) {
        return data.getSummary();
    }

    /**
     * Null input adds nothing but still refreshes. If a JSON error occurs, the loop stops there
     * and earlier rows are kept.
     */
    @Override
    public void loadMore(JSONObject result) {
        if (result != null) {
            try {
                JSONArray array = result.getJSONArray("results");
                for (int i = 0; i < array.length(); ++i) {
                    services.add(new ServiceBean(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void load(JSONObject result) {
        // The selection is copied before clearing, then rebuilt from the new rows. E.g. selected
        // {3, 7} with new ids 3 and 5 leaves {3}.
        List<Long> selectedCache = new ArrayList<Long>();
        selectedCache.addAll(selected);
        services.clear();
        selected.clear();

        if (result != null) {
            try {
                JSONArray array = result.getJSONArray("results");
                for (int i = 0; i < array.length(); ++i) {
                    ServiceBean bean = new ServiceBean(array.getJSONObject(i));
                    services.add(bean);
                    if (selectedCache.contains(bean.getServiceId())) {
                        selected.add(bean.getServiceId());
                    }
                }
            } catch (JSONException e) {
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return services.get(position).getServiceId();
    }
}
