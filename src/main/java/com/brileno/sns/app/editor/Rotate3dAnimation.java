package com.brileno.sns.app.editor;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its vertical axis through the given centre, from one angle to another, moved
 * back along Z by depthZ; reverse moves it out while turning instead of back in.
 */
public class Rotate3dAnimation extends Animation {
	/**
	 * Told of the angle applied at each step of the animation.
	 */
	public interface DegreeListener {
		void onDegreeApply(float degree);
	}

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private Camera mCamera;
	private DegreeListener mDegreeListener;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
			boolean reverse) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
	}

	public void setDegreeListener(DegreeListener listener) {
		mDegreeListener = listener;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Made here, so applyTransformation relies on initialize having run first.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolatedTime. From 0 to 90, halfway gives 45.
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		if (mDegreeListener != null) {
			mDegreeListener.onDegreeApply(degrees);
		}
		Matrix matrix = t.getMatrix();
		// save and restore keep each frame's moves from piling onto the next.
		mCamera.save();
		// reverse: Z grows from 0 to depthZ, moving away. Otherwise it falls from depthZ to 0,
		// coming closer.
		if (mReverse) {
			mCamera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
		} else {
			mCamera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
		}
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Turns about the given centre: the centre is moved to the origin before the camera's
		// matrix and moved back after it.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
