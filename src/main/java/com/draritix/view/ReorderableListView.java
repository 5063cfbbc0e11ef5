package com.draritix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.draritix.keeworldlstar.R;

/**
 * A ListView whose rows can be reordered by dragging them by their drag_icon. While a drag is
 * under way a see-through image of the row follows the finger; on release the DropListener is
 * told the adapter positions the row was taken from and dropped at, and moving the data is left
 * to it. Touches that do not start on a drag_icon are handled as in any ListView, so item clicks
 * still work.
 */
public class ReorderableListView extends ListView {
	private DropListener mDropListener;

	/** The image of the dragged row, or null when no drag is under way. */
	private Bitmap mDragBitmap;
	private Paint mDragPaint = new Paint();
	private int mDragFrom;
	private int mDragLeft;
	private int mDragTop;
	/** Where in the dragged row the finger went down, so the image keeps its place under it. */
	private int mDragOffsetY;

	/**
	 * Told when a dragged row is released.
	 */
	public interface DropListener {
		/**
		 * @param from	The adapter position the row was dragged from.
		 * @param to	The adapter position it was dropped at.
		 */
		void drop(int from, int to);
	}

	public ReorderableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 160 of 255, so the dragged image is about 63% opaque.
		mDragPaint.setAlpha(160);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking the gesture here keeps it from the rows and from the normal click handling.
		if(ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag under way, touches behave as in a plain ListView.
		if(mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX(), y = (int) ev.getY();
		switch(ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Only the top follows the finger. The image keeps the row's left edge.
			mDragTop = y - mDragOffsetY;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int to = pointToPosition(x, y);
			if(to == INVALID_POSITION) {
				// Above, below or between the rows: the first row whose bottom is below the
				// finger, else the last row.
				int i = 0;
				while(i < getChildCount() - 1 && getChildAt(i).getBottom() <= y) i++;
				// Turns the child index into an adapter position.
				to = getFirstVisiblePosition() + i;
			}
			// Read before stopDrag, so the drop gets the position the drag started from.
			int from = mDragFrom;
			stopDrag();
			if(mDropListener != null) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// All events of a drag are consumed, including ones this switch ignores.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the rows, so the dragged image lies on top of them.
		super.dispatchDraw(canvas);
		if(mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, mDragLeft, mDragTop, mDragPaint);
		}
	}

	/**
	 * Starts a drag when (x, y) lies on a row's drag_icon.
	 * @return	Whether a drag was started.
	 */
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if(position == INVALID_POSITION) return false;
		// Child index = adapter position − first visible position.
		View row = getChildAt(position - getFirstVisiblePosition());
		View icon = row.findViewById(R.id.drag_icon);
		if(icon == null) return false;

		// The icon's bounds in the list's coordinates (it may sit deeper inside the row).
		Rect bounds = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		offsetDescendantRectToMyCoords(icon, bounds);
		if(!bounds.contains(x, y)) return false;

		// ARGB_8888 keeps the alpha the drag paint draws with.
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		mDragFrom = position;
		mDragLeft = row.getLeft();
		mDragTop = row.getTop();
		// Example: a row at top 300 touched at y = 320 gives 20, so a later move to y = 500 draws
		// the image at 480.
		mDragOffsetY = y - row.getTop();
		invalidate();
		return true;
	}

	private void stopDrag() {
		// Only reached while a drag is under way, so mDragBitmap is not null here.
		mDragBitmap.recycle();
		mDragBitmap = null;
		invalidate();
	}
}
