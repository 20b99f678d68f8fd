/*
 * Maps setting names and area ids to Android string-array resource ids, and looks up the display
 * text for a stored code. getResForInfoSetting returns a pair of array ids for a named profile
 * field. For one area id, cityNameResource returns its city-name array and cityIdResource its
 * city-value array; both switches have the same case labels, so one id gives a names array and a
 * values array for the same area. getTextByCode searches one array for a code and reads the text
 * at the same index of a second array. It returns null for non-positive ids and unknown codes
 * instead of throwing. All members are static and keep no state.
 */
package com.brileno.sns.app;

import android.content.Context;

public class ArrayResConstants {

	/**
	 * Returns {entries array, values array} for a profile field name. The comparison is written as
	 * "education".equals(name), so a null name matches nothing instead of throwing. For example
	 * "sex" gives {R.array.sex_entries, R.array.sex_entries_values}, with the entries id at index
	 * 0 and the values id at index 1.
	 */
	public static int[] getResForInfoSetting(String name) {
		// Stays null when no branch matches, which is the result for any unrecognised name,
		// including null, so callers must null-check before indexing into it.
		int[] res = null;

		if ("education".equals(name)) {
			res = new int[] { R.array.education_entries, R.array.education_entries_values };
		} else if ("income_month".equals(name)) {
			res = new int[] { R.array.salary_entries, R.array.salary_entries_values };
		} else if ("sex".equals(name)) {
			res = new int[] { R.array.sex_entries, R.array.sex_entries_values };
		} else if ("blood".equals(name)) {
			res = new int[] { R.array.blood_entries, R.array.blood_entries_values };
		} else if ("children".equals(name)) {
			res = new int[] { R.array.have_children_entries, R.array.have_children_entries_values };
		} else if ("consume".equals(name)) {
			res = new int[] { R.array.max_consumption_entries, R.array.max_consumption_entries_values };
		} else if ("cook".equals(name)) {
			res = new int[] { R.array.cooking_entries, R.array.cooking_entries_values };
		} else if ("drink".equals(name)) {
			res = new int[] { R.array.drink_entries, R.array.drink_entries_values };
		} else if ("house_work".equals(name)) {
			res = new int[] { R.array.housework_entries, R.array.housework_entries_values };
		} else if ("job".equals(name)) {
			res = new int[] { R.array.profession_entries, R.array.profession_entries_values };
		} else if ("job_status".equals(name)) {
			res = new int[] { R.array.workload_entries, R.array.workload_entries_values };
		} else if ("marrytime".equals(name)) {
			res = new int[] { R.array.when_to_marry_entries, R.array.when_to_marry_entries_values };
		} else if ("pet".equals(name)) {
			res = new int[] { R.array.house_pet_entries, R.array.house_pet_entries_values };
		} else if ("rest_habit".equals(name)) {
			res = new int[] { R.array.rest_habits_entries, R.array.rest_habits_entries_values };
		} else if ("smoke".equals(name)) {
			res = new int[] { R.array.smoke_entries, R.array.smoke_entries_values };
		} else if ("sports_habit".equals(name)) {
			res = new int[] { R.array.exercise_habits_entries, R.array.exercise_habits_entries_values };
		} else if ("zodiac".equals(name)) {
			res = new int[] { R.array.constellation_entries, R.array.constellation_entries_values };
		} else if ("book".equals(name)) {
			res = new int[] { R.array.book_entries, R.array.book_entries };
		} else if ("entertainment".equals(name)) {
			res = new int[] { R.array.recreation_entries, R.array.recreation_entries };
		} else if ("food".equals(name)) {
			res = new int[] { R.array.food_entries, R.array.food_entries };
		} else if ("hobby".equals(name)) {
			res = new int[] { R.array.hobby_entries, R.array.hobby_entries };
		} else if ("movie".equals(name)) {
			res = new int[] { R.array.movie_entries, R.array.movie_entries };
		} else if ("music".equals(name)) {
			res = new int[] { R.array.music_entries, R.array.music_entries };
		} else if ("sports".equals(name)) {
			res = new int[] { R.array.sport_entries, R.array.sport_entries };
		} else if ("travel".equals(name)) {
			res = new int[] { R.array.travel_entries, R.array.travel_entries };
		}
		return res;
	}

