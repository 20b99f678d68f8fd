/*
 * Lists users parsed from the "results" array of JSON responses, with load replacing and loadMore
 * appending. getView wraps each UserBean in a UserInfo and hands the avatar URL to an
 * AdapterIconViewHandler bound to this adapter. UserItemViewHelper then fills the text and badges,
 * the action button is hidden and the row view is tagged with its UserInfo. Subclasses read the
 * shared users list to extend rows.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brileno.sns.app.R;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoAdapter extends PartialDataAdapter {
    /**
     * Protected so subclasses such as VisitorsAdapter can read the same row at the same position.
     */
    protected final List<UserBean> users = new ArrayList<UserBean>();
    private final Context mContext;
    private AdapterIconViewHandler mAdapterIconViewHandler;

    public UserInfoAdapter(Context context) {
        mContext = context;
        // The handler is given this adapter and supplies its decoders for downloaded bytes and for
        // the default avatar resource.
        mAdapterIconViewHandler = new AdapterIconViewHandler(this) {
            @Override
            public Bitmap decodeByteArray(byte[] data) {
                return BitmapUtils.decodeByteArray(data, 150f, 5f);
            }

            @Override
            public Bitmap decodeDefault() {
                return BitmapUtils.decodeResource(UserInfoAdapter.this.mContext, R.drawable.morentouxiang, 150f, 5f);
            }
        };
    }
    
    /**
     * Clearing before appending means a null result empties the list.
     */
    public void load(JSONObject resut) {
        users.clear();
        loadMore(resut);
    }

    public void loadMore(JSONObject resut) {
        if (resut != null) {
            try {
                JSONArray array = resut.getJSONArray("results");
                for (int i = 0; i < array.length(); ++i) {
                    users.add(new UserBean(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
            }
        }
        
        notifyDataSetChanged();
    }

    public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        return users.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they do not follow a user across reloads.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.user_info_item, null);
        }
        
        // A fresh UserInfo is made on each bind from the current row's bean.
        UserInfo userinfo = new UserInfo(users.get(position));
        ImageView icon = (ImageView) convertView.findViewById(R.id.header_icon);
        mAdapterIconViewHandler.setImageIcon(icon, userinfo.getAvatarUrl());
        UserItemViewHelper.update(convertView, userinfo);
        ((ImageView) convertView.findViewById(R.id.action_btn)).setVisibility(View.GONE);

        // The tag is replaced on each bind, so a recycled view always carries the user it
        // currently shows.
        convertView.setTag(userinfo);
        return convertView;
    }

}
