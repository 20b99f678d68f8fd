/*
 * A fixed grid of 24 expression icons in six columns, four rows, reports taps to an optional
 * listener. The adapter finds each cell's drawable by building a name from its position and
 * reading the matching R.drawable field through reflection. It reuses the cell views the grid
 * hands back. Every tap is reported as page 0 with the cell's position.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brileno.sns.app.R;

import java.lang.reflect.Field;

public class ExpressionView extends RelativeLayout{
    
    private OnExpressionSelectedListener mOnExpressionSelectedListener;

    public ExpressionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The grid is built in code rather than inflated, and it wraps its height.
        GridView expressionList = new GridView(context);
        expressionList.setNumColumns(6);
        expressionList.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        expressionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This view has a single page, so the page argument is always 0 and the position
                // runs from 0 to 23.
                onExpressionSelected(0, position);
            }});
        // The count of 24 sets how many cells there are, and so which drawable names, e1000
        // through e1023, are looked up.
        expressionList.setAdapter(new ExpressionAdapter(context,24));
        addView(expressionList);
    }
    
    public void setOnExpressionSelectedListener(OnExpressionSelectedListener onExpressionSelectedListener) {
        mOnExpressionSelectedListener = onExpressionSelectedListener;
    }
    
    private void onExpressionSelected(int page, int position){
        if(mOnExpressionSelectedListener!=null){
            mOnExpressionSelectedListener.onExpressionSelected(page, position);
        }
    }
    
    /**
     * Receives the page and the zero-based position of the tapped icon.
     */
    public interface OnExpressionSelectedListener {
        void onExpressionSelected(int page, int position);
    }
    
    /**
     * Items are just their positions: getItem boxes the position, and getItemId returns it
     * unchanged.
     */
    private class ExpressionAdapter extends BaseAdapter{
        private Context mContext;
        private int mCount;
        private ExpressionAdapter(Context context, int count) {
            mCount = count;
            mContext = context;
        }
        
        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object getItem(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int resId = getResId(position);
            // A new cell is a centred LinearLayout around one ImageView; the reuse branch depends
            // on that shape when it casts child 0.
            if (convertView == null) {
                convertView = new LinearLayout(mContext);
                ((LinearLayout) convertView).setGravity(Gravity.CENTER);
                ImageView expressionView = new ImageView(mContext);
                // resId is 0 when no drawable is found, and then no image is set.
                if(resId>0){
                    expressionView.setImageResource(resId);
                }
                ((LinearLayout) convertView).addView(expressionView , new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                // Padding is in pixels: 10 left and right, 20 top and bottom.
                convertView.setPadding(10, 20, 10, 20);
            } else {
                if(resId>0){
                    ((ImageView)((LinearLayout) convertView).getChildAt(0)).setImageResource(resId);
                }
            }
            return convertView;
        }
        
        // Drawables are named e1000, e1001, ... and looked up by name; 0 if missing
        private int getResId(int position){
            int resId = 0;
            try {
                Field field = R.drawable.class.getDeclaredField("e"+(position+1000));
                // The field is static, so it is read with a null target; its int id is converted
                // through its text. Any failure, such as a missing field, is caught and leaves
                // resId at 0.
                resId = Integer.parseInt(field.get(null).toString());
            } catch (Exception e) {
            }
            return resId;
        }
    }

}