	/**
	 * Area id constants used as the switch labels below. They must stay distinct compile-time
	 * constants for the switches to compile. They are grouped by leading digit, e.g. 11 to 15,
	 * then 21 to 23.
	 */
	public static final int AREA_ID_BEIJING = 11;
	public static final int AREA_ID_TIANJING = 12;
	public static final int AREA_ID_HEIBEI = 13;
	public static final int AREA_ID_SHANXI = 14;
	public static final int AREA_ID_NEIMENGGU = 15;

	public static final int AREA_ID_LIAONING = 21;
	public static final int AREA_ID_JILIN = 22;
	public static final int AREA_ID_HEILONGJIANG = 23;

	public static final int AREA_ID_SHANGHAI = 31;
	public static final int AREA_ID_JIANGSU = 32;
	public static final int AREA_ID_ZHEJIANG = 33;
	public static final int AREA_ID_ANHUI = 34;
	public static final int AREA_ID_FUJIAN = 35;
	public static final int AREA_ID_JIANGXI = 36;
	public static final int AREA_ID_SHANDONG = 37;

	public static final int AREA_ID_HENAN = 41;
	public static final int AREA_ID_HUBEI = 42;
	public static final int AREA_ID_HUNAN = 43;
	public static final int AREA_ID_GUANGDONG = 44;
	public static final int AREA_ID_GUANGXI = 45;
	public static final int AREA_ID_HAINAN = 46;

	public static final int AREA_ID_CHONGQING = 50;
	public static final int AREA_ID_SICHUAN = 51;
	public static final int AREA_ID_GUIZHOU = 52;
	public static final int AREA_ID_YUNAN = 53;
	public static final int AREA_ID_XIZANG = 54;

	public static final int AREA_ID_SHAANXI = 61;
	public static final int AREA_ID_GANSU = 62;
	public static final int AREA_ID_QINGHAI = 63;
	public static final int AREA_ID_NINGXIA = 64;
	public static final int AREA_ID_XINJIANG = 65;

	public static final int AREA_ID_TAIWANG = 71;

	public static final int AREA_ID_HONGKONG = 81;
	public static final int AREA_ID_MACAO = 82;

	/**
	 * AREA_ID_FOREIGN (400) and AREA_ID_OTHER (100) lie outside the two-digit range of the other
	 * ids, and each has its own city arrays in both switches.
	 */
	public static final int AREA_ID_FOREIGN = 400;
	public static final int AREA_ID_OTHER = 100;

