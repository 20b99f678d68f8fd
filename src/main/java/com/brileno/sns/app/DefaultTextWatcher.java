/*
 * Limits an EditText to a weighted length, where each char index whose code point is 0–255 counts
 * 1 and any other counts 2. onTextChanged records where the latest edit starts and how many chars
 * it inserted. afterTextChanged always keeps the text after the insertion, weighs the text up to
 * the insertion end, and deletes from the first char that passes the limit, then shows a toast.
 * Attach it through watch.
 */
package com.brileno.sns.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.brileno.sns.app.utils.Utils;

public class DefaultTextWatcher implements TextWatcher {

	private final int mLength;
	private int mChangeStartPos;
	private int mChangeCount;
	private final EditText mEditText;

	private DefaultTextWatcher(EditText editView, int length) {
		this.mLength = length;
		this.mEditText = editView;
	}

	public static void watch(EditText editView, int length) {
		editView.addTextChangedListener(new DefaultTextWatcher(editView,
				length));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mChangeStartPos = start;
		mChangeCount = count;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		int len = 0;

		// Example: limit 10 and a tail of "ab" (weight 2) leave 8 for the head; five weight-2
		// chars inserted at 0 reach 10 at index 4, so chars 4 up to the tail are deleted.
		int insertEnd = mChangeStartPos + mChangeCount - 1;
		String keepStr = text.substring(insertEnd + 1);
		int keepStrCharLen = 0;
		for (int n = 0; n < keepStr.length(); n++) {
			keepStrCharLen += getCharacterLength(keepStr, n);
		}

		String headStr = text.substring(0, insertEnd + 1);
		for (int i = 0; i < headStr.length(); i++) {
			Character.codePointAt(text, i);
			len += getCharacterLength(text, i);
			if (len > mLength - keepStrCharLen) {
				s.delete(i, s.length() - keepStr.length());
				mEditText.setTextKeepState(s);
				showMaxLength();
				break;
			}
		}
	}

	private void showMaxLength() {
		Utils.toast(mEditText.getContext(),
				mEditText.getContext().getString(R.string.toast_max_length, mLength),
				Toast.LENGTH_SHORT);
	}

	private int getCharacterLength(String seq, int index) {
		int cp = Character.codePointAt(seq, index);
		if (cp >= 0 && cp <= 255) {
			return 1;
		}
		return 2;

	}
}
