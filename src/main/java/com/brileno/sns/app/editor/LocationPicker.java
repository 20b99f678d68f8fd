/*
 * Two linked wheels pick a province and then a city, from resource arrays keyed by province code.
 * A province change reloads the city wheel with that province's name and id arrays and passes the
 * resulting city to the outer listener. A city change goes straight to that listener. setValue and
 * getValue move codes in and out, getValueText returns the shown names, and the static getLocation
 * turns stored codes into display text without a view.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brileno.sns.app.ArrayResConstants;
import com.brileno.sns.app.R;

public class LocationPicker extends LinearLayout{
    
    private ScrollerPicker provincePicker;
    private ScrollerPicker cityPicker;
    
    /**
     * Outer listener, given the city code on every city or province change; a null code means
     * there is no city.
     */
    private ScrollerPicker.ScollerPickerListener mScollerPickerListener;

    public LocationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read without a namespace and defaults to false. It chooses between the
        // two layouts, and with it set the province wheel gets no starting value.
        boolean allowEmpty = attrs.getAttributeBooleanValue(null, "allow_empty", false);
        if(allowEmpty){
            addView(LayoutInflater.from(context).inflate(R.layout.location_picker_allow_empty, null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }else{
            addView(LayoutInflater.from(context).inflate(R.layout.location_picker, null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        provincePicker = (ScrollerPicker) findViewById(R.id.province_picker);
        cityPicker = (ScrollerPicker) findViewById(R.id.city_picker);
        provincePicker.setScollerPickerListener(new ScrollerPicker.ScollerPickerListener(){

            @Override
            public void onValuePicked(String value) {
                onProvinceChanged(value);
            }});
        cityPicker.setScollerPickerListener(new ScrollerPicker.ScollerPickerListener(){

            @Override
            public void onValuePicked(String value) {
                onCityChanged(value);
            }});
        if(!allowEmpty){
            // Without the empty option the province wheel starts on code "11".
            provincePicker.setValue("11");
        }
    }
    
    /**
     * The province code is parsed as an int to choose the city arrays; a null province empties the
     * city wheel and reports null.
     */
    public void onProvinceChanged(String value) {
        if(value!=null){
            cityPicker.setRangeByResource(ArrayResConstants.cityNameResource(Integer.parseInt(value)),ArrayResConstants.cityIdResource(Integer.parseInt(value)));
            // The new city list's current value is reported at once, so the listener stays in step
            // when only the province changed.
            onCityChanged(cityPicker.getValue());
        }else{
            cityPicker.clear();
            onCityChanged(null);
        }
    }

    public void onCityChanged(String value) {
        if(mScollerPickerListener!=null){
            mScollerPickerListener.onValuePicked(value);
        }
    }

    /**
     * Loads the city range here instead of relying on the province listener, so the city code can
     * be applied right after. An empty city leaves the city wheel where it is.
     */
    public void setValue(String province, String city) {
        if(!TextUtils.isEmpty(province)){
            provincePicker.setValue(province);
            cityPicker.setRangeByResource(ArrayResConstants.cityNameResource(Integer.parseInt(province)),ArrayResConstants.cityIdResource(Integer.parseInt(province)));
        } else {
            // No province: the first entry (the empty one, if allowed), not the last one picked.
            provincePicker.setValue(null);
        }
        if(!TextUtils.isEmpty(city)){
            cityPicker.setValue(city);
        }
    }
    
    /**
     * Codes in province, city order; either may be null.
     */
    public String[] getValue() {
        String city = cityPicker.getValue();
        String province = provincePicker.getValue();
        return new String[]{province, city};
    }

    /**
     * Display names in province, city order, or null when no city name is shown.
     */
    public String[] getValueText() {
        String city = cityPicker.getValueText();
        String province = provincePicker.getValueText();
        if(city == null){
            return null;
        }
        return new String[]{province, city};
    }

    public void setScollerPickerListener(ScrollerPicker.ScollerPickerListener scollerPickerListener) {
        mScollerPickerListener = scollerPickerListener;
    }

    /**
     * Returns null with no province, the province name alone when the city is empty or has no
     * matching text, and otherwise "province city" joined by a space. getTextByCode gets the code
     * arrays before the name arrays.
     */
    public static String getLocation(Context context, String province, String city) {
        String location = null;
        if(!TextUtils.isEmpty(province)){
            location = ArrayResConstants.getTextByCode(context, province, R.array.province_entries_values, R.array.province_entries);
            if(!TextUtils.isEmpty(city)){
                String cityT = ArrayResConstants.getTextByCode(context, city, ArrayResConstants.cityIdResource(Integer.parseInt(province)), ArrayResConstants.cityNameResource(Integer.parseInt(province)));
                if(!TextUtils.isEmpty(cityT)){
                    location = new StringBuilder(String.valueOf(location)).append(" ").append(cityT).toString();
                }
            }
        }
        return location;
    }
    
}
