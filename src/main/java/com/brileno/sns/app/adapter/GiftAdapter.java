/*
 * Shows a grid of gifts from JSON responses, each cell with the gift image, its name and a charm
 * text built from its value. It builds on GridDataAdapter, which adds the load-more footer; this
 * class supplies the data count and the data cells. load replaces and loadMore appends parsed
 * GiftBean entries, then both refresh. Gift images fall back to a default drawable through the
 * icon handler.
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
import com.brileno.sns.app.http.bean.GiftBean;
import com.brileno.sns.app.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftAdapter extends GridDataAdapter {

    private AdapterIconViewHandler mAdapterIconViewHandler;
    /**
     * Protected so subclasses can read the parsed gifts; here only load and loadMore fill it.
     */
    protected final List<GiftBean> gifts = new ArrayList<GiftBean>();

    public GiftAdapter(Context context) {
        super(context);
        mAdapterIconViewHandler = new AdapterIconViewHandler(this) {

            @Override
            public Bitmap decodeByteArray(byte[] bytes) {
                return BitmapUtils.decodeByteArray(bytes, 150.0F);
            }

            @Override
            public Bitmap decodeDefault() {
                return BitmapUtils.decodeResource(mContext, R.drawable.liwu_moren100, 150.0F);
            }
        };
    }

    @Override
    public Object getItem(int index) {
        // Positions past the list, such as the footer cell at index size, return null instead of
        // throwing.
        return gifts.size() > index ? gifts.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getDataView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gift_info_item, null);
        }
        // The index is always below getDataCount here, because GridDataAdapter.getView handles the
        // footer position itself.
        final GiftBean gift = gifts.get(index);
        mAdapterIconViewHandler.setImageIcon((ImageView) convertView.findViewById(R.id.gift_icon),
                gift.getUrl());
        TextView giftName = (TextView) convertView.findViewById(R.id.gift_name);
        giftName.setText(gift.getName());
        TextView giftCharm = (TextView) convertView.findViewById(R.id.gift_charm);
        // The gift_info_charm string is formatted with the gift's value.
        giftCharm.setText(mContext.getString(R.string.gift_info_charm, gift.getValue()));
        return convertView;
    }

    @Override
    public void load(JSONObject result) {
        gifts.clear();
        loadMore(result);
    }

    @Override
    public void loadMore(JSONObject result) {
        // A null result still refreshes the view; a JSONException stops the loop but keeps the
        // gifts already added.
        if (result != null) {
            try {
                JSONArray array = result.getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {
                    final GiftBean gift = new GiftBean(array.getJSONObject(i));
                    gifts.add(gift);
                }
            } catch (JSONException e) {
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getDataCount() {
        return gifts.size();
    }
}
