/*
 * Lets the current user edit stored search filters from a list of labelled rows, then closes with
 * RESULT_OK when the user confirms. Tapping a row in onClick hides the list and opens one of three
 * shared editor panels: location, numeric range, or single choice. The panel is preloaded from the
 * user's stored search values. The field currentMenu records which filter the open panel is
 * editing, and each panel's confirm handler uses it to pick the storage keys, writes the picked
 * value back, refreshes the labels through updateActionMenu, and shows the list again. Three
 * filters (nlocation, zodiac, income) are shown and editable only when isAdvancedSearch passes.
 */
package com.brileno.sns.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileno.sns.app.data.BillingUtils;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.LocationPicker;
import com.brileno.sns.app.editor.ScrollerPicker;
import com.tencent.stat.StatService;

public class SearchFormActivity extends BaseActivity {

    /**
     * Labels on the filter list; updateActionMenu fills them from stored search values, and null
     * text leaves a row blank.
     */
    private TextView locationView;
    private TextView nlocationView;
    private TextView ageView;
    private TextView heightView;
    private TextView educationView;
    private TextView zodiacView;
    private TextView incomeView;

    /**
     * Each panel's widgets are shared: the single-choice picker by education, zodiac and income;
     * the range pickers by age and height; the location picker by location and nlocation. Each
     * opening reconfigures them.
     */
    private TextView scrollerPickerTitle;
    private ScrollerPicker scrollerPicker;
    private TextView rangePickerTitle;
    private ScrollerPicker rangeStartPicker;
    private ScrollerPicker rangeEndPicker;
    private TextView locationPickerTitle;
    private LocationPicker locationPicker;
    private LinearLayout normalFilterContainer;
    private LinearLayout rangeFiltersContainer;
    private LinearLayout locationFilterContainer;
    private LinearLayout filtersContainer;
    /**
     * Id of the filter whose panel is open, or R.id.action_ok while the list shows; confirm
     * handlers return without saving when it matches none of their cases.
     */
    private int currentMenu = R.id.action_ok;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // The containers must be found before createMenus, because the create methods look up
        // their widgets inside these containers.
        setContentView(R.layout.layout_search_menu);
        filtersContainer = (LinearLayout) findViewById(R.id.action_view_filter_container);
        rangeFiltersContainer = (LinearLayout) findViewById(R.id.action_view_filter_range_container);
        normalFilterContainer = (LinearLayout) findViewById(R.id.action_view_filter_normal_container);
        locationFilterContainer = (LinearLayout) findViewById(R.id.action_view_filter_location_container);

