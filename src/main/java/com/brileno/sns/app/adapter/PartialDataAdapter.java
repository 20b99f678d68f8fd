/*
 * Base for list adapters whose rows come from JSON pages. Subclasses supply load, which replaces
 * the data, and loadMore, which appends to it. restoreCache turns a cached response string into a
 * JSON object and sends it through load. setBackground gives rows a drawable based on where they
 * sit in the list.
 */
package com.brileno.sns.app.adapter;

import android.view.View;
import android.widget.BaseAdapter;

import com.brileno.sns.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PartialDataAdapter extends BaseAdapter {

    /**
     * A null or unparseable string is ignored, leaving the current rows as they are.
     */
    public void restoreCache(String response) {
        if (response != null) {
            try {
                JSONObject result = new JSONObject(response);
                if (result != null) {
                    load(result);
                }
            } catch (JSONException e) {
            }
        }
    }
    
    public abstract void load(JSONObject result);
    
    public abstract void loadMore(JSONObject result);
    
    protected void setBackground(View convertView, int position) {
        // A lone row is checked first. For three rows, position 0 gets top, 1 the plain drawable
        // and 2 bottom.
        if (getCount() == 1) {
            convertView.setBackgroundResource(R.drawable.action_filter_menu_one);
        } else if (position == 0) {
            convertView.setBackgroundResource(R.drawable.action_filter_menu_top);
        } else if (position == getCount() - 1) {
            convertView.setBackgroundResource(R.drawable.action_filter_menu_bottom);
        } else {
            convertView.setBackgroundResource(R.drawable.action_filter_menu);
        }
    }
    
    public int getDataCount() {
        return getCount();
    }
    
}
