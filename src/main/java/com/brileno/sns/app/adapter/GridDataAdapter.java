/*
 * Base class for paged grids. Subclasses provide the data count and the data cells, and this class
 * adds one footer cell that shows the load-more state. setState switches among NOMORE, LOADING and
 * HASMORE and refreshes only when the state changes. The footer's click listener comes from
 * setRequestHandler, and restoring a cache turns the footer on as HASMORE.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.brileno.sns.app.R;

public abstract class GridDataAdapter extends PartialDataAdapter {
    
    /**
     * NOMORE hides the footer; LOADING and HASMORE show it with running or idle text.
     */
    public enum State {
        NOMORE,
        LOADING,
        HASMORE
    }
    
    protected final Context mContext;
    protected State mState = State.NOMORE;
    private View.OnClickListener mOnClickListener;
    private int widthItem;
    private int heightItem;
    
    public GridDataAdapter(Context context) {
        mContext = context;
    }

    public void setState(State state) {
        if(mState != state) {
            mState = state;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public final int getCount() {
        int count = getDataCount();
        // extra footer cell for the load-more state
        if(count > 0 && mState != State.NOMORE) {
            ++count;
        }
        return count;
    }

    public abstract View getDataView(int position, View convertView, ViewGroup parent);

    @Override
    public abstract int getDataCount();
    
    @Override
    public void restoreCache(String response) {
        super.restoreCache(response);
        setState(State.HASMORE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if(mState != State.NOMORE && position == getCount() - 1 && getCount() > 0) {
            // The footer is always inflated fresh and never reuses convertView.
            view =LayoutInflater.from(mContext).inflate(R.layout.grid_view_foot, null);
            // The footer takes the size recorded from a data cell, so it matches the grid cells.
            if(widthItem != 0 && heightItem != 0) {
              view.setLayoutParams(new AbsListView.LayoutParams(widthItem, heightItem));
            }
            TextView textView = (TextView) view.findViewById(R.id.load_more_state);
            textView.setText(mState == State.LOADING ? R.string.load_more_running : R.string.load_more_idle);
            view.setOnClickListener(mOnClickListener);
        } else {
            // A recycled footer, found by its load_more id, is not passed to getDataView, so
            // subclasses only get their own cell views or null.
            view = getDataView(position, convertView != null && convertView.getId() == R.id.load_more ? null : convertView,  parent);
            // Views report a size of 0 until they are laid out, so the capture repeats on each
            // data cell until both values are nonzero.
            if(widthItem == 0 || heightItem == 0) {
              widthItem = view.getWidth();
              heightItem = view.getHeight();
            }
        }
        return view;
    }

    /**
     * This listener is attached to each footer as it is built; with none set, footer clicks do
     * nothing.
     */
    public void setRequestHandler(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

}