        // createMenus must run first: updateActionMenu writes into the label views that
        // createFilterActionMenu assigns.
        createMenus();
        updateActionMenu();
    }

    /**
     * Each call wires one part of the screen: the filter list, then the location, range and
     * single-choice panels.
     */
    private void createMenus() {
        createFilterActionMenu();
        createLocationMenu();
        createRangeMenu();
        createScrollerMenu();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes it instead of keeping it on the back stack. Unless action_ok
        // already set RESULT_OK, the caller gets the default canceled result.
        finish();
    }

    /**
     * Reads the user's "serviceflag" (0 when absent) and tests it with BillingUtils.isEndued
     * against 4; this gates the three advanced filters here and in updateActionMenu.
     */
    private boolean isAdvancedSearch() {
        int serviceFlag = UserInfoSettings.getIntInfoForCurrentUser("serviceflag", 0);
        if (BillingUtils.isEndued(serviceFlag, 4)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Each case loads stored values into a panel's picker, shows that panel, sets its title and
     * records currentMenu, so the panel's confirm handler knows which keys to write.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.action_location: {
            String city = UserInfoSettings.getCurrentUserInfo("search_city");
            String province = UserInfoSettings.getCurrentUserInfo("search_province");
            locationPicker.setValue(province, city);
            locationFilterContainer.setVisibility(View.VISIBLE);
            locationPickerTitle.setText(R.string.label_location);
            currentMenu = R.id.filter_location;
            break;
        }
        case R.id.action_age: {
            String start = UserInfoSettings.getCurrentUserInfo("search_age_start");
            String end = UserInfoSettings.getCurrentUserInfo("search_age_end");
            // The bounds are reset on every opening because height reuses the same pickers with
            // 144–200.
            rangeStartPicker.setRange(18, 99);
            rangeEndPicker.setRange(18, 99);
            // The 18–30 default applies only when both ends are empty; if just one is stored, both
            // are passed through as they are, including the empty one.
            if (TextUtils.isEmpty(end) && TextUtils.isEmpty(start)) {
                rangeStartPicker.setValue(String.valueOf(18));
                rangeEndPicker.setValue(String.valueOf(30));
            } else {
                rangeStartPicker.setValue(start);
                rangeEndPicker.setValue(end);
            }
            rangeFiltersContainer.setVisibility(View.VISIBLE);
            rangePickerTitle.setText(R.string.label_age);
            currentMenu = R.id.filter_age;
            break;
        }
        case R.id.action_height: {
            String start = UserInfoSettings.getCurrentUserInfo("search_height_start");
            String end = UserInfoSettings.getCurrentUserInfo("search_height_end");
            rangeStartPicker.setRange(144, 200);
            rangeEndPicker.setRange(144, 200);
            if (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
                // Height defaults depend on the stored "sex" value: 0 (also the fallback) gives
                // 160–200, any other value gives 150–190.
                int sex = UserInfoSettings.getIntInfoForCurrentUser("sex", 0);
                if (sex == 0) {
                    rangeStartPicker.setValue(String.valueOf(160));
                    rangeEndPicker.setValue(String.valueOf(200));
                } else {
                    rangeStartPicker.setValue(String.valueOf(150));
                    rangeEndPicker.setValue(String.valueOf(190));
                }
            } else {
                rangeStartPicker.setValue(start);
                rangeEndPicker.setValue(end);
            }
            rangeFiltersContainer.setVisibility(View.VISIBLE);
            rangePickerTitle.setText(R.string.label_height);
            currentMenu = R.id.filter_height;
            break;
        }
        case R.id.action_education: {
            String education = UserInfoSettings.getCurrentUserInfo("search_education");
            // The picker gets display labels and stored codes from paired arrays; with no stored
            // code, the first entry of the codes array is preselected.
            scrollerPicker.setRangeByResource(R.array.education_search_entries,
                    R.array.education_entries_values);
            if (TextUtils.isEmpty(education)) {
                scrollerPicker.setValue(getResources().getStringArray(
                        R.array.education_entries_values)[0]);
            } else {
                scrollerPicker.setValue(education);
            }
            normalFilterContainer.setVisibility(View.VISIBLE);
            scrollerPickerTitle.setText(R.string.label_education);
            currentMenu = R.id.filter_education;
            break;
        }
        case R.id.action_zodiac: {
            // A user who fails the check gets the VIP prompt and an early return, so the list
            // stays visible and currentMenu is unchanged.
            if (!isAdvancedSearch()) {
                BillingUtils.promptVipDialog(this, R.string.notify_vip_advanced_search);
                return;
            }

            String zodiac = UserInfoSettings.getCurrentUserInfo("search_zodiac");
            scrollerPicker.setRangeByResource(R.array.constellation_entries,
                    R.array.constellation_entries_values);
            if (TextUtils.isEmpty(zodiac)) {
                scrollerPicker.setValue(getResources().getStringArray(
                        R.array.constellation_entries_values)[0]);
            } else {
                scrollerPicker.setValue(zodiac);
            }
            normalFilterContainer.setVisibility(View.VISIBLE);
            scrollerPickerTitle.setText(R.string.label_zodiac);
            currentMenu = R.id.filter_zodiac;
            break;
        }
        case R.id.action_income: {
            if (!isAdvancedSearch()) {
                BillingUtils.promptVipDialog(this, R.string.notify_vip_advanced_search);
                return;
            }

            String income = UserInfoSettings.getCurrentUserInfo("search_income_month");
            scrollerPicker.setRangeByResource(R.array.salary_entries, R.array.salary_entries_values);
            if (TextUtils.isEmpty(income)) {
                scrollerPicker.setValue(getResources()
                        .getStringArray(R.array.salary_entries_values)[0]);
            } else {
                scrollerPicker.setValue(income);
            }
            normalFilterContainer.setVisibility(View.VISIBLE);
            scrollerPickerTitle.setText(R.string.label_income);
            currentMenu = R.id.filter_income;
            break;
        }
        case R.id.action_nlocation: {
            if (!isAdvancedSearch()) {
                BillingUtils.promptVipDialog(this, R.string.notify_vip_advanced_search);
                return;
            }

            String city = UserInfoSettings.getCurrentUserInfo("search_ncity");
            String province = UserInfoSettings.getCurrentUserInfo("search_nprovince");
            locationPicker.setValue(province, city);
            locationFilterContainer.setVisibility(View.VISIBLE);
            locationPickerTitle.setText(R.string.label_nlocation);
            currentMenu = R.id.filter_nlocation;
            break;
        }
        default:
            break;
        }
        // Reached by every case that did not return early, including unknown ids, so an unknown id
        // hides the list without opening a panel.
        filtersContainer.setVisibility(View.GONE);
    }

    /**
     * Binds the row labels and the list's OK button; OK reports RESULT_OK and closes the screen.
     */
    private void createFilterActionMenu() {
        locationView = (TextView) findViewById(R.id.filter_location);
        ageView = (TextView) findViewById(R.id.filter_age);
        heightView = (TextView) findViewById(R.id.filter_height);
        educationView = (TextView) findViewById(R.id.filter_education);
        zodiacView = (TextView) findViewById(R.id.filter_zodiac);
        incomeView = (TextView) findViewById(R.id.filter_income);
        nlocationView = (TextView) findViewById(R.id.filter_nlocation);
        findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFormActivity.this.setResult(RESULT_OK);
                SearchFormActivity.this.finish();
            }
        });
    }

    private void createLocationMenu() {
        locationPicker = (LocationPicker) locationFilterContainer.findViewById(R.id.location_picker);
        locationPickerTitle = (TextView) locationFilterContainer
                .findViewById(R.id.menu_title);
        locationFilterContainer.findViewById(R.id.action_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String cityKey;
                        String provinceKey;
                        // The storage keys depend on which location row opened the panel; any
                        // other currentMenu value means nothing is saved and the panel stays open.
                        switch (currentMenu) {
                        case R.id.filter_location:
                            cityKey = "search_city";
                            provinceKey = "search_province";
                            break;
                        case R.id.filter_nlocation:
                            cityKey = "search_ncity";
                            provinceKey = "search_nprovince";
                            break;
                        default:
                            return;
                        }

                        String[] value = locationPicker.getValue();
                        // The picker's value is read as {province, city}, matching the order given
                        // to setValue; a null value saves nothing, but the panel still closes.
                        if (value != null) {
                            StatService.trackCustomKVEvent(SearchFormActivity.this, "search_filter", MtaEvent.getUserInfo());
                            UserInfoSettings.setCurrentUserInfo(cityKey, value[1]);
                            UserInfoSettings.setCurrentUserInfo(provinceKey, value[0]);
                        }

                        locationFilterContainer.setVisibility(View.GONE);
                        updateActionMenu();
                        filtersContainer.setVisibility(View.VISIBLE);
                        // Resetting marks that no editor is open, so a stale confirm cannot write
                        // to the wrong keys.
                        currentMenu = R.id.action_ok;
                    }
                });
    }

    private void createRangeMenu() {
        rangePickerTitle = (TextView) rangeFiltersContainer.findViewById(R.id.menu_title);
        rangeStartPicker = (ScrollerPicker) rangeFiltersContainer
                .findViewById(R.id.range_from_picker);
        rangeEndPicker = (ScrollerPicker) rangeFiltersContainer.findViewById(R.id.range_to_picker);

        // Keeps start ≤ end while scrolling. For example, with the end at 25, picking 30 as start
        // moves the end to 30; clearing the start also clears the end. Both values are parsed as
        // decimal integers.
        rangeStartPicker.setScollerPickerListener(new ScrollerPicker.ScollerPickerListener() {
            @Override
            public void onValuePicked(String value) {
                String endValue = rangeEndPicker.getValue();
                if (value != null) {
                    int startValue = Integer.parseInt(value);
                    if (endValue == null || (Integer.parseInt(endValue) < startValue)) {
                        rangeEndPicker.setValue(String.valueOf(startValue));
                    }
                } else {
                    if (endValue != null) {
                        rangeEndPicker.setValue(null);
                    }
                }
            }
        });
        // Mirrors the start listener. For example, with the start at 25, picking 20 as end moves
        // the start to 20; clearing the end also clears the start.
        rangeEndPicker.setScollerPickerListener(new ScrollerPicker.ScollerPickerListener() {
            @Override
            public void onValuePicked(String value) {
                String startValue = rangeStartPicker.getValue();
                if (value != null) {
                    int endValue = Integer.parseInt(value);
                    if (startValue == null || Integer.parseInt(startValue) > endValue) {
                        rangeStartPicker.setValue(String.valueOf(endValue));
                    }
                } else {
                    if (startValue != null) {
                        rangeStartPicker.setValue(null);
                    }
                }
            }
        });
        rangeFiltersContainer.findViewById(R.id.action_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String startKey;
                        String endKey;
                        switch (currentMenu) {
                        case R.id.filter_age:
                            startKey = "search_age_start";
                            endKey = "search_age_end";
                            break;
                        case R.id.filter_height:
                            startKey = "search_height_start";
                            endKey = "search_height_end";
                            break;
                        default:
                            return;
                        }

                        // The event is tracked before validation, so confirms that end up clearing
                        // the range are counted too.
                        StatService.trackCustomKVEvent(SearchFormActivity.this, "search_filter", MtaEvent.getUserInfo());

                        String start = rangeStartPicker.getValue();
                        String end = rangeEndPicker.getValue();
                        // A half-empty or inverted range is never stored: both keys are cleared.
                        // For example, start "40" and end "35" save null to both.
                        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)
                                || Integer.parseInt(start) > Integer.parseInt(end)) {
                            UserInfoSettings.setCurrentUserInfo(startKey, null);
                            UserInfoSettings.setCurrentUserInfo(endKey, null);
                        } else {
                            UserInfoSettings.setCurrentUserInfo(startKey, start);
                            UserInfoSettings.setCurrentUserInfo(endKey, end);
                        }

                        rangeFiltersContainer.setVisibility(View.GONE);
                        updateActionMenu();
                        filtersContainer.setVisibility(View.VISIBLE);
                        currentMenu = R.id.action_ok;
                    }
                });
    }

    private void createScrollerMenu() {
        scrollerPickerTitle = (TextView) normalFilterContainer.findViewById(R.id.menu_title);
        scrollerPicker = (ScrollerPicker) normalFilterContainer.findViewById(R.id.education_picker);
        normalFilterContainer.findViewById(R.id.action_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker value is stored directly, with no check for null or empty.
                        String key = null;
                        switch (currentMenu) {
                        case R.id.filter_education:
                            key = "search_education";
                            break;
                        case R.id.filter_zodiac:
                            key = "search_zodiac";
                            break;
                        case R.id.filter_income:
                            key = "search_income_month";
                            break;
                        default:
                            return;
                        }

                        StatService.trackCustomKVEvent(SearchFormActivity.this, "search_filter", MtaEvent.getUserInfo());

                        UserInfoSettings.setCurrentUserInfo(key, scrollerPicker.getValue());
                        normalFilterContainer.setVisibility(View.GONE);
                        updateActionMenu();
                        filtersContainer.setVisibility(View.VISIBLE);
                        currentMenu = R.id.action_ok;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back while a panel is open returns to the list, hiding all three panels, and refreshes
        // the labels; only from the list does back leave the screen. currentMenu keeps its last
        // value here.
        if (filtersContainer.getVisibility() != View.VISIBLE) {
            filtersContainer.setVisibility(View.VISIBLE);
            rangeFiltersContainer.setVisibility(View.GONE);
            normalFilterContainer.setVisibility(View.GONE);
            locationFilterContainer.setVisibility(View.GONE);
            updateActionMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Rebuilds every row label from stored values. Called after each confirm and on back, so the
     * list always reflects what was saved.
     */
    private void updateActionMenu() {
        String cityStr = UserInfoSettings.getCurrentUserInfo("search_city");
        String provinceStr = UserInfoSettings.getCurrentUserInfo("search_province");
        String locationStr = LocationPicker.getLocation(this, provinceStr, cityStr);
        locationView.setText(locationStr != null ? locationStr : null);

        String startAge = UserInfoSettings.getCurrentUserInfo("search_age_start");
        String endAge = UserInfoSettings.getCurrentUserInfo("search_age_end");
        if (startAge == null && endAge == null) {
            ageView.setText(null);
        } else {
            // A missing end shows as a space. For example, start "20" with no end gives "20- ".
            ageView.setText((startAge != null ? startAge : " ") + "-" + (endAge != null ? endAge : " "));
        }

        String startHeight = UserInfoSettings
                .getCurrentUserInfo("search_height_start");
        String endHeight = UserInfoSettings
                .getCurrentUserInfo("search_height_end");
        if (startHeight == null && endHeight == null) {
            heightView.setText(null);
        } else {
            heightView.setText((startHeight != null ? startHeight : " ") + "-"
                    + (endHeight != null ? endHeight : " "));
        }

        String educationCode = UserInfoSettings
                .getCurrentUserInfo("search_education");
        // Stored codes are turned into display text through ArrayResConstants.getTextByCode, using
        // the same value and label arrays the picker loaded.
        educationView.setText(TextUtils.isEmpty(educationCode) ? null : ArrayResConstants
                .getTextByCode(this, educationCode, R.array.education_entries_values,
                        R.array.education_search_entries));

        // The advanced labels are blanked for users who fail the check, even when values are
        // stored for them.
        if (isAdvancedSearch()) {
            String ncityStr = UserInfoSettings.getCurrentUserInfo("search_ncity");
            String nprovinceStr = UserInfoSettings.getCurrentUserInfo("search_nprovince");
            String nlocationStr = LocationPicker.getLocation(this, nprovinceStr, ncityStr);
            nlocationView.setText(nlocationStr != null ? nlocationStr : null);

            String zodiac = UserInfoSettings.getCurrentUserInfo("search_zodiac");
            zodiacView.setText(TextUtils.isEmpty(zodiac) ? null : ArrayResConstants.getTextByCode(
                    this, zodiac, R.array.constellation_entries_values,
                    R.array.constellation_entries));

            String income = UserInfoSettings
                    .getCurrentUserInfo("search_income_month");
            incomeView.setText(TextUtils.isEmpty(income) ? null : ArrayResConstants.getTextByCode(
                    this, income, R.array.salary_entries_values, R.array.salary_entries));
        } else {
            nlocationView.setText(null);
            zodiacView.setText(null);
            incomeView.setText(null);
        }
    }
}