	/**
	 * Returns the city-name string-array id for an area id, e.g. 44 (AREA_ID_GUANGDONG) gives
	 * R.array.city_guangdong_entries. The matching values array comes from cityIdResource for the
	 * same id.
	 */
	public static int cityNameResource(int areaId) {
		// -1 is returned for any area id without a case. getTextByCode rejects it through its
		// arrId > 0 check, but passing it straight to getStringArray would throw
		// Resources.NotFoundException.
		int arr = -1;
		switch (areaId) {
			case AREA_ID_BEIJING:
				arr = R.array.city_beijing_entries;
				break;
			case AREA_ID_TIANJING:
				arr = R.array.city_tianjing_entries;
				break;
			case AREA_ID_HEIBEI:
				arr = R.array.city_hebei_entries;
				break;
			case AREA_ID_SHANXI:
				arr = R.array.city_shanxi_entries;
				break;
			case AREA_ID_NEIMENGGU:
				arr = R.array.city_neimenggu_entries;
				break;
			case AREA_ID_LIAONING:
				arr = R.array.city_liaoning_entries;
				break;
			case AREA_ID_JILIN:
				arr = R.array.city_jilin_entries;
				break;
			case AREA_ID_HEILONGJIANG:
				arr = R.array.city_heilongjiang_entries;
				break;
			case AREA_ID_SHANGHAI:
				arr = R.array.city_shanghai_entries;
				break;
			case AREA_ID_JIANGSU:
				arr = R.array.city_jiangsu_entries;
				break;
			case AREA_ID_ZHEJIANG:
				arr = R.array.city_zhejiang_entries;
				break;
			case AREA_ID_ANHUI:
				arr = R.array.city_anhui_entries;
				break;
			case AREA_ID_FUJIAN:
				arr = R.array.city_fujian_entries;
				break;
			case AREA_ID_JIANGXI:
				arr = R.array.city_jiangxi_entries;
				break;
			case AREA_ID_SHANDONG:
				arr = R.array.city_shandong_entries;
				break;
			case AREA_ID_HENAN:
				arr = R.array.city_henan_entries;
				break;
			case AREA_ID_HUBEI:
				arr = R.array.city_hubei_entries;
				break;
			case AREA_ID_HUNAN:
				arr = R.array.city_hunan_entries;
				break;
			case AREA_ID_GUANGDONG:
				arr = R.array.city_guangdong_entries;
				break;
			case AREA_ID_GUANGXI:
				arr = R.array.city_guangxi_entries;
				break;
			case AREA_ID_HAINAN:
				arr = R.array.city_hainan_entries;
				break;
			case AREA_ID_CHONGQING:
				arr = R.array.city_chongqing_entries;
				break;
			case AREA_ID_SICHUAN:
				arr = R.array.city_sichuan_entries;
				break;
			case AREA_ID_GUIZHOU:
				arr = R.array.city_guizhou_entries;
				break;
			case AREA_ID_YUNAN:
				arr = R.array.city_yunnan_entries;
				break;
			case AREA_ID_XIZANG:
				arr = R.array.city_xizang_entries;
				break;
			case AREA_ID_SHAANXI:
				arr = R.array.city_shaanxi_entries;
				break;
			case AREA_ID_GANSU:
				arr = R.array.city_gansu_entries;
				break;
			case AREA_ID_QINGHAI:
				arr = R.array.city_qinghai_entries;
				break;
			case AREA_ID_NINGXIA:
				arr = R.array.city_ningxia_entries;
				break;
			case AREA_ID_XINJIANG:
				arr = R.array.city_xinjiang_entries;
				break;
			case AREA_ID_TAIWANG:
				arr = R.array.city_taiwan_entries;
				break;
			case AREA_ID_HONGKONG:
				arr = R.array.city_hongkong_entries;
				break;
			case AREA_ID_MACAO:
				arr = R.array.city_macao_entries;
				break;
			case AREA_ID_FOREIGN:
				arr = R.array.city_foreign_entries;
				break;
			case AREA_ID_OTHER:
				arr = R.array.city_other_entries;
				break;
		}

		return arr;
	}

