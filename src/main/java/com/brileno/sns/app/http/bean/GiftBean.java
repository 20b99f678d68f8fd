/*
 * Reads a gift's fields from its JSON object through JSONBean's getters. The string getters return
 * the key's value as is, while price and value read as 0 when their getter gives null.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

/**
 * 礼物
 *
 */
public class GiftBean extends JSONBean {
	private static final String KEY_ID = "giftid";
	private static final String KEY_NAME = "name";
	private static final String KEY_URL = "url";
	private static final String KEY_IMAGE = "image";
	private static final String KEY_PRICE = "price";
	private static final String KEY_VALUE = "value";

	public GiftBean(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getString(KEY_ID);
	}

	public String getName() {
		return getString(KEY_NAME);
	}

	/**
	 * The thumbnail shown in lists.
	 */
	public String getUrl() {
		return getString(KEY_URL);
	}

	/**
	 * The large picture shown in the gift's dialog.
	 */
	public String getImage() {
		return getString(KEY_IMAGE);
	}

	public float getPrice() {
		// A null price gives 0.0; otherwise the double is narrowed to float, so 9.99 becomes about
		// 9.99f.
		Double price = getDouble(KEY_PRICE);
		return (float) (price == null ? 0.0 : price);
	}

	/**
	 * The charm the receiver gains.
	 */
	public int getValue() {
		// The null check comes first because unboxing a null Integer would throw
		// NullPointerException.
		Integer value = getInt(KEY_VALUE);
		return value == null ? 0 : value;
	}
}
