/*
 * Stand-in for the OpenIntents colour widgets (org.openintents.widget), which no registry serves:
 * a small working replacement written from ColourPickerDialog's calls. It draws a hue ring around
 * a disc of the current colour; a touch on the ring sets the colour from its angle.
 */
package org.openintents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring around a disc showing the current colour. The hue follows the angle from the centre,
 * clockwise from the right: 0 (red) at the right, 90 at the bottom, 180 (cyan) at the left and
 * 270 at the top, at full saturation and value.
 */
public class ColorCircle extends View {
	/** The ring's width as a part of the circle's radius. */
	private static final float RING_PART = 0.25f;

	private int mColor = Color.BLACK;
	private OnColorChangedListener mListener;
	private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRingPaint.setStyle(Paint.Style.STROKE);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Chooses the current colour: calls onColorPicked with it.
	 */
	public void pickCurrentColor() {
		if(mListener != null) {
			mListener.onColorPicked(this, mColor);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		float ring = radius * RING_PART;

		int[] hues = new int[7];
		for(int i=0;i<hues.length;i++) {
			hues[i] = Color.HSVToColor(new float[]{i * 60, 1, 1});
		}
		mRingPaint.setShader(new SweepGradient(cx, cy, hues, null));
		mRingPaint.setStrokeWidth(ring);
		canvas.drawCircle(cx, cy, radius - ring / 2, mRingPaint);

		mDiscPaint.setColor(mColor);
		canvas.drawCircle(cx, cy, radius - ring * 1.5f, mDiscPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);

		// Only the ring sets a colour; the disc and the corners do nothing.
		if(distance >= radius * (1 - RING_PART) && distance <= radius) {
			float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			if(angle < 0) angle += 360;
			mColor = Color.HSVToColor(new float[]{angle, 1, 1});
			invalidate();
			if(mListener != null) {
				mListener.onColorChanged(this, mColor);
			}
		}
		return true;
	}
}
