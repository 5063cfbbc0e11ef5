/*
 * Checks that an InputGrid keeps working when a handler clears the grid during a dispatch. Two
 * handlers are added before the first dispatch and one after it, and the test expects exactly one
 * call per dispatch.
 */
package com.draritix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputGridTest {
	@Test
	public void aHandlerThatClearsTheGridDuringADispatchLeavesItWorking() {
		final InputGrid grid = new InputGrid(100, 100);
		// The count lives in a one-element array because the anonymous handler cannot assign to a
		// captured local int.
		final int[] calls = new int[1];
		InputGrid.InputHandler clearing = new InputGrid.InputHandler() {
			@Override
			public boolean handleInput(MotionEvent event) {
				calls[0]++;
				grid.clear();
				return true;
			}
		};
		grid.addHandler(clearing, 0, 0, 99, 99);
		grid.addHandler(clearing, 0, 0, 99, 99);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
		
		assertTrue(grid.dispatchInput(down));
		grid.addHandler(clearing, 0, 0, 99, 99);
		assertTrue(grid.dispatchInput(down));
		// Two calls in total means the second handler added before the first dispatch was never
		// reached.
		assertEquals(2, calls[0]);
	}
}
