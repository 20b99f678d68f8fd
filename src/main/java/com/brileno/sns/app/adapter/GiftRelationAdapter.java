/*
 * Shows a grid of gift records between users from JSON responses, each cell with the gift image,
 * its name and the other party's nickname. The sent flag is fixed at construction and decides
 * whether that name is the receiver or the sender. Like GiftAdapter, it relies on GridDataAdapter
 * for the footer: load replaces and loadMore appends parsed GiftRelationBean entries, then both
 * refresh.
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
import com.brileno.sns.app.http.bean.GiftRelationBean;
import com.brileno.sns.app.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftRelationAdapter extends GridDataAdapter {

    private AdapterIconViewHandler mAdapterIconViewHandler;
    protected final List<GiftRelationBean> gifts = new ArrayList<GiftRelationBean>();
    /**
     * True lists gifts the user sent, so cells name the receiver; false names the sender.
     */
    private boolean mSent;

    public GiftRelationAdapter(Context context, boolean sent) {
        super(context);
        mSent = sent;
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
        // Out-of-range positions, such as the footer at index size, give null instead of throwing.
        return gifts.size() > index ? gifts.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getDataView(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gift_info_relation_item, null);
        }
        // getView sends only data positions here, so the index is within the list.
        final GiftRelationBean gift = gifts.get(index);
        mAdapterIconViewHandler.setImageIcon((ImageView) convertView.findViewById(R.id.gift_icon),
                gift.getUrl());
        TextView giftName = (TextView) convertView.findViewById(R.id.gift_name);
        giftName.setText(gift.getName());
        TextView userNickName = (TextView) convertView.findViewById(R.id.user_name);
        // The nickname shown is always the party other than the user whose list this is.
        userNickName.setText(mSent ? gift.getReceiverName() : gift.getSenderName());
        return convertView;
    }

    @Override
    public void load(JSONObject result) {
        // Clearing and then reusing loadMore makes load a replace and loadMore an append.
        gifts.clear();
        loadMore(result);
    }

    @Override
    public void loadMore(JSONObject result) {
        // A null result still refreshes the view; a JSONException stops parsing but keeps the
        // records already added.
        if (result != null) {
            try {
                JSONArray array = result.getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {
                    final GiftRelationBean gift = new GiftRelationBean(array.getJSONObject(i));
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
