/*
 * Maps a setting name to the kind of editor it needs, using six fixed name lists filled once in
 * the static initializer. A lookup walks the lists in a set order and returns the type of the
 * first list that holds the name. Names found in no list, including null, fall back to OTHER. The
 * check names are the same strings that SystemSettings uses as its notification, ring and vibrate
 * keys, so the two classes must be kept in step.
 */
package com.brileno.sns.app.data;

import java.util.ArrayList;
import java.util.List;

public class Settings {
    private static final List<String> SINGLE_CHOOSE_SETTINGS = new ArrayList<String>();
    private static final List<String> MULTI_CHOOSE_SETTINGS = new ArrayList<String>();
    private static final List<String> CHECK_SETTINGS = new ArrayList<String>();
    private static final List<String> LOCATION_SETTINGS = new ArrayList<String>();
    private static final List<String> DATE_SETTINGS = new ArrayList<String>();
    private static final List<String> SIZE_SETTINGS = new ArrayList<String>();
    
    /**
     * OTHER is the fallback for names found in no list; each other value matches one of the lists.
     */
    public static enum Type {
        OTHER,
        SINGLECHOOSE,
        MULTICHOOSE,
        CHECK,
        LOCATION,
        DATE,
        SIZE
    }

    static {
        // These strings, misspelling included, must equal the SystemSettings keys exactly, because
        // lookups use String.equals.
        CHECK_SETTINGS.add("nitify_new_message");
        CHECK_SETTINGS.add("nitify_new_friend");
        CHECK_SETTINGS.add("ring");
        CHECK_SETTINGS.add("vibrate");

        SINGLE_CHOOSE_SETTINGS.add("education");
        SINGLE_CHOOSE_SETTINGS.add("income_month");
        SINGLE_CHOOSE_SETTINGS.add("sex");
        SINGLE_CHOOSE_SETTINGS.add("status");
        SINGLE_CHOOSE_SETTINGS.add("blood");
        SINGLE_CHOOSE_SETTINGS.add("children");
        SINGLE_CHOOSE_SETTINGS.add("consume");
        SINGLE_CHOOSE_SETTINGS.add("cook");
        SINGLE_CHOOSE_SETTINGS.add("drink");
        SINGLE_CHOOSE_SETTINGS.add("house_work");
        SINGLE_CHOOSE_SETTINGS.add("job");
        SINGLE_CHOOSE_SETTINGS.add("job_status");
        SINGLE_CHOOSE_SETTINGS.add("marrytime");
        SINGLE_CHOOSE_SETTINGS.add("pet");
        SINGLE_CHOOSE_SETTINGS.add("rest_habit");
        SINGLE_CHOOSE_SETTINGS.add("smoke");
        SINGLE_CHOOSE_SETTINGS.add("sports_habit");
        SINGLE_CHOOSE_SETTINGS.add("zodiac");

        MULTI_CHOOSE_SETTINGS.add("book");
        MULTI_CHOOSE_SETTINGS.add("entertainment");
        MULTI_CHOOSE_SETTINGS.add("food");
        MULTI_CHOOSE_SETTINGS.add("hobby");
        MULTI_CHOOSE_SETTINGS.add("movie");
        MULTI_CHOOSE_SETTINGS.add("music");
        MULTI_CHOOSE_SETTINGS.add("sports");
        MULTI_CHOOSE_SETTINGS.add("travel");

        LOCATION_SETTINGS.add("city");
        LOCATION_SETTINGS.add("ncity");
        LOCATION_SETTINGS.add("nprovince");
        LOCATION_SETTINGS.add("province");

        DATE_SETTINGS.add("birthday");

        SIZE_SETTINGS.add("height");

    }

    /**
     * The lists are checked in order: check, single choice, multi choice, location, date, size; a
     * name in two lists gets the earlier type. For example, "sex" returns SINGLECHOOSE, while an
     * unknown name such as "nickname" returns OTHER.
     */
    public static Type getSettingsType(String name) {
        if (CHECK_SETTINGS.contains(name)) {
            return Type.CHECK;
        }
        else if (SINGLE_CHOOSE_SETTINGS.contains(name)) {
            return Type.SINGLECHOOSE;
        }
        else if (MULTI_CHOOSE_SETTINGS.contains(name)) {
            return Type.MULTICHOOSE;
        }
        else if (LOCATION_SETTINGS.contains(name)) {
            return Type.LOCATION;
        }
        else if (DATE_SETTINGS.contains(name)) {
            return Type.DATE;
        }
        else if (SIZE_SETTINGS.contains(name)) {
            return Type.SIZE;
        }
        return Type.OTHER;
    }
}
