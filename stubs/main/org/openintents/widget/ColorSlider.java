/*
 * Stand-in for the OpenIntents colour widgets (org.openintents.widget), which no registry serves:
 * a small working replacement written from ColourPickerDialog's calls. It draws a left-to-right
 * gradient between two colours; a touch picks the colour at that point.
 */
package org.openintents.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal gradient from one colour at the left edge to another at the right edge. A touch at
 * a fraction of the width calls onColorChanged with the colour there, each channel (alpha, red,
 * green, blue) interpolated linearly.
 */
public class ColorSlider extends View {
	private int mFrom = Color.WHITE;
	private int mTo = Color.BLACK;
	private OnColorChangedListener mListener;
	private Paint mPaint = new Paint();

	public ColorSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the colours at the left and right edges.
	 */
	public void setColors(int from, int to) {
		mFrom = from;
		mTo = to;
		invalidate();
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, mFrom, mTo, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A finger past either edge keeps that edge's colour.
		float fraction = Math.max(0, Math.min(1, event.getX() / getWidth()));
		int color = Color.argb(
				mix(Color.alpha(mFrom), Color.alpha(mTo), fraction),
				mix(Color.red(mFrom), Color.red(mTo), fraction),
				mix(Color.green(mFrom), Color.green(mTo), fraction),
				mix(Color.blue(mFrom), Color.blue(mTo), fraction));
		if(mListener != null) {
			mListener.onColorChanged(this, color);
		}
		return true;
	}

	private static int mix(int from, int to, float fraction) {
		return Math.round(from + (to - from) * fraction);
	}
}
