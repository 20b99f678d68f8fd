/*
 * Turns expression tags of the form "[e", four letters k–t, ";", a name of letters or CJK
 * ideographs, "]" into image spans. The four letters encode a four-digit index, one letter per
 * digit, and the index names a drawable field "e" + index, found by reflection.
 * getExpressionString copies the text and spans one tag per recursive dealExpression call;
 * indexToExpression builds the letter code for new tags.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {

	private final static Pattern EXPRESSION_TAG_PATTERN = Pattern
			.compile("\\[e[klmnopqrst]{4}\\;[a-zA-Z\u4e00-\u9fa5]+\\]",
					Pattern.CASE_INSENSITIVE);
	private final static Pattern EXPRESSION_PATTERN = Pattern.compile(
			"[klmnopqrst]{4}", Pattern.CASE_INSENSITIVE);

	/**
	 * Shifts each letter, lower-cased, down by 59, so 'k'..'t' map to '0'..'9'. For example,
	 * "lkkp" becomes 1005.
	 */
	private static int expressionToIndex(String expression) {
		StringBuffer result = new StringBuffer();
		for (char c : expression.toLowerCase().toCharArray()) {
			result.append((char) (c - 59));
		}
		// parseInt drops leading zeros, so "kkkp" gives 5 and the lookup uses field e5.
		return Integer.parseInt(result.toString());
	}

	/**
	 * Inverse of expressionToIndex: adds 59 to each digit character, so "1005" becomes "lkkp".
	 */
	public static String indexToExpression(String index) {
		StringBuffer result = new StringBuffer();
		for (char c : index.toCharArray()) {
			result.append((char) (c + 59));
		}
		return result.toString();
	}

	private static int getExpressionIconId(String expressionTag)
			throws Exception {
		Matcher matcher = EXPRESSION_PATTERN.matcher(expressionTag);
		if (matcher.find()) {
			String expression = matcher.group();
			if (expression != null) {
				// A name with no matching field throws NoSuchFieldException, which ends the whole
				// pass in getExpressionString.
				return Integer.parseInt(R.drawable.class.getDeclaredField(
						"e" + expressionToIndex(expression)).get(null)
						.toString());
			}
		}

		return 0;
	}

	private static void dealExpression(Context context,
			SpannableString spannableString, int start) throws Exception {
		Matcher matcher = EXPRESSION_TAG_PATTERN.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			// Each recursive call rescans from the beginning with a fresh matcher, so tags before
			// start, already spanned, are skipped.
			if (matcher.start() < start) {
				continue;
			}

			int resId = getExpressionIconId(key);

			if (resId == 0) {
				continue;
			}

			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					resId);
			ImageSpan imageSpan = new ImageSpan(context, bitmap,
					ImageSpan.ALIGN_BOTTOM);
			int end = matcher.start() + key.length();
			spannableString.setSpan(imageSpan, matcher.start(), end,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			if (end < spannableString.length()) {
				// 如果整个字符串还未验证完，则继续。。。
				dealExpression(context, spannableString, end);
			}
			// Stops after the first spanned tag, because the recursive call has already handled
			// everything after it.
			break;
		}
	}

	public static SpannableString getExpressionString(Context context,
			Spanned str) {
		SpannableString spannableString = new SpannableString(str);
		// Any exception leaves the spans set so far and returns the partly converted string.
		try {
			dealExpression(context, spannableString, 0);
		} catch (Exception e) {
		}
		return spannableString;
	}
}
