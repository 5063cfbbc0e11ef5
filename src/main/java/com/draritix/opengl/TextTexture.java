package com.draritix.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Renders text into a bitmap and uploads it as a texture. Nothing is rendered until load is
 * called.
 */
public class TextTexture {
	private Texture texture;
	
	private String text;
	private TextPaint textPaint;
	private Layout.Alignment alignment;
	private Paint backgroundPaint;
	private int width;
	private int height = -1;
	private int maxLines = 0;

	private boolean hasBackground = false;
	private float borderRadiusX;
	private float borderRadiusY;
	
	private float paddingLeft;
	private float paddingTop;
	private float paddingRight;
	private float paddingBottom;
	
	private boolean widthIsMax = false;

	private TextTexture() {
	}

	/**
	 * Leaves height at -1, so load derives it from the line count and vertical padding.
	 */
	public static TextTexture create(String text, int width, TextPaint textPaint, Layout.Alignment alignment) {
		TextTexture t = new TextTexture();
		t.textPaint = textPaint;
		t.alignment = alignment;
		t.width = width;
		t.text = text;
		return t;
	}
	
	public static TextTexture create(String text, int width, int height, TextPaint textPaint, Layout.Alignment alignment) {
		TextTexture t = new TextTexture();
		t.textPaint = textPaint;
		t.alignment = alignment;
		t.width = width;
		t.height = height;
		t.text = text;
		return t;
	}

	public void setTexture(Texture texture) {
		this.texture = texture;
	}

	public Texture getTexture() {
		return this.texture;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return this.text;
	}
	
	public void setTextPaint(TextPaint textPaint) {
		this.textPaint = textPaint;
	}
	
	public TextPaint getTextPaint() {
		return this.textPaint;
	}
	
	public void setAlignment(Layout.Alignment alignment) {
		this.alignment = alignment;
	}
	
