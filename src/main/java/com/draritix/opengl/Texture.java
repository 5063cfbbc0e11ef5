package com.draritix.opengl;

/**
 * A texture in VRAM. width and height are the part that holds the image; fullWidth and
 * fullHeight are the power-of-two size that TextureLoader pads it to.
 */
public class Texture {
	public int width;
	public int height;
	public int fullWidth;
	public int fullHeight;
	
	/** The GL texture name, set once the rendering thread has uploaded the texture. */
	int name;
	boolean loaded;
	
	public Texture() {
	}
	
	public int getName() {
		return name;
	}
	
	public void setName(int name) {
		this.name = name;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	public int getFullWidth() {
		return fullWidth;
	}
	
	public void setFullWidth(int fullWidth) {
		this.fullWidth = fullWidth;
	}
	
	public int getFullHeight() {
		return fullHeight;
	}
	
	public void setFullHeight(int fullHeight) {
		this.fullHeight = fullHeight;
	}
	
	/**
	 * The texture coordinate where the image ends horizontally.
	 */
	public float getMaxWidthCoords() {
		// Float division, so a fullWidth of 0 gives Infinity or NaN rather than an exception.
		// Example: a width of 100 in a fullWidth of 128 gives 0.78125.
		return (float)width / fullWidth;
	}
	
	public float getMaxHeightCoords() {
		return (float)height / fullHeight;
	}
	
	/**
	 * Stretches the texture to the given width. The full width scales with it, so the
	 * texture coordinates still end where the image does.
	 */
	public void updateWidth(float width) {
		float maxWidthCoords = getMaxWidthCoords();
		this.width = (int)width;
		// Example: 100 of 128 (0.78125) stretched to 200 gives a fullWidth of 200 / 0.78125 = 256.
		// The int casts truncate.
		this.fullWidth = (int)(width / maxWidthCoords);
	}
}
