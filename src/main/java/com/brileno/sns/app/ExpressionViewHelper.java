/*
 * Ties an expression picker panel, an EditText and a toggle button together. The button hides the
 * soft keyboard and shows or hides the panel, calling onExpressionViewShow when it appears.
 * Focusing or clicking the EditText calls onEditTextClicked, which must leave the panel hidden.
 * Picking an expression builds a tag that ExpressionUtil can later turn into an image and inserts
 * it at the cursor.
 */
package com.brileno.sns.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brileno.sns.app.editor.ExpressionView;

public class ExpressionViewHelper implements ExpressionView.OnExpressionSelectedListener,
		View.OnClickListener {
	private final View btnView;
	private final ExpressionView mExpressionView;
	private final EditText mEditText;
	private final Activity mActivity;

	public ExpressionViewHelper(ExpressionView expressionView,
			EditText textView, View btn, Activity activity) {
		this.mActivity = activity;
		this.mEditText = textView;
		this.mExpressionView = expressionView;
		mExpressionView.setOnExpressionSelectedListener(this);
		mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus){
					onEditTextClicked();
					// A subclass that overrides onEditTextClicked without calling this class's
					// version leaves the panel visible, and both listeners then throw
					// IllegalArgumentException.
					if (mExpressionView.getVisibility() == View.VISIBLE) {
						throw new IllegalArgumentException("please call super.onEditTextClicked() in onEditTextClicked function");
					}
				}
			}
		});
		mEditText
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						onEditTextClicked();
						if (mExpressionView.getVisibility() == View.VISIBLE) {
							throw new IllegalArgumentException("please call super.onEditTextClicked() in onEditTextClicked function");
						}
					}
				});
		this.btnView = btn;
		this.btnView.setOnClickListener(this);
	}

	/**
	 * Returns true only when the panel was visible and has just been hidden.
	 */
	public boolean closeExpressionView() {
		boolean changed = false;
		if (mExpressionView.getVisibility() == View.VISIBLE) {
			mExpressionView.setVisibility(View.GONE);
			changed = true;
		}
		return changed;
	}

	protected void onEditTextClicked() {
		mExpressionView.setVisibility(View.GONE);
	}

	protected void onExpressionViewShow() {

	}

	@Override
	public void onExpressionSelected(int page, int position) {
		// The index is (page + 1) * 1000 + position, so page 0, position 5 gives 1005, encoded as
		// "lkkp", which ExpressionUtil decodes back to drawable e1005.
		String expressionCode = ExpressionUtil.indexToExpression(String.valueOf((page + 1) * 1000 + position));

		int resourceId = 0;
		// Only pages 0 to 3 have a name array; any other page leaves resourceId 0, and nothing is
		// inserted.
		switch (page) {
		case 0:
			resourceId = R.array.expression1_array;
			break;
		case 1:
			resourceId = R.array.expression2_array;
			break;
		case 2:
			resourceId = R.array.expression3_array;
			break;
		case 3:
			resourceId = R.array.expression4_array;
			break;
		}
		if (resourceId > 0) {
			String expression = mActivity.getResources().getStringArray(
					resourceId)[position];
			String expressionTag = "[e" + expressionCode + ";"
					+ expression + "]";
			int postion = mEditText.getSelectionStart();
			String old = mEditText.getText().toString();
			// The whole text is rebuilt with the tag spliced in at the old cursor. The cursor then
			// moves to the end of the text, not to just after the tag.
			mEditText.setText(old.substring(0, postion) + expressionTag
					+ old.substring(postion));
			mEditText.setSelection(mEditText.length());
		}
	}

	@Override
	public void onClick(View arg0) {
		closeInputMethod();
		if (mExpressionView.getVisibility() == View.VISIBLE) {
			mExpressionView.setVisibility(View.GONE);
		} else {
			mExpressionView.setVisibility(View.VISIBLE);
			onExpressionViewShow();
		}
	}
	
	/** 
     * 强制关闭输入法 
     */  
    public void closeInputMethod() {  
            InputMethodManager imm = (InputMethodManager) mActivity  
                        .getSystemService(Context.INPUT_METHOD_SERVICE);  
            // The window's own token, as no view in the activity may hold focus.
            imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView()  
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
    }  
}
