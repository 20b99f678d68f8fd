/*
 * A vertical list of check rows for a multi-choice user setting, built from the setting's value
 * and text string arrays. Each row starts checked when its value appears in the user's stored
 * comma-separated value. Tapping toggles a row, with a cap of 8 checked rows. getValue joins the
 * checked values back into the same comma-separated form, so it round-trips with what setSetting
 * reads.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brileno.sns.app.ArrayResConstants;
import com.brileno.sns.app.R;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.utils.Utils;

public class MultiPicker extends LinearLayout{

    public MultiPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_common);
        setPadding(padding, 0, padding, 0);
    }

    public void setSetting(String setting) {
        String infoStr = UserInfoSettings.getCurrentUserInfo(setting);
        // Index 1 holds the stored values and index 0 the shown texts, walked with one index, so
        // the text array must be at least as long as the value array. A null result adds no rows.
        int[] itemResIds = ArrayResConstants.getResForInfoSetting(setting);
        if(itemResIds != null){
            String[] settingStrings = getContext().getResources().getStringArray(itemResIds[1]);
            String[] settingTexts = getContext().getResources().getStringArray(itemResIds[0]);
            boolean showLine;
            for(int i=0, size = settingStrings.length;i<size;i++){
                MultiCheckItem settingView = new MultiCheckItem(getContext(), settingTexts[i], setting, settingStrings[i], isSelected(settingStrings[i], infoStr));
                // A lone row gets the single-item background and no divider. Otherwise the first
                // row gets the top, the last gets the bottom with no divider after it, and the
                // rest get the middle, so dividers sit only between rows.
                showLine = true;
                if(settingStrings.length==1){
                    settingView.setBackgroundResource(R.drawable.action_filter_menu_one);
                    showLine = false;
                }else if(i==0){
                    settingView.setBackgroundResource(R.drawable.action_filter_menu_top);
                }else if(i==settingStrings.length-1){
                    settingView.setBackgroundResource(R.drawable.action_filter_menu_bottom);
                    showLine = false;
                }else{
                    settingView.setBackgroundResource(R.drawable.action_filter_menu);
                }
                addView(settingView);
                if(showLine){
                    addLine();
                }
            }
        }
    }
    
    private void addLine() {
        View view = new View(getContext());
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        view.setBackgroundColor(getResources().getColor(R.color.divider_user_info));
        addView(view);
    }

    /**
     * Compares whole comma-separated tokens, so with stored "3,12" the value "1" is not selected
     * even though it is a substring; null stored info selects nothing.
     */
    private boolean isSelected(String value, String infoStr) {
        if(infoStr != null){
            String[] settings = infoStr.split(",");
            for(String setting:settings){
                if(setting.equals(value)){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Divider views fail the instanceof check, so only check rows are counted.
     */
    public int getSelectedCount(){
        int count = 0;
        View childView;
        int size = getChildCount();
        for(int i=0;i<size; i++){
            childView = getChildAt(i);
            if( childView instanceof MultiCheckItem && ((MultiCheckItem)childView).isChecked()){
                count++;
            }
        }
        return count;
    }
    
    /**
     * Joins the checked values in row order: with rows "2" and "5" checked it returns "2,5", and
     * with none checked it returns null.
     */
    public String getValue(){
        View childView;
        int size = getChildCount();
        String values = null;
            for(int i=0;i<size; i++){
                childView = getChildAt(i);
                if( childView instanceof MultiCheckItem && ((MultiCheckItem)childView).isChecked()){
                    if(values==null){
                        values = ((MultiCheckItem)childView).getItemValue();
                    }else{
                        values = new StringBuilder(values).append(",").append(((MultiCheckItem)childView).getItemValue()).toString();
                    }
                }
            }
        return values;
    }
    
    /**
     * A CheckSettingItem whose checked state and item value are held here instead of being read
     * from the stored setting.
     */
    private class MultiCheckItem extends CheckSettingItem {

        private boolean checked;
        private String itemValue;

        public MultiCheckItem(Context context, String info, String setting, String item, boolean checked) {
            super(context, info, setting);
            this.itemValue = item;
            this.checked = checked;
            // Called after checked is assigned, so the icon matches the starting state.
            updateView();
        }

        @Override
        public void updateView() {
            checkView.setImageResource(checked?R.drawable.xuanze:R.drawable.xuanze_weixuanze);
        }

        @Override
        public void onClick(View v) {
            // At most 8 items may be checked; unchecking is always allowed
            if(MultiPicker.this.getSelectedCount()<8 || checked){
                // With 7 rows checked one more can be checked, making 8; at 8 an unchecked row is
                // refused and a toast is shown.
                checked = !checked;
                updateView();
            }else{
                Utils.toast(getContext(), R.string.toast_max_interest, Toast.LENGTH_SHORT);
            }
        }

        private boolean isChecked() {
            return checked;
        }

        private String getItemValue() {
            return itemValue;
        }
    }
}
