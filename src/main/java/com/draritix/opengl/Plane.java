package com.draritix.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Plane extends Mesh {
	private static final ShortBuffer sDepthIndices;

	
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_CENTRE = 2;
	public static final int ALIGN_RIGHT = 3;
	public static final int ALIGN_TOP = 4;
	public static final int ALIGN_BOTTOM = 5;
	
	public static final int GLOW_OVER = 1;
	public static final int GLOW_BEHIND = 2;
	
	private FloatBuffer vertices;
	private FloatBuffer textureCoords;
	
	private Texture texture;
	
	/**
	 * Specifies whether the plane has width, height and depth, or just width and height
	 */
	private boolean hasDepth = false;
	
	/**
	 * Determines how big any glow border around the plane is
	 */
	public float glowRadius = 0f;
	
	/**
	 * The red component of the color of the glow border
	 */
	public float glowRed = 1f;
	
	/**
	 * The green component of the color of the glow border
	 */
	public float glowGreen = 1f;
	
	/**
	 * The blue component of the color of the glow border
	 */
	public float glowBlue = 1f;
	
	/**
	 * The intensity (i.e. alpha) of the glow border
	 */
	public float glowIntensity = 1f;
	
	/**
	 * The type of the glow (currently it's either drawn over the plane, or behind the plane). Default is GLOW_OVER.
	 */
	public int glowType = GLOW_OVER;
	
	public float width;
	public float height;
	private float depth;
	
	private float mhc = Float.NEGATIVE_INFINITY;
	private float mwc = Float.NEGATIVE_INFINITY;
	
	private float minH = Float.NEGATIVE_INFINITY;
	private float minW = Float.NEGATIVE_INFINITY;
	
	public float x;
	public float y;
	public float z;
	
	public float rotateAngle;
	public float rotateX;
	public float rotateY;
	public float rotateZ;
	
	public float red;
	public float green;
	public float blue;
	public float alpha;
	
	public int alignmentX;
	public int alignmentY;
	
	public int sWrapMode;
	public int tWrapMode;
	
	public boolean fillPlane;
	
	static {
		// The index table holds 36 shorts (72 bytes); this allocation is larger than the table
		// needs.
		ByteBuffer ibb = ByteBuffer.allocateDirect(3 * 6 * 2 * 2 * 2 * 4);
		ibb.order(ByteOrder.nativeOrder());
		sDepthIndices = ibb.asShortBuffer();
		sDepthIndices.put(new short[] {
				0, 1, 2, 1, 3, 2,
				2, 3, 4, 2, 4, 5,
				5, 4, 6, 7, 5, 6,
				0, 7, 6, 1, 0, 6,
				7, 0, 2, 5, 7, 2,
				6, 1, 3, 4, 6, 3,
		});
		// Rewinds so GL reads the indices from the first entry.
		sDepthIndices.position(0);
	}

	public Plane() {
		init();
	}
	
	public Plane(boolean hasDepth) {
		this.hasDepth = hasDepth;
		init();
	}
	
	private void init() {
		depth = 0f;
		rotateY = rotateX = rotateZ = z = x = y = rotateAngle = 0f;
		alpha = blue = green = red = 1.0f;
		alignmentX = ALIGN_LEFT;
		alignmentY = ALIGN_BOTTOM;
		tWrapMode = sWrapMode = GL10.GL_CLAMP_TO_EDGE;
		fillPlane = true;

		// Sized in bytes for up to 8 vertices of 3 floats (96 bytes) with depth, or 4 of 2 floats
		// (32 bytes) without; each case allocates more than that.
		ByteBuffer vbb = ByteBuffer.allocateDirect((hasDepth ? 24 : 8) * 32);
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
		
		ByteBuffer tcb = ByteBuffer.allocateDirect((hasDepth ? 16 : 8) * 32);
		tcb.order(ByteOrder.nativeOrder());
		textureCoords = tcb.asFloatBuffer();

	}

	/**
	 * Holds only Java-side buffers, so there is nothing to release here.
	 */
	@Override
	public void destroy() {
	}

	@Override
	public void draw() {
		GL10 gl = OpenGLContext.getGL();
		
		gl.glPushMatrix();
		
		gl.glTranslatef(x, y, z);

		// Rotate around the centre of the plane
		gl.glTranslatef(width * .5f, height * .5f, 0f);
		gl.glRotatef(rotateAngle, rotateX, rotateY, rotateZ);
		gl.glTranslatef(-width * .5f, -height * .5f, 0f);
		
		// Vertices are listed clockwise, so front faces are declared clockwise for culling to keep
		// them.
		gl.glFrontFace(GL10.GL_CW);
		
		gl.glEnable(GL10.GL_BLEND);
		
		// Flat planes store x,y pairs; planes with depth store x,y,z triples, and the vertex
		// pointer must match setDimensions.
		int pointsPerVert = (hasDepth ? 3 : 2);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glVertexPointer(pointsPerVert, GL10.GL_FLOAT, 0, vertices);

		if (texture != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.getName());
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, sWrapMode);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, tWrapMode);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureCoords);
		} else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
		
		// Each pass grows the quad by one unit per side around its centre, and the scale compounds
		// across passes. For width 100 and radius 3, scaleX is 1.01, so the passes reach about
		// 101, 102 and 103.
		if(glowType == GLOW_BEHIND && glowRadius > 0) {
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			gl.glColor4f(glowIntensity * glowRed, glowIntensity * glowGreen, glowIntensity * glowBlue, glowIntensity);
			float tGlowRadius = glowRadius;
			gl.glPushMatrix();
			// A width or height of zero makes this scale infinite.
			float scaleX = 1f + 1f / width;
			float scaleY = 1f + 1f / height;
			float cx = width * 0.5f;
			float cy = height * 0.5f;
			// Runs at least once whenever glowRadius is above zero, even when the radius is below
			// 1.
			do {
				gl.glTranslatef(cx, cy, 0f);
				gl.glScalef(scaleX, scaleY, 1f);
				gl.glTranslatef(-cx, -cy, 0f);
				
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				
				// A fractional radius rounds up to whole passes, so 2.5 draws three.
				tGlowRadius -= 1f;
			} while(tGlowRadius > 0);
			gl.glPopMatrix();
			
		}
		
		// Colour is premultiplied by alpha to match the ONE, ONE_MINUS_SRC_ALPHA blend below.
		gl.glColor4f(alpha * red, alpha * green, alpha * blue, alpha);

		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

		if (hasDepth) {
			// The 36 entries of the index table draw all six faces.
			gl.glDrawElements(GL10.GL_TRIANGLES, 36, GL10.GL_UNSIGNED_SHORT, sDepthIndices);
		} else {
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
		
		// Additive blending lets each glow pass brighten what lies under it.
		if(glowType == GLOW_OVER && glowRadius > 0) {
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE);
			gl.glColor4f(glowIntensity * glowRed, glowIntensity * glowGreen, glowIntensity * glowBlue, glowIntensity);
			float tGlowRadius = glowRadius;
			gl.glPushMatrix();
			float scaleX = 1f + 1f / width;
			float scaleY = 1f + 1f / height;
			float cx = width * 0.5f;
			float cy = height * 0.5f;
			do {
				gl.glTranslatef(cx, cy, 0f);
				gl.glScalef(scaleX, scaleY, 1f);
				gl.glTranslatef(-cx, -cy, 0f);
				
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				
				tGlowRadius -= 1f;
			} while(tGlowRadius > 0);
			gl.glPopMatrix();
			
		}
		
		// Client state and texturing are turned off again so the next mesh starts from a known
		// state.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if (texture != null) {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		
		
		gl.glDisable(GL10.GL_BLEND);
		
		gl.glPopMatrix();
	}
	
	/**
	 * Recomputes texture coordinates from fillPlane, the alignments and the current width and
	 * height, so set those before the texture. The buffer is rewritten only when a coordinate
	 * changes, and a null texture leaves the old coordinates in place.
	 */
	public void setTexture(Texture texture) {
		this.texture = texture;

		if(texture != null) {
			float mhc = this.mhc;
			float mwc = this.mwc;
			float minW = this.minW;
			float minH = this.minH;
			
			if(fillPlane) {
				minH = minW = 0f;
				mhc = texture.getMaxHeightCoords();
				mwc = texture.getMaxWidthCoords();
			} else {
				switch(alignmentX) {
				default:
					minW = 0f;
					// Shows a plane-sized slice starting at the texture's left edge; the ratio is
					// plane width over full texture width.
					mwc = width / texture.getFullWidth();
					break;
				case Plane.ALIGN_RIGHT:
					minW = -width / texture.getFullWidth() + texture.getMaxWidthCoords();
					mwc = texture.getMaxWidthCoords();
					break;
				case Plane.ALIGN_CENTRE:
					minW = (texture.getMaxWidthCoords() - width / texture.getFullWidth()) * .5f;
					mwc = (texture.getMaxWidthCoords() + width / texture.getFullWidth()) * .5f;
					break;
				}

				switch(alignmentY) {
				default:
					minH = 0f;
					mhc = height / texture.getFullHeight();
					break;
				case Plane.ALIGN_TOP:
					minH = -height / texture.getFullHeight() + texture.getMaxHeightCoords();
					mhc = texture.getMaxHeightCoords();
					break;
				case Plane.ALIGN_CENTRE:
					minH = (texture.getMaxHeightCoords() - height / texture.getFullHeight()) * .5f;
					mhc = (texture.getMaxHeightCoords() + height / texture.getFullHeight()) * .5f;
					break;
				}
			}
			
			// The cached values start at negative infinity, so the first call with a texture
			// always writes the buffer.
			if (this.mhc != mhc || this.mwc != mwc || this.minW != minW || this.minH != minH) {
				textureCoords.position(0);
				
				// The order pairs with the vertex order in setDimensions: top-left, bottom-left,
				// top-right, bottom-right for the strip.
				if (hasDepth) {
					textureCoords.put(minW);
					textureCoords.put(minH);
	
					textureCoords.put(minW);
					textureCoords.put(mhc);
	
					textureCoords.put(mwc);
					textureCoords.put(minH);
	
					textureCoords.put(mwc);
					textureCoords.put(mhc);
	
					textureCoords.put(minW);
					textureCoords.put(mhc);
	
					textureCoords.put(minW);
					textureCoords.put(minH);
	
					textureCoords.put(mwc);
					textureCoords.put(minH);
	
					textureCoords.put(mwc);
					textureCoords.put(mhc);
				} else {
					textureCoords.put(minW);
					textureCoords.put(minH);

					textureCoords.put(minW);
					textureCoords.put(mhc);

					textureCoords.put(mwc);
					textureCoords.put(minH);

					textureCoords.put(mwc);
					textureCoords.put(mhc);
				}
				textureCoords.position(0);
				this.mhc = mhc;
				this.mwc = mwc;
				this.minH = minH;
				this.minW = minW;
			}
		}
	}
	
	public Texture getTexture() {
		return this.texture;
	}

	/**
	 * Writes eight x,y,z vertices, the near face at z=0 and the far face at z=depth. This only
	 * fits a plane made with hasDepth set to true.
	 */
	public void setDimensions(float width, float height, float depth) {
		if (width != this.width || height != this.height || this.depth != depth) {
			this.width = width;
			this.height = height;
			this.depth = depth;

			vertices.position(0);
			
			vertices.put(0f);
			vertices.put(height);
			vertices.put(0f);
	
			
			vertices.put(0f);
			vertices.put(0f);
			vertices.put(0f);
	
			vertices.put(width);
			vertices.put(height);
			vertices.put(0f);
	
			vertices.put(width);
			vertices.put(0f);
			vertices.put(0f);
	
			
			vertices.put(width);
			vertices.put(0f);
			vertices.put(depth);
			
			vertices.put(width);
			vertices.put(height);
			vertices.put(depth);

			
			vertices.put(0f);
			vertices.put(0f);
			vertices.put(depth);
	
			vertices.put(0f);
			vertices.put(height);
			vertices.put(depth);
	
			vertices.position(0);
		}
	}
	
	/**
	 * Writes four x,y corners in triangle-strip order. This only fits a plane without depth.
	 */
	public void setDimensions(float width, float height) {
		if (width != this.width || height != this.height) {
			this.width = width;
			this.height = height;

			vertices.position(0);
			
			vertices.put(0f);
			vertices.put(height);
	
			
			vertices.put(0f);
			vertices.put(0f);
	
			vertices.put(width);
			vertices.put(height);
	
			vertices.put(width);
			vertices.put(0f);
			
			vertices.position(0);
		}
	}
	
	public float getWidth() {
		return width;
	}
	public float getHeight() {
		return height;
	}
	
	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void setRotation(float rAngle) {
		rotateAngle = rAngle;
		rotateX = 0f;
		rotateY = 0f;
		rotateZ = 1f;
	}
	
	public void setRotation(float rAngle, float rx, float ry, float rz) {
		rotateAngle = rAngle;
		rotateX = rx;
		rotateY = ry;
		rotateZ = rz;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public float getZ() {
		return z;
	}
	
	public float getRX() {
		return rotateX;
	}
	
	public float getRY() {
		return rotateY;
	}
	
	public float getRZ() {
		return rotateZ;
	}
	
	public void setRed(float red) {
		this.red = red;
	}
	
	public float getRed() {
		return red;
	}
	
	public void setGreen(float green) {
		this.green = green;
	}
	
	public float getGreen() {
		return green;
	}
	
	public void setBlue(float blue) {
		this.blue = blue;
	}
	
	public float getBlue() {
		return blue;
	}
	
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	public void setAlignmentX(int alignment) {
		this.alignmentX = alignment;
	}
	
	public int getAlignmentX() {
		return this.alignmentX;
	}
	
	public void setAlignmentY(int alignment) {
		this.alignmentY = alignment;
	}
	
	public int getAlignmentY() {
		return this.alignmentY;
	}
	
	public void setsWrapMode(int wrapMode) {
		sWrapMode = wrapMode;
	}
	
	public int getsWrapMode() {
		return sWrapMode;
	}
	
	public void settWrapMode(int wrapMode) {
		tWrapMode = wrapMode;
	}
	
	public int gettWrapMode() {
		return tWrapMode;
	}

	/**
	 * Sets whether the plane should be filled with the texture. If set to false, alignment options can be used to take part of the texture. Default is true.
	 * @param fill
	 */
	public void setFillPlane(boolean fill) {
		this.fillPlane = fill;
	}
	
	/**
	 * Gets whether the plane should be filled with the texture. If set to false alignment options can be used to take part of the texture. Default is true.
	 */
	public boolean isFillPlane() {
		return this.fillPlane;
	}
	
	/**
	 * The radius of any glow around the plane.
	 * @param glowRadius
	 */
	public void setGlowRadius(float glowRadius) {
		this.glowRadius = glowRadius;
	}
	
	/**
	 * The radius of any glow around the plane.
	 */
	public float getGlowRadius() {
		return glowRadius;
	}
	
	/**
	 * The red component of the glow around the plane. Defaults to 1.
	 * @param glowRed
	 */
	public void setGlowRed(float glowRed) {
		this.glowRed = glowRed;
	}
	
	/**
	 * The red component of the glow around the plane. Defaults to 1.
	 */
	public float getGlowRed() {
		return glowRed;
	}
	
	/**
	 * The green component of the glow around the plane. Defaults to 1.
	 * @param glowGreen
	 */
	public void setGlowGreen(float glowGreen) {
		this.glowGreen = glowGreen;
	}
	
	/**
	 * The green component of the glow around the plane. Defaults to 1.
	 */
	public float getGlowGreen() {
		return glowGreen;
	}
	
	/**
	 * The blue component of the glow around the plane. Defaults to 1.
	 * @param glowBlue
	 */
	public void setGlowBlue(float glowBlue) {
		this.glowBlue = glowBlue;
	}
	
	/**
	 * The blue component of the glow around the plane. Defaults to 1.
	 */
	public float getGlowBlue() {
		return glowBlue;
	}
	
	/**
	 * The glow intensity (alpha) of the glow around the plane.
	 * @param glowIntensity
	 */
	public void setGlowIntensity(float glowIntensity) {
		this.glowIntensity = glowIntensity;
	}
	
	/**
	 * The glow intensity (alpha) of the glow around the plane.
	 */
	public float getGlowIntensity() {
		return glowIntensity;
	}

}
