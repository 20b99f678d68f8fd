/*
 * Shows a progress icon from the progress_dialog layout in a dialog that back presses and outside
 * touches cannot cancel, so code that shows it must dismiss it.
 */
package com.brileno.sns.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class ProgressDialog extends Dialog implements DialogInterface.OnShowListener,
		DialogInterface.OnDismissListener {

	private ImageView rotatoView;
	private Animation mAnimation;

	/**
	 * The dialog is its own show and dismiss listener, so onShow and onDismiss run on every
	 * showing.
	 */
	public ProgressDialog(Context context) {
		super(context, R.style.dialog);
		mAnimation = AnimationUtils
				.loadAnimation(context, R.anim.rotate);
		mAnimation.setInterpolator(new LinearInterpolator());
		View view = LayoutInflater.from(context).inflate(
				R.layout.progress_dialog, null);
		rotatoView = (ImageView) view.findViewById(R.id.proress_icon);
		setContentView(view);
		setCancelable(false);
		setOnShowListener(this);
		setCanceledOnTouchOutside(false);
		setOnDismissListener(this);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		startAnimation();
	}

	private void startAnimation() {
		rotatoView.setVisibility(View.INVISIBLE);
		rotatoView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		stopAnimation();
	}

	private void stopAnimation() {
	}

	public void dismiss() {
		// An IllegalArgumentException thrown while dismissing is caught and ignored, so callers
		// never see it.
		try {
			super.dismiss();
		} catch (IllegalArgumentException e) {
		}
	}
}
