/*
 * Backs a list of purchased services built from the "results" array of JSON responses, where load
 * replaces the rows and loadMore appends to them, and both refresh the list. Each row shows its
 * title and then one of two info blocks. Rows of type 0 show a start date, an expiry date and a
 * hint shown only when nothing is left. All other rows show a purchase date and total, used and
 * remaining counts. The row background comes from the inherited setBackground, chosen by the row's
 * position.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brileno.sns.app.R;
import com.brileno.sns.app.http.bean.MyServiceBean;
import com.brileno.sns.app.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaidServiceAdapter extends PartialDataAdapter {
    /**
     * Row order here is the list's position order, and getItemId reports each row's service id
     * rather than its position.
     */
    private final List<MyServiceBean> services = new ArrayList<MyServiceBean>();
    private final Context mContext;
    
    public PaidServiceAdapter(Context context) {
        mContext = context;
    }
    
    public int getCount() {
        return services.size();
    }

    public Object getItem(int position) {
        return services.get(position);
    }

    public long getItemId(int position) {
        return services.get(position).getServiceId();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view keeps whichever info block it showed last, so both branches below
            // set the visibility of both blocks.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.service_paid_item, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.service_name);
        name.setText(services.get(position).getTitle());
        
        String format = "yyyy.MM.dd HH:mm";
        
        if (services.get(position).getType() == 0) {
            convertView.findViewById(R.id.time_type_info).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.count_type_info).setVisibility(View.GONE);
            
            TextView start = (TextView) convertView.findViewById(R.id.open_date);
            TextView end = (TextView) convertView.findViewById(R.id.expire_date);
            TextView left = (TextView) convertView.findViewById(R.id.left_time);
            
            start.setText(mContext.getString(R.string.time_open_service, 
                    Utils.formatTime(services.get(position).getStartTime(), format)));
            // Expiry is the start time plus getCount days, added to the day of month. The default
            // lenient Calendar rolls the overflow into later months, e.g. a start on Jan 30 with
            // count 5 sets day 35, which becomes Feb 4.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(services.get(position).getStartTime());
            final int day = date.get(Calendar.DAY_OF_MONTH);
            date.set(Calendar.DAY_OF_MONTH, day + services.get(position).getCount());
            end.setText(mContext.getString(R.string.time_expire_service, 
                    Utils.formatTime(date.getTimeInMillis(), format)));
            // The hint stays hidden while getLeft is above zero and shows once it reaches zero or
            // goes negative.
            if (services.get(position).getLeft() > 0) {
                left.setVisibility(View.GONE);
            } else {
                left.setVisibility(View.VISIBLE);
            }
        } else {
            convertView.findViewById(R.id.time_type_info).setVisibility(View.GONE);
            convertView.findViewById(R.id.count_type_info).setVisibility(View.VISIBLE);
            
            TextView start = (TextView) convertView.findViewById(R.id.start_date);
            TextView count = (TextView) convertView.findViewById(R.id.all_count);
            TextView used = (TextView) convertView.findViewById(R.id.used_count);
            TextView left = (TextView) convertView.findViewById(R.id.left_count);
            
            start.setText(mContext.getString(R.string.time_buy_service, 
                    Utils.formatTime(services.get(position).getStartTime(), format)));
            count.setText(mContext.getString(R.string.service_count_all, 
                    services.get(position).getCount()));
            // Used is derived rather than stored, e.g. count 10 with 3 left shows 7 used.
            used.setText(mContext.getString(R.string.service_count_used, 
                    services.get(position).getCount() - services.get(position).getLeft()));
            left.setText(mContext.getString(R.string.service_count_left, 
                    services.get(position).getLeft()));
        }
        
        // Runs after the content is set; it reads getCount, so the first, middle and last rows get
        // their own drawables.
        setBackground(convertView, position);
        
        return convertView;
    }

    @Override
    public void loadMore(JSONObject result) {
        // A null result adds nothing but still notifies. If a JSON error occurs, the loop stops
        // there and the rows added before it remain.
        if (result != null) {
            try {
                JSONArray array = result.getJSONArray("results");
                for (int i = 0; i < array.length(); ++i) {
                    services.add(new MyServiceBean(array.getJSONObject(i)));
                }
            } catch (JSONException e) {}
        }
        
        notifyDataSetChanged();
    }

    @Override
    public void load(JSONObject result) {
        // Clearing first makes a null or unparseable result leave the list empty.
        services.clear();
        
        loadMore(result);
    }

}
