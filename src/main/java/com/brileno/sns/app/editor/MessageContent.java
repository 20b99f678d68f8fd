/*
 * A panel lists preset message texts from SystemSettings, with a change action below them that
 * reloads the list. Items are styled as a grouped menu: addItemView gives each one a top or middle
 * background and a divider after it, and setLastView restyles the last item and drops the trailing
 * divider. Tapping an item passes its text to the listener and hides the whole panel, and tapping
 * the change action calls refresh again.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileno.sns.app.R;
import com.brileno.sns.app.data.SystemSettings;

public class MessageContent extends LinearLayout implements View.OnClickListener {

    /**
     * Holds only item rows and their dividers, so the child counts in setLastView come in
     * item-and-divider pairs.
     */
    private final LinearLayout contentsLayout;
    
    private MessageContentListener mMessageContentListener;
    
    public MessageContent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_common);
        setPadding(padding, 0, padding, 0);
        contentsLayout = new LinearLayout(context);
        contentsLayout.setOrientation(LinearLayout.VERTICAL);
        // Children in order: gap, item list, gap, change action, gap; each gap is padding_common
        // tall.
        addSpace();
        addView(contentsLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addSpace();
        View changeView = LayoutInflater.from(context).inflate(R.layout.action_change_content, null);
        changeView.setOnClickListener(this);
        addView(changeView);
        addSpace();
        // Fills the list during construction, so items show before any tap.
        refresh();
    }
    
    private void addSpace(){
        View space = new View(getContext());
        space.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.padding_common)));
        addView(space);
    }

    public void setMessageContentListener(MessageContentListener messageContentListener) {
        this.mMessageContentListener = messageContentListener;
    }

    public void refresh() {
        // Cleared first so that repeated refreshes replace the items instead of stacking them.
        contentsLayout.removeAllViews();
        String[] contents = SystemSettings.getMessageContent();
        if(contents != null){
            for(String content : contents){
                TextView text = new TextView(getContext());
                // The text is also kept as the tag, which onClick reads back and passes on.
                text.setTag(content);
                text.setText(content);
                text.setGravity(Gravity.CENTER);
                text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                text.setTextColor(getContext().getResources().getColor(R.color.black));
                // This setTextSize overload takes scaled pixels.
                text.setTextSize(15);
                text.setOnClickListener(this);
                addItemView(text);
            }
            // Runs only when contents is non-null; an empty array leaves the count at 0, so
            // setLastView changes nothing.
            setLastView();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the item TextViews and the change view use this listener: a TextView tap is a pick,
        // and any other view reloads the list.
        if(view instanceof TextView){
            if(mMessageContentListener!=null){
                mMessageContentListener.onContentSelected((String)view.getTag());
            }
            // The panel is hidden after a pick even when no listener is set.
            setVisibility(GONE);
        }else{
            refresh();
        }
    }

    // Each item is followed by a divider; the trailing divider is dropped
    private void setLastView() {
        // With 3 items the count is 6, so the last item at index 4 gets the bottom background and
        // the divider at index 5 is removed. With 1 item the count is 2, so index 0 gets the
        // single-item background.
        int count = contentsLayout.getChildCount();
        if(count>2){
            contentsLayout.getChildAt(count-2).setBackgroundResource(R.drawable.action_filter_menu_bottom);
        }else if(count>0){
            contentsLayout.getChildAt(count-2).setBackgroundResource(R.drawable.action_filter_menu_one);
        }
        if(count>0){
            contentsLayout.removeViewAt(count-1);
        }
    }
    
    private void addItemView(View settingView){
        // The first row gets the top background; a lone row has it replaced later in setLastView.
        if(contentsLayout.getChildCount() == 0){
            settingView.setBackgroundResource(R.drawable.action_filter_menu_top);
        }else{
            settingView.setBackgroundResource(R.drawable.action_filter_menu);
        }
        contentsLayout.addView(settingView);
        addLine();
    }
    
    private void addLine() {
        View view = new View(getContext());
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        view.setBackgroundColor(getResources().getColor(R.color.divider_user_info));
        contentsLayout.addView(view);
    }
    
    public interface MessageContentListener {
        void onContentSelected(String content);
    }
}