	/**
	 * Same case labels as cityNameResource but returns the values array, e.g. 11 gives
	 * R.array.city_beijing_entries_values. A new area needs a case in both switches; otherwise one
	 * method returns an array while the other returns -1.
	 */
	public static int cityIdResource(int areaId) {
		int arr = -1;
		switch (areaId) {
			case AREA_ID_BEIJING:
				arr = R.array.city_beijing_entries_values;
				break;
			case AREA_ID_TIANJING:
				arr = R.array.city_tianjing_entries_values;
				break;
			case AREA_ID_HEIBEI:
				arr = R.array.city_hebei_entries_values;
				break;
			case AREA_ID_SHANXI:
				arr = R.array.city_shanxi_entries_values;
				break;
			case AREA_ID_NEIMENGGU:
				arr = R.array.city_neimenggu_entries_values;
				break;
			case AREA_ID_LIAONING:
				arr = R.array.city_liaoning_entries_values;
				break;
			case AREA_ID_JILIN:
				arr = R.array.city_jilin_entries_values;
				break;
			case AREA_ID_HEILONGJIANG:
				arr = R.array.city_heilongjiang_entries_values;
				break;
			case AREA_ID_SHANGHAI:
				arr = R.array.city_shanghai_entries_values;
				break;
			case AREA_ID_JIANGSU:
				arr = R.array.city_jiangsu_entries_values;
				break;
			case AREA_ID_ZHEJIANG:
				arr = R.array.city_zhejiang_entries_values;
				break;
			case AREA_ID_ANHUI:
				arr = R.array.city_anhui_entries_values;
				break;
			case AREA_ID_FUJIAN:
				arr = R.array.city_fujian_entries_values;
				break;
			case AREA_ID_JIANGXI:
				arr = R.array.city_jiangxi_entries_values;
				break;
			case AREA_ID_SHANDONG:
				arr = R.array.city_shandong_entries_values;
				break;
			case AREA_ID_HENAN:
				arr = R.array.city_henan_entries_values;
				break;
			case AREA_ID_HUBEI:
				arr = R.array.city_hubei_entries_values;
				break;
			case AREA_ID_HUNAN:
				arr = R.array.city_hunan_entries_values;
				break;
			case AREA_ID_GUANGDONG:
				arr = R.array.city_guangdong_entries_values;
				break;
			case AREA_ID_GUANGXI:
				arr = R.array.city_guangxi_entries_values;
				break;
			case AREA_ID_HAINAN:
				arr = R.array.city_hainan_entries_values;
				break;
			case AREA_ID_CHONGQING:
				arr = R.array.city_chongqing_entries_values;
				break;
			case AREA_ID_SICHUAN:
				arr = R.array.city_sichuan_entries_values;
				break;
			case AREA_ID_GUIZHOU:
				arr = R.array.city_guizhou_entries_values;
				break;
			case AREA_ID_YUNAN:
				arr = R.array.city_yunnan_entries_values;
				break;
			case AREA_ID_XIZANG:
				arr = R.array.city_xizang_entries_values;
				break;
			case AREA_ID_SHAANXI:
				arr = R.array.city_shaanxi_entries_values;
				break;
			case AREA_ID_GANSU:
				arr = R.array.city_gansu_entries_values;
				break;
			case AREA_ID_QINGHAI:
				arr = R.array.city_qinghai_entries_values;
				break;
			case AREA_ID_NINGXIA:
				arr = R.array.city_ningxia_entries_values;
				break;
			case AREA_ID_XINJIANG:
				arr = R.array.city_xinjiang_entries_values;
				break;
			case AREA_ID_TAIWANG:
				arr = R.array.city_taiwan_entries_values;
				break;
			case AREA_ID_HONGKONG:
				arr = R.array.city_hongkong_entries_values;
				break;
			case AREA_ID_MACAO:
				arr = R.array.city_macao_entries_values;
				break;
			case AREA_ID_FOREIGN:
				arr = R.array.city_foreign_entries_values;
				break;
			case AREA_ID_OTHER:
				arr = R.array.city_other_entries_values;
				break;
		}

		return arr;
	}

	/**
	 * Finds code in array arrId and returns the string at the same index of array textId, so the
	 * two arrays must be parallel. With arrId holding {"1","2","3"} and code "2", index becomes 1
	 * and the result is element 1 of textId. Returns null when either id is not positive, or when
	 * code is absent or null (equals(null) is false). Throws ArrayIndexOutOfBoundsException if
	 * textId has fewer elements than the matched index needs.
	 */
	public static String getTextByCode(Context c, String code, int arrId, int textId) {
		String text = null;
		if (arrId > 0 && textId > 0) {
			String[] arr = c.getResources().getStringArray(arrId);
			int index = -1;
			for (int i = 0; i < arr.length; ++i) {
				// The break keeps the first match, so a duplicate of the same code later in the
				// array is never used.
				if (arr[i].equals(code)) {
					index = i;
					break;
				}
			}
			if (index >= 0) {
				text = c.getResources().getStringArray(textId)[index];
			}
		}
		return text;
	}
}
