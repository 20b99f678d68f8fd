/*
 * Pans and pinch-zooms a bitmap by rewriting the view's image matrix as touches arrive, then pulls
 * the image back when its bounds fail the validated() check, and turns quick taps into single or
 * double clicks. The gesture fields (matrix, savedMatrix, start, mid, oldDist, mode) are shared
 * across the touch events of one gesture and are reset at its end. setImageBitmap must run first,
 * because it records the bitmap size that bounds and fitting depend on. The window size read once
 * in the constructor serves as the viewport.
 */
package com.brileno.sns.app.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MultiTouchImageView extends ImageView implements View.OnTouchListener {
	private static final int EVENT_DOUBLE_CLICK = 1;
	/**
	 * Window in milliseconds for a second tap to count as a double click; the pending click
	 * message is delayed by this amount.
	 */
	private static final long DOUBLE_CLICK_TIME = 500L;

	// touch events
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	/**
	 * matrix is the working transform; savedMatrix is the snapshot taken at gesture start, and
	 * each move rebuilds matrix from it so offsets do not accumulate.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// current mode
	int mode = NONE;

	// positions
	PointF start = new PointF();

	PointF mid = new PointF();

	/**
	 * Finger spacing when zoom began; the zoom scale is newDist / oldDist.
	 */
	float oldDist = 1f;

	/**
	 * Bitmap width and height, set by setImageBitmap; winSize holds the display size in pixels,
	 * not the view's size.
	 */
	private final float[] size = new float[2];
	private final float[] winSize = new float[2];

	public MultiTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
		// The context must be an Activity, or the cast below throws ClassCastException.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		winSize[0] = displayMetrics.widthPixels;
		winSize[1] = displayMetrics.heightPixels;
	}

	/**
	 * Builds the corners from translation (values[2], values[5]) and scale (values[0], values[4]),
	 * ignoring skew, in the order top-left, top-right, bottom-right, bottom-left. Example: scale
	 * 2, translate (10,20) and size 100x50 give (10,20), (210,20), (210,120), (10,120).
	 */
	private PointF[] getBounds() {

		PointF[] points = new PointF[4];
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		points[0] = new PointF();
		points[1] = new PointF();
		points[2] = new PointF();
		points[3] = new PointF();

		points[0].set(values[2], values[5]);
		points[1].set(values[2] + values[0] * size[0], values[5]);
		points[2].set(values[2] + values[0] * size[0], values[5] + values[4]
				* size[1]);
		points[3].set(values[2], values[5] + values[4] * size[1]);
		return points;
	}

	/**
	 * Uses only the top-left and bottom-right corners; it returns true only when none of the six
	 * edge combinations holds.
	 */
	private boolean validated() {

		PointF[] points = getBounds();
		return !(points[0].x > 0 && points[0].y > 0
				|| points[2].x < winSize[0] && points[2].y < winSize[1]
				|| points[0].y > 0 && points[2].y > winSize[1]
				|| points[0].x > 0 && points[2].x > winSize[0]
				|| points[0].x < 0 && points[2].x < winSize[0] || points[0].y < 0
				&& points[2].y < winSize[1]);

	}

	/**
	 * Resets the view's current image matrix in place, then fits the whole bitmap into the window,
	 * keeping its aspect ratio and centring it. Example: window 1080x1920 and bitmap 2160x1080
	 * give scale 0.5 about (1080,540), then a shift of (-540,420), placing the image at x 0..1080,
	 * y 690..1230.
	 */
	private void resizeToZero() {
		getImageMatrix().reset();
		matrix.set(getImageMatrix());
		float scale = Math.min(winSize[0] / size[0], winSize[1] / size[1]);
		matrix.postScale(scale, scale, size[0] / 2, size[1] / 2);
		matrix.postTranslate((winSize[0] - size[0]) / 2, (winSize[1] - size[1]) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (bm != null) {
			size[0] = bm.getWidth();
			size[1] = bm.getHeight();
			// Re-registers the listener, because a null bitmap clears it.
			setOnTouchListener(this);

			resizeToZero();

		} else {
			size[0] = 0;
			size[1] = 0;
			setOnTouchListener(null);
		}

	}
	/**
	 * This Handler has no handleMessage override, so the queued message serves only as a timer
	 * that onClick checks.
	 */
	private final Handler uiHandler = new Handler();

	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		boolean finish = false;

		// Masking drops the pointer index, so a second finger's down or up matches the POINTER
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts from the matrix currently shown.
			matrix.set(view.getImageMatrix());

			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			finish = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Zoom starts only when the fingers are more than 10 px apart, which keeps the divisor
			// used in the scale away from zero.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y); // create the transformation in the matrix

			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Example: oldDist 200 and newDist 300 give scale 1.5, applied to the saved
					// matrix about the finger midpoint.
					float scale = newDist / oldDist;
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y); // scale around the mid point
				}
			}
			break;
		}
		// Applied on every event, including down and up.
		view.setImageMatrix(matrix);
		if (finish) {
			// A tap is an ACTION_UP within 5 px of the down point on both axes; a POINTER_UP never
			// counts as a tap.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
					&& Math.abs(event.getX() - start.x) < 5
					&& Math.abs(event.getY() - start.y) < 5) {
				// click
				onClick(event.getX(), event.getY());
			} else if (!validated()) {
				// After a drag the image is shifted back; after a zoom it is refitted to the
				// window.
				if (mode == DRAG) {
					moveToZero();
				} else {
					resizeToZero();
				}
			}
			mode = NONE;
		}
		return true;
	}

	/**
	 * If the image exceeds the window by more than 5 px on either axis, it is shifted to close
	 * gaps at the edges; otherwise it is refitted. On each axis the right or bottom check runs
	 * last and overrides the left or top one. Example: window width 1080 and image x 100..2000
	 * give a shift of -100.
	 */
	private void moveToZero() {

		PointF[] points = getBounds();
		if (points[2].y - points[0].y > winSize[1] + 5
				|| points[2].x - points[0].x > winSize[0] + 5) {
			float[] path = new float[2];
			if (points[0].x > 0) {
				path[0] = -points[0].x;
			}
			if (points[0].y > 0) {
				path[1] = -points[0].y;
			}
			if (points[2].x < winSize[0]) {
				path[0] = winSize[0] - points[2].x;
			}
			if (points[2].y < winSize[1]) {
				path[1] = winSize[1] - points[2].y;
			}
			matrix.set(getImageMatrix());

			savedMatrix.set(matrix);
			matrix.set(savedMatrix);
			matrix.postTranslate(path[0], path[1]); // create the transformation
													// in the matrix

			setImageMatrix(matrix);
		}else{
			resizeToZero();
		}
	}

	/**
	 * Measures the displayed size against the window. At 3x or more the image is refitted;
	 * otherwise it zooms a further 3x about the tap. Example: a fitted image (ratio 1) zooms to 3,
	 * and the next double tap resets it.
	 */
	private void onDoubleClick(float x, float y) {
		PointF[] points = getBounds();
		float scale = Math.max((points[2].x - points[0].x) / winSize[0],
				(points[2].y - points[0].y) / winSize[1]);
		if (scale >= 3) {
			resizeToZero();
		} else {
			matrix.set(getImageMatrix());
			savedMatrix.set(matrix);
			matrix.set(savedMatrix);
			matrix.postScale(3f, 3f, x, y); // scale around the clicked point

			setImageMatrix(matrix);
		}
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so at least two pointers must be down.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}


	/**
	 * The first tap queues a delayed message. A second tap that finds it still queued removes it
	 * and zooms; a lone tap does nothing else.
	 */
	public void onClick(float x, float y) {
		if (uiHandler
				.hasMessages(EVENT_DOUBLE_CLICK)) {
			// 之前的单击消息仍在等待，视为双击
			uiHandler.removeMessages(EVENT_DOUBLE_CLICK);
			onDoubleClick(x, y);
		} else {
			// 单击
			Message message = uiHandler
					.obtainMessage(EVENT_DOUBLE_CLICK);
			uiHandler.sendMessageDelayed(message,
					DOUBLE_CLICK_TIME);
		}
	}
}
