/*
 * Service adapter for payable items, built on AbsServiceAdapter with ServicePayBean rows.
 * getSummary builds each row's price text from its unit, type and price. load keeps the selection
 * for ids still present in the new data, and loadMore only appends. When multi-selection is off,
 * setChecked clears earlier selections before delegating.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;

import com.brileno.sns.app.R;
import com.brileno.sns.app.http.bean.ServicePayBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceAdapter extends AbsServiceAdapter<ServicePayBean> {
    /**
     * When false, each setChecked call first clears the selection, so checking an item replaces
     * earlier picks.
     */
    private final boolean mMulti;

    public ServiceAdapter(Context context, boolean multi) {
        super(context, true);
        mMulti = multi;
    }

    @Override
    protected String getSummary(ServicePayBean data) {
        int labelRes;
        int unit = data.getUnit();
        // For type 0, a unit divisible by 12 uses the year label with unit/12, and otherwise the
        // month label. E.g. 24 gives year with "2", 6 gives month with "6", and 0 gives year with
        // "0".
        if (data.getType() == 0) {
            if (unit % 12 == 0) {
                labelRes = R.string.label_price_time_year;
                unit /= 12;
            } else {
                labelRes = R.string.label_price_time_month;
            }
        } else {
            labelRes = R.string.label_price_count;
        }
        // A count of one passes an empty string, so the label reads without a number, e.g. unit 12
        // shows a plain year.
        String number = unit == 1 ? "" : String.valueOf(unit);
        return mContext.getString(labelRes, data.getPrice(), number);
    }

    /**
     * Appends rows without touching the selection.
     */
    @Override
    public void loadMore(JSONObject result) {
        if (result != null) {
            try {
                JSONArray array = result.getJSONArray("results");
                for (int i = 0; i < array.length(); ++i) {
                    services.add(new ServicePayBean(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }
        
        notifyDataSetChanged();
    }

    @Override
    public void load(JSONObject result) {
        // The selection is copied before both lists are cleared. Ids found again in the new data
        // are reselected, and ids no longer present are dropped.
        List<Long> selectedCache = new ArrayList<Long>();
        selectedCache.addAll(selected);
        services.clear();
        selected.clear();
        
        if (result != null) {
            try {
                JSONArray array = result.getJSONArray("results");
                for (int i = 0; i < array.length(); ++i) {
                    ServicePayBean bean = new ServicePayBean(array.getJSONObject(i));
                    services.add(bean);
                    if (selectedCache.contains(bean.getId())) {
                        selected.add(Long.valueOf(bean.getId()));
                    }
                }
            } catch (JSONException e) {
            }
        }
        
        notifyDataSetChanged();
    }

    public long getItemId(int position) {
        return services.get(position).getId();
    }

    @Override
    public void setChecked(Long id, boolean checked) {
        if (!mMulti) {
            selected.clear();
        }
        super.setChecked(id, checked);
    }
}
