/*
 * Three linked scroll wheels pick a year, a month and a day, and keep the month and day ranges
 * valid for what is chosen. Each wheel's listener routes into onYearSelected, onMonthSelected or
 * onDaySelected. A year change narrows the months, and both year and month changes go through
 * updateDay, which resets the day range and passes the current day to the outer listener. setValue
 * loads a stored time in seconds, and getValue reads the three wheels back as numbers.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.brileno.sns.app.R;

import java.util.Calendar;

public class DatePicker extends LinearLayout{
    
    /**
     * Each wheel holds its values as strings, which are parsed with Integer.parseInt wherever a
     * number is needed.
     */
    private ScrollerPicker yearPicker;
    private ScrollerPicker monthPicker;
    private ScrollerPicker dayPicker;

    /**
     * Outer listener, told the day value whenever the day is picked or the day range is
     * recomputed; it may stay null.
     */
    private ScrollerPicker.ScollerPickerListener mScollerPickerListener;
    
    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The pickers are looked up after this inflation, so the layout must supply year_picker,
        // month_picker and day_picker.
        addView(LayoutInflater.from(context).inflate(R.layout.date_picker, null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        yearPicker = (ScrollerPicker) findViewById(R.id.year_picker);
        monthPicker = (ScrollerPicker) findViewById(R.id.month_picker);
        dayPicker = (ScrollerPicker) findViewById(R.id.day_picker);
        yearPicker.setScollerPickerListener(new ScrollerPicker.ScollerPickerListener(){

            @Override
            public void onValuePicked(String value) {
                onYearSelected(value);
            }});
        monthPicker.setScollerPickerListener(new ScrollerPicker.ScollerPickerListener(){

            @Override
            public void onValuePicked(String value) {
                onMonthSelected(value);
            }});
        dayPicker.setScollerPickerListener(new ScrollerPicker.ScollerPickerListener(){

            @Override
            public void onValuePicked(String value) {
                onDaySelected(value);
            }});
        // Only years 1952 through 1997 are offered; months and days get their ranges later from
        // onYearSelected and updateDay.
        yearPicker.setRange(1952, 1997);
    }
    
    protected void onDaySelected(String value) {
         if(mScollerPickerListener!=null){
             mScollerPickerListener.onValuePicked(value);
         }
    }
    
    /**
     * Takes seconds, not milliseconds, hence the multiplication by 1000. The order matters: the
     * year's month range is applied before the month is set, and updateDay runs again for that
     * month before the day is set, so a day such as 31 or 29 fits the range it needs.
     */
    public void setValue(long seconds){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(seconds*1000);
        yearPicker.setValue(String.valueOf(c.get(Calendar.YEAR)));
        onYearSelected(String.valueOf(c.get(Calendar.YEAR)));
        // Calendar.MONTH counts from 0, so 1 is added to match the month wheel's 1 to 12.
        monthPicker.setValue(String.valueOf(c.get(Calendar.MONTH)+1));
        updateDay();
        dayPicker.setValue(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
    }
    
    /**
     * Either wheel may have no value yet; then the day range stays as it was, but the current day
     * is still forwarded below.
     */
    private void updateDay(){
        String year = yearPicker.getValue();
        String month = monthPicker.getValue();
        
        if(year != null && month != null){
            int imonth = Integer.parseInt(month);
            // Months 1, 3, 5, 7, 8, 10 and 12 get 31 days, February follows the leap-year rule
            // below, and every other month gets 30.
            if(imonth == 1 || imonth == 3 || imonth == 5 || imonth == 7 || imonth ==8 || imonth ==10 || imonth ==12){
                dayPicker.setRange(1, 31);
            }else if(imonth == 2){
                int iyear = Integer.parseInt(year);
                // 1996 divides by 4 and not by 100, so February gets 29 days; 1997 does not, so it
                // gets 28; a century year such as 1900 is a leap year only when it divides by 400.
                if((iyear%400==0) || (iyear%4 == 0 && iyear%100 != 0)){
                    dayPicker.setRange(1, 29);
                }else{
                    dayPicker.setRange(1, 28);
                }
            }else{
                dayPicker.setRange(1, 30);
            }
        }
        // Forwards the day after each range change, so the outer listener sees the current day
        // even when only the year or month was changed.
        onDaySelected(dayPicker.getValue());
    }
    
    protected void onMonthSelected(String value) {
        updateDay();
    }

    /**
     * Returns {year, month 1 to 12, day}, or null when the day wheel has no value.
     */
    public int[] getValue(){
        String year = yearPicker.getValue();
        String month = monthPicker.getValue();
        String day = dayPicker.getValue();
        if(day == null){
            return null;
        }
        return new int[]{Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day)};
    }

    /**
     * In the current year only the months up to the present one are offered; if the present month
     * is 4, the range is 1 to 4. Other years get all 12.
     */
    protected void onYearSelected(String value) {
        int year = Integer.parseInt(value);
        if(year == Calendar.getInstance().get(Calendar.YEAR)){
            monthPicker.setRange(1, Calendar.getInstance().get(Calendar.MONTH)+1);
        }else{
            monthPicker.setRange(1, 12);
        }
        updateDay();
    }

    public void setScollerPickerListener(ScrollerPicker.ScollerPickerListener scollerPickerListener) {
        mScollerPickerListener = scollerPickerListener;
    }
}
