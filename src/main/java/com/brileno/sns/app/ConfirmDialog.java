/*
 * A modal dialog showing a message with either one OK button or a yes/no pair, reporting the
 * choice to a ConfirmListener together with the caller's id so one listener can tell several
 * dialogs apart. A button click dismisses the dialog and reports true for OK or yes, false for no.
 * Cancelling, such as with the back key, calls onCancelled instead. Yes/no mode is the default;
 * setChooseable(false) switches to OK only.
 */
package com.brileno.sns.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ConfirmDialog extends Dialog implements
		View.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * Only onResultSet must be implemented; onCancelled does nothing unless overridden.
	 */
	public static abstract class ConfirmListener {

		public abstract void onResultSet(int id, boolean result);

		public void onCancelled(int id) {

		}
	}
	
	private int id;
	private ConfirmListener listener;
	private final View rootView;

	/**
	 * Resolves a string resource id to text and delegates to the String constructor.
	 */
	public ConfirmDialog(Context context, int id, int message,
			ConfirmListener listener) {
		this(context, id, context.getString(message), listener);
	}

	public ConfirmDialog(Context context, int id, String message,
			ConfirmListener listener) {

		super(context, R.style.dialog);

		this.id = id;
		this.listener = listener;

		rootView = LayoutInflater.from(context)
				.inflate(R.layout.confirm_dialog, null);

		((TextView) rootView.findViewById(R.id.message_view)).setText(message);

		rootView.findViewById(R.id.ok_btn).setOnClickListener(this);
		rootView.findViewById(R.id.no_btn).setOnClickListener(this);
		rootView.findViewById(R.id.yes_btn).setOnClickListener(this);

		setContentView(rootView);

		// Touching outside does not cancel, so onCancel is reached only through the back key or a
		// call to cancel.
		setCanceledOnTouchOutside(false);
		setOnCancelListener(this);
		setChooseable(true);
		
		setYesString(R.string.confirm_yes);
		setOkString(R.string.confirm_ok);
		setNoString(R.string.confirm_no);
	}

	public void setOkString(int okString) {
		((TextView) rootView.findViewById(R.id.ok_btn)).setText(okString);
	}

	public void setYesString(int yesString){
		((TextView) rootView.findViewById(R.id.yes_btn)).setText(yesString);
	}
	
	public void setNoString(int noString){
		((TextView) rootView.findViewById(R.id.no_btn)).setText(noString);
	}
	
	
	/**
	 * Exactly one button group is visible: true shows yes/no, false shows the single OK button.
	 */
	public void setChooseable(boolean chooseable) {
		
		if(!chooseable){
			rootView.findViewById(R.id.ok_container).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.yes_no_container).setVisibility(View.GONE);
		}else{
			rootView.findViewById(R.id.ok_container).setVisibility(View.GONE);
			rootView.findViewById(R.id.yes_no_container).setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onClick(View v) {

		// dismiss does not fire the cancel listener, so a button click reports only through
		// onResultSet, with true only for ok_btn or yes_btn.
		if (isShowing()) {
			dismiss();
		}

		if(listener != null)
			listener.onResultSet(id, v.getId()==R.id.ok_btn || v.getId()==R.id.yes_btn);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(listener != null)
			listener.onCancelled(id);
	}

	/**
	 * Swallows the IllegalArgumentException that dismissing can throw when the dialog's window is
	 * no longer attached.
	 */
	@Override
	public void dismiss() {
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
}