	public Layout.Alignment getAlignment() {
		return this.alignment;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getWidth() {
		// Calls into the texture, so with widthIsMax set or no width set it needs load to have run
		// first.
		return widthIsMax || width < 0 ? texture.getWidth() : width;
	}
	
	public int getMaxWidth() {
		return width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getHeight() {
		// With no height set this calls into the texture, so it needs load to have run first.
		return height < 0 ? texture.getHeight() : height;
	}
	
	public void load() {
		if(textPaint == null) textPaint = new TextPaint();
		if (alignment == null) {
			alignment = Layout.Alignment.ALIGN_NORMAL;
		}
		
		float ascent = -textPaint.ascent();
		float descent = textPaint.descent();
		
		// Adding 0.5 twice rounds the value up by one. With an ascent of 10.2, 10.7 plus 0.5 gives
		// 11.
		int firstLineY = (int)(0.5f + ascent + 0.5f);
		int lineHeight = (int)(0.5f + ascent + descent + 0.5f);
		
		// If no width has been set, compute it manually for this text only.
		int width = this.width;
		int height = this.height;
		if (width < 0) {
			width = (int) textPaint.measureText(text);
		}

		StaticLayout layout = new StaticLayout(text, textPaint, width, alignment, 1, 0, true);

		int lineCount = layout.getLineCount();

		// A height set by the caller is kept as given, and maxLines then has no effect on the line
		// count.
		if(height < 0) {
			if(maxLines > 0 && lineCount > maxLines) {
				lineCount = maxLines;
			}
			height = (int) (lineCount * lineHeight + paddingTop + paddingBottom);
		}
		
		int maxWidth;
		if(widthIsMax) {
			maxWidth = (int) (textPaint.measureText(text) + paddingLeft + paddingRight);
			// Caps the measured text width at the set width; the padding is added on both sides.
			if(maxWidth - paddingLeft - paddingRight > width) {
				maxWidth = (int) (width + paddingLeft + paddingRight);
			}
		} else {
			maxWidth = (int) (width + paddingLeft + paddingRight);
		}
		// Rounds each bitmap side up to a power of two. For maxWidth 100, nextPowerOfTwo(99) is
		// expected to give 128.
		int newWidth = Utilities.nextPowerOfTwo(maxWidth - 1);
		int newHeight = Utilities.nextPowerOfTwo(height - 1);
		
		Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_4444);
		bitmap.setDensity(OpenGLContext.densityDpi);
		
		Canvas textCanvas = new Canvas(bitmap);
		textCanvas.setDensity(OpenGLContext.densityDpi);
		
		if(hasBackground) {
			textCanvas.drawRoundRect(new RectF(1, 1, maxWidth - 1.5f, height - 1), borderRadiusX, borderRadiusY, backgroundPaint);
		}

		String line;
		for(int i = 0; i < lineCount; i++) {
			// Takes each line as the layout wrapped it and draws it with drawText, so the layout's
			// alignment setting does not move the text.
			line = text.substring( layout.getLineStart(i), layout.getLineEnd(i) );
			// Remove multiline characters
			int len = line.length();
			if(len > 0 && line.charAt(len - 1) == '\n') line = line.substring(0, len - 1);
			float y = paddingTop + firstLineY + i * lineHeight;
			textCanvas.drawText(line, paddingLeft, y, textPaint);
		}
		
		// A previously uploaded texture is released before the new bitmap replaces it.
		if(texture != null && texture.isLoaded()) TextureLoader.unload(texture);
		texture = TextureLoader.load(texture, bitmap, true, Bitmap.Config.ALPHA_8);

		// Records the used area rather than the power-of-two bitmap size, so getWidth reports the
		// text width.
		texture.setWidth(maxWidth);
		texture.setHeight(height);
	}
	
	/**
	 * Specify whether to draw a rounded corner rectangle shape between the bitmap and any text
	 * @param hasBackground
	 */
	public void setHasBackground(boolean hasBackground) {
		this.hasBackground = hasBackground;
	}
	
	public boolean getHasBackground() {
		return hasBackground;
	}
	
	public void setBorderRadiusX(float radius) {
		borderRadiusX = radius;
	}
	
	public float getBorderRadiusX() {
		return borderRadiusX;
	}
	
	public void setBorderRadiusY(float radius) {
		borderRadiusY = radius;
	}
	
	public float getBorderRadiusY() {
		return borderRadiusY;
	}
	
	public void setBackgroundPaint(Paint backgroundPaint) {
		this.backgroundPaint = backgroundPaint;
	}
	
	public Paint getBackgroundPaint() {
		return backgroundPaint;
	}
	
	public void setPaddingLeft(float padding) {
		this.paddingLeft = padding;
	}
	
	public float getPaddingLeft() {
		return paddingLeft;
	}
	
	public void setPaddingTop(float padding) {
		this.paddingTop = padding;
	}
	
	public float getPaddingTop() {
		return paddingTop;
	}
	
	public void setPaddingRight(float padding) {
		this.paddingRight = padding;
	}
	
	public float getPaddingRight() {
		return paddingRight;
	}
	
	public void setPaddingBottom(float padding) {
		this.paddingBottom = padding;
	}
	
	public float getPaddingBottom() {
		return paddingBottom;
	}
	
	/*
	 * Set the same padding on all sides
	 */
	public void setPadding(float padding) {
		paddingLeft = paddingRight = paddingTop = paddingBottom = padding;
	}
	
	/*
	 * Set the same horizontal (x-axis) padding on left and right sides, and set the same vertical (y-axis) padding on top and bottom sides.
	 */
	public void setPadding(float x, float y) {
		paddingLeft = paddingRight = x;
		paddingTop = paddingBottom = y;
	}
	
	/*
	 * If set to true, the width of the resulting texture is the measured width of the text (limited by the width value), otherwise it's set by the width value. Note that this does not apply to the height.
	 */
	public void setWidthIsMax(boolean widthIsMax) {
		this.widthIsMax = widthIsMax;
	}
	
	public boolean isWidthIsMax() {
		return widthIsMax;
	}
	public void setMaxLines(int lines) {
		maxLines = lines;
	}
}
