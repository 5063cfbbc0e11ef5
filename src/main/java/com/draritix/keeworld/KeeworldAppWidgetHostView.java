package com.draritix.keeworld;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.draritix.keeworldlstar.R;
import com.draritix.opengl.OpenGLContext;

public class KeeworldAppWidgetHostView extends AppWidgetHostView {

	private OnUpdateListener updateListener;
	private WorldActivity world;
	
	public KeeworldAppWidgetHostView(WorldActivity context) {
		super(context);
		world = context;
		attach();
	}
	
	/**
	 * Attaches this View to the world as an invisible panel, see
	 * {@link WindowManager.LayoutParams#TYPE_APPLICATION_PANEL},
	 * {@link WindowManager.LayoutParams#FLAG_NOT_FOCUSABLE}, and
	 * {@link WindowManager.LayoutParams#FLAG_NOT_TOUCHABLE}.
	 */
	public void attach() {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.dimAmount = 0.0f;
		lp.format = PixelFormat.TRANSLUCENT;
		// An alpha of zero keeps the panel invisible; it is added only so the widget gets laid out
		// and drawn, and that drawing is captured in dispatchDraw.
		lp.alpha = 0.0f;
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
				 WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		// Failures while adding or removing the view are swallowed, so attach and detach are best
		// effort and may silently do nothing.
		try {
			world.getWindowManager().addView(this, lp);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Detaches this view from the world.
	 */
	public void detach() {
		try {
			world.getWindowManager().removeView(this);
		} catch (Exception ex) {
		}
	}	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		AppWidgetProviderInfo info = getAppWidgetInfo();
		// In case it's not ready for some reason, don't do anything
		if (info==null) {
			// Without provider info the view is detached and measured empty.
			detach();
			setMeasuredDimension(0, 0);
		} else {
			// Compute actual pixel sizes from the provided density
			float density = OpenGLContext.density;
			// minWidth is scaled by density. For example, 146 at density 1.5 gives 219 px.
			float providedWidth = info.minWidth * density;
			float providedHeight= info.minHeight * density;

			// Configure new measurespecs based on provided sizes
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int)providedWidth, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec((int)providedHeight,MeasureSpec.UNSPECIFIED)
			);
			
			// Get subsequent measured widths and heights including padding, border, etc..
			int measuredWidth = getMeasuredWidth();
			int measuredHeight = getMeasuredHeight();
			
			// Widths and heights should be -1 by default
			int width = -1, height = -1;
			// If the provided width was greater than the measured width, we want to assign it
			if (measuredWidth < (int)providedWidth) {
				width = (int)providedWidth;
			}
			if (measuredHeight < (int)providedHeight) {
				height = (int)providedHeight;
			}
			
			// If the assigned width exists, make sure it's not smaller than 80dp and set it
			if (width > -1 && width < (int)(80f * density)) {// 80dp
				width = (int)(80f * density); // 80dp
			} else if (width == -1 && measuredWidth < (int)(80f * density)) { // 80dp
				width = (int)(80f * density); // 80dp
			}
			
			// Also for height
			if (height > -1 && height < (int)(80f * density)) { // 80dp
				height = (int)(80f * density);
			} else if (height == -1 && measuredHeight < (int)(80f * density)) { // 80dp
				height = (int)(80f * density);
			}
			
			// Limit the size to the screen
			if (width > -1 && width > OpenGLContext.width || measuredWidth > OpenGLContext.width) {
				width = OpenGLContext.width;
			}
			if (height > -1 && height > OpenGLContext.height || measuredHeight > OpenGLContext.height) {
				height = OpenGLContext.height;
			}
			
			// If we've got either width or height to change, measure ourselves again
			if (width > -1 || height > -1) {
				super.onMeasure(
					(width > -1) ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) : measuredWidth,
					(height > -1) ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : measuredHeight
				);
			}			
		}
	}

	@Override
	public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
		super.updateViewLayout(view, params);
	}

	@Override
	public void updateAppWidget(RemoteViews remoteViews) {
		super.updateAppWidget(remoteViews);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// A fresh ARGB bitmap is made on every draw, and the children are drawn into it instead of
		// onto the given canvas, so nothing appears on screen directly.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		c.setDensity(OpenGLContext.densityDpi);
		super.dispatchDraw(c);
		if (updateListener != null) {
			updateListener.onUpdateAppWidget(this, bitmap);
		}
	}
	
	public void setUpdateListener(OnUpdateListener updateListener) {
		this.updateListener = updateListener;
	}
	
	public OnUpdateListener getUpdateListener() {
		return updateListener;
	}
	
	public interface OnUpdateListener {
		public void onUpdateAppWidget(KeeworldAppWidgetHostView widget, Bitmap bitmap);
	}
	
	@Override
	protected View getErrorView() {
		return world.getLayoutInflater().inflate(R.layout.appwidget_error, null);
	}
}
