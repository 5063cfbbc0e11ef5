/*
 * Robolectric tests that load a TextTexture and check the sizes it reports, after setText and a
 * second load, and with a capped width plus padding.
 */
package com.draritix.opengl;

import static org.junit.Assert.assertEquals;

import android.text.Layout;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextTextureTest {
	private final TextPaint paint = new TextPaint();
	
	@Test
	public void aReloadSizesTheTextureToTheNewText() {
		TextTexture unsized = TextTexture.create("ab", -1, paint, Layout.Alignment.ALIGN_NORMAL);
		unsized.load();
		// The one-line text's height serves as the line height for the later checks.
		int lineHeight = unsized.getHeight();
		unsized.setText("a much longer line of text");
		unsized.load();
		assertEquals((int)paint.measureText("a much longer line of text"), unsized.getTexture().getWidth());
		assertEquals(lineHeight, unsized.getHeight());
		
		TextTexture sized = TextTexture.create("one", 200, paint, Layout.Alignment.ALIGN_NORMAL);
		sized.load();
		sized.setText("one\ntwo\nthree");
		sized.load();
		// Three lines drawn with the same paint are expected to be three times the one-line
		// height.
		assertEquals(3 * lineHeight, sized.getHeight());
	}
	
	@Test
	public void aCappedWidthKeepsBothPaddings() {
		TextTexture t = TextTexture.create("a line much wider than fifty", 50, paint, Layout.Alignment.ALIGN_NORMAL);
		t.setWidthIsMax(true);
		t.setPadding(10);
		t.load();
		// The capped width of 50 plus 10 of padding on each side gives 70.
		assertEquals(70, t.getWidth());
	}
}
