/*
 * List adapter for activity feed entries. load replaces the entries and loadMore appends them,
 * each parsing the "results" array of a JSON reply into ActivityInfo objects. getView sets the
 * owner avatar through an AdapterIconViewHandler and hands the rest of the row to
 * ActivityViewHelper with this adapter as click listener. When enabled it also shows a numbered
 * badge. onClick routes by view id, using the ActivityInfo or UserInfo in the view's tag, to the
 * profile, top request, options, comments or gift screens. remove and update find an entry by
 * activity ID.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.ActivityOptions;
import com.brileno.sns.app.CommentsListView;
import com.brileno.sns.app.GiftCenter;
import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.MtaEvent;
import com.brileno.sns.app.R;
import com.brileno.sns.app.UserInfoActivity;
import com.brileno.sns.app.data.ActivityInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.bean.ActivityBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesAdapter extends PartialDataAdapter implements View.OnClickListener {
    private final List<ActivityInfo> activities = new ArrayList<ActivityInfo>();
    /**
     * When true, each row shows its 1-based position with a badge image that repeats every five
     * rows.
     */
    private final boolean mShowIndex;
    private AdapterIconViewHandler mAdapterIconViewHandler;
    private final Context mContext;

    public ActivitiesAdapter(Context context, boolean showIndex) {
        mShowIndex = showIndex;
        mContext = context;
        // Avatars are decoded at size 150 with an extra 5f argument; the default avatar drawable
        // is used until the real one is available.
        mAdapterIconViewHandler = new AdapterIconViewHandler(this) {
            @Override
            public Bitmap decodeDefault() {
                return BitmapUtils.decodeResource(mContext, R.drawable.morentouxiang, 150, 5f);
            }
            
            @Override
            public Bitmap decodeByteArray(byte[] bytes) {
                return BitmapUtils.decodeByteArray(bytes, 150, 5f);
            }
        };
    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so an ID changes when entries are removed or reloaded.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_item, null);
        }
        ActivityInfo activity = activities.get(position);
        ImageView headerView = (ImageView)convertView.findViewById(R.id.header_icon);
        mAdapterIconViewHandler.setImageIcon(headerView, activity.getOwner().getAvatarUrl());
        // This adapter is passed as click listener, so onClick expects each clicked view's tag to
        // hold the object it casts to.
        ActivityViewHelper.updateActivityView(convertView, activity, this);
        
        View indexView = convertView.findViewById(R.id.index_view);
        if (mShowIndex) {
            TextView numView = (TextView) indexView.findViewById(R.id.new_count);
            ImageView statusIconView = (ImageView) indexView.findViewById(R.id.new_marker);
            // For example, position 7 gives 7 % 5 = 2, so num03 is shown with the text "8".
            statusIconView.setImageResource(getIndexBackground(position));
            numView.setText(String.valueOf(position + 1));
            indexView.setVisibility(View.VISIBLE);
        } else {
            indexView.setVisibility(View.GONE);
        }
        
        convertView.setTag(activity);
                
        return convertView;
    }
    
    private int getIndexBackground(int index) {
        int res;
        // The remainder is 0 to 4 for any non-negative index; the default case is reached only for
        // a negative index, since % keeps the sign.
        switch(index % 5) {
        case 0:
            res = R.drawable.num01;
            break;
        case 1:
            res = R.drawable.num02;
            break;
        case 2:
            res = R.drawable.num03;
            break;
        case 3:
            res = R.drawable.num04;
            break;
        case 4:
            res = R.drawable.num05;
            break;
        default:
            res = R.drawable.num06;
            break;
        } 
        return res;
    }

    @Override
    public void load(JSONObject resut) {
        // Clearing first turns loadMore into a full replace; the single notifyDataSetChanged
        // happens in loadMore.
        activities.clear();
        loadMore(resut);
    }

    @Override
    public void loadMore(JSONObject resut) {
        if (resut != null) {
            try {
                // If a JSONException is thrown partway through, the entries already parsed stay in
                // the list and the view is still notified.
                JSONArray array = resut.getJSONArray("results");
                for (int i = 0; i < array.length(); i++) {
                    ActivityBean bean = new ActivityBean(array.getJSONObject(i));
                    activities.add(new ActivityInfo(bean));
                }
            } catch (JSONException e) {
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_icon: {
                UserInfoActivity.showUser(mContext, (UserInfo) v.getTag());
                // Records a custom stat event with the user info for each opening of a profile
                // from the feed.
                StatService.trackCustomKVEvent(mContext,"piazza_userinfo", MtaEvent.getUserInfo());
                break;
            }
            case R.id.top_btn: {
                topActivity((ActivityInfo) v.getTag());
                break;
            }
            case R.id.delete_btn: {
                option((ActivityInfo) v.getTag());
                break;
            }
            case R.id.comment_btn: {
                comment((ActivityInfo) v.getTag());
                break;
            }
            case R.id.gift_btn: {
                gift((ActivityInfo) v.getTag());
                break;
            }
        }
    }
    
    private void comment(ActivityInfo activity) {
        Intent intent = new Intent(mContext, CommentsListView.class);
        intent.putExtra("activity", activity);
        mContext.startActivity(intent);
    }
    
    private void gift(ActivityInfo activity) {
        GiftCenter.start(mContext, activity.getOwner().getUserId());
    }
    
    private void option(ActivityInfo activity) {
        Intent intent = new Intent(mContext, ActivityOptions.class);
        intent.putExtra("activity", activity);
        mContext.startActivity(intent);
    }
    
    /**
     * The request takes only the activity ID. The reply handler is created on the calling thread,
     * which for a click is the main thread.
     */
    private void topActivity(final ActivityInfo activity) {
        Bundle parameters = new Bundle();
        parameters.putString("activityid", activity.getActivityId());
        StatService.trackCustomKVEvent(mContext, "piazza_top", MtaEvent.getUserInfo());
        ConnectionManager.getInstance().requestAsync("activity.do?topActivity", parameters, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        // On an accepted response the entry is marked praised and redrawn, with a
                        // success or failure stat event sent in each case.
                        if (LianaiApp.getInstance().checkResponse((AsyncResult) msg.obj)) {
                            activity.setPraised();
                            ActivitiesAdapter.this.notifyDataSetChanged();
                            StatService.trackCustomKVEvent(mContext,"piazza_top_success", MtaEvent.getUserInfo());
                        } else {
                            StatService.trackCustomKVEvent(mContext,"piazza_top_fail", MtaEvent.getUserInfo());
                        }
                        break;
                    }
                }

            }
        }.obtainMessage(1));
    }
    
    /**
     * Removes only the first entry with an equal activity ID. The loop returns right after remove,
     * so it does not keep iterating over the changed list. A null argument or no match leaves the
     * list unchanged.
     */
    public void remove(ActivityInfo activity) {
        if (activity != null) {
            for (ActivityInfo a : activities) {
                if (Utils.isEqual(a.getActivityId(), activity.getActivityId())) {
                    activities.remove(a);
                    this.notifyDataSetChanged();
                    return;
                }
            }
        }
    }
    
    /**
     * Merges the given data into the first entry with an equal activity ID and redraws; a null
     * argument or no match does nothing.
     */
    public void update(ActivityInfo activity) {
        if (activity != null) {
            for (ActivityInfo a : activities) {
                if (Utils.isEqual(a.getActivityId(), activity.getActivityId())) {
                    a.update(activity);
                    this.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

}
