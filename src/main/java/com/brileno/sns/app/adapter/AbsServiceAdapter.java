/*
 * Generic list adapter for ServiceBean subclasses. It draws each row with an icon, a title and a
 * summary supplied by the subclass, plus either a checkbox (when selectable) or an action image.
 * Selection is kept as a list of item IDs compared with getItemId, so which services count as
 * checked depends on how getItemId maps positions to IDs. Icons load through an
 * AdapterIconViewHandler that decodes the default drawable and downloaded bytes at size 150.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.R;
import com.brileno.sns.app.data.ServiceInfo;
import com.brileno.sns.app.http.bean.ServiceBean;
import com.brileno.sns.app.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsServiceAdapter<T extends ServiceBean> extends PartialDataAdapter {
    /**
     * Subclasses fill services; selected holds the IDs of checked rows in the order they were
     * checked.
     */
    protected final List<T> services = new ArrayList<T>();
    protected final List<Long> selected = new ArrayList<Long>();
    private AdapterIconViewHandler mAdapterIconViewHandler;
    private final boolean mSelectable;
    protected final Context mContext;
    
    public AbsServiceAdapter(Context context, boolean selectable) {
        mContext = context;
        mSelectable = selectable;
        // The handler is given this adapter; both decoders use size 150, and the default icon is
        // the VIP drawable.
        mAdapterIconViewHandler = new AdapterIconViewHandler(this) {
            @Override
            public Bitmap decodeDefault() {
                return BitmapUtils.decodeResource(mContext, R.drawable.huiyuan_vip, 150);
            }
            
            @Override
            public Bitmap decodeByteArray(byte[] bytes) {
                return BitmapUtils.decodeByteArray(bytes, 150);
            }
        };
    }

    @Override
    public int getCount() {
        return services.size();
    }

    @Override
    public Object getItem(int position) {
        return services.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.service_item, null);
        }
        ImageView iconView = (ImageView)convertView.findViewById(R.id.service_icon);
        TextView titleView = (TextView)convertView.findViewById(R.id.service_title);
        TextView summaryView = (TextView)convertView.findViewById(R.id.service_summary);
        ImageView actionView = (ImageView)convertView.findViewById(R.id.action);
        ImageView checkBoxView = (ImageView)convertView.findViewById(R.id.service_select);
        mAdapterIconViewHandler.setImageIcon(iconView, services.get(position).getIcon());
        titleView.setText(services.get(position).getTitle());
        summaryView.setText(getSummary(services.get(position)));
        if (mSelectable) {
            // getItemId returns a long, which is boxed to Long, so contains matches by value
            // against the stored IDs.
            checkBoxView.setImageResource(selected.contains(this.getItemId(position)) ? R.drawable.xuanze : R.drawable.xuanze_weixuanze);
            checkBoxView.setVisibility(View.VISIBLE);
            actionView.setVisibility(View.GONE);
        } else {
            checkBoxView.setVisibility(View.GONE);
            actionView.setVisibility(View.VISIBLE);
        }
        // Each row carries a ServiceInfo wrapping its bean, for code that reads the clicked row.
        convertView.setTag(new ServiceInfo(services.get(position)));
        this.setBackground(convertView, position);
        return convertView;
    }
    
    protected abstract String getSummary(T service);

    /**
     * Results follow the order of selected, not list order. An ID with no matching row is skipped,
     * and each ID takes only its first matching row. Cost is selected size times services size.
     */
    public List<T> getSelectedServices() {
    	List<T> selectedServices = new ArrayList<T>();
    	for (int i = 0; i < selected.size(); i++) {
    		for (int j = 0; j < services.size(); j++) {
    			if (this.getItemId(j) == selected.get(i)) {
    				selectedServices.add(services.get(j));
    				break;
    			}
    		}
    	}
        return selectedServices;
    }
    
    /**
     * The entry is added only when it is absent, so no duplicates appear. Because serviceId is a
     * Long, remove takes the remove(Object) overload rather than the index one. The adapter
     * redraws even when nothing changed.
     */
    public void setChecked(Long serviceId, boolean checked) {
        if (selected.contains(serviceId) != checked) {
            if (checked) {
                selected.add(serviceId);
            } else {
                selected.remove(serviceId);
            }
        }
        this.notifyDataSetChanged();
    }
    
    public boolean getChecked(Long serviceId) {
        return selected.contains(serviceId);
    }
}
