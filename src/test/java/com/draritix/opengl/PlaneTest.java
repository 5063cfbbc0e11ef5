/*
 * Draws Plane objects against a GL10 dynamic proxy that records the arguments of the last call of
 * each GL method. It then checks the index count and type passed to glDrawElements, and the
 * texture coordinates passed to glTexCoordPointer. The proxy is set in the static OpenGLContext.gl
 * and cleared after each test.
 */
package com.draritix.opengl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class PlaneTest {
	/** The arguments of the last call of each GL method that a draw makes. */
	private final Map<String, Object[]> calls = new HashMap<String, Object[]>();
	
	private void draw(Plane plane) {
		// Each call stores its arguments by method name and returns null, so a later call with the
		// same name overwrites the earlier one.
		OpenGLContext.gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				calls.put(method.getName(), args);
				return null;
			}
		});
		plane.draw();
	}
	
	@After
	public void dropGL() {
		// Clears the static field so later tests do not draw into this proxy.
		OpenGLContext.gl = null;
	}
	
	@Test
	public void aPlaneWithDepthDrawsAllSixFacesWithUnsignedIndices() {
		Plane box = new Plane(true);
		box.setDimensions(10, 10, 10);
		draw(box);
		Object[] args = calls.get("glDrawElements");
		assertEquals(GL10.GL_TRIANGLES, args[0]);
		// The box has 6 faces of 2 triangles each, with 3 indices per triangle: 36 indices.
		assertEquals(36, args[1]);
		assertEquals(GL10.GL_UNSIGNED_SHORT, args[2]);
	}
	
	/** The s range and t range that a 50x20 plane shows of a 100x50 image in a 128x64 texture. */
	private float[] slice(int alignmentX, int alignmentY) {
		Texture texture = new Texture();
		texture.setWidth(100);
		texture.setFullWidth(128);
		texture.setHeight(50);
		texture.setFullHeight(64);
		Plane plane = new Plane();
		// With fill off, the plane shows a slice of the image the size of the plane, not the whole
		// image stretched.
		plane.setFillPlane(false);
		plane.setAlignmentX(alignmentX);
		plane.setAlignmentY(alignmentY);
		plane.setDimensions(50, 20);
		plane.setTexture(texture);
		draw(plane);
		// Argument 3 of glTexCoordPointer is its pointer, the coordinate buffer.
		FloatBuffer coords = (FloatBuffer)calls.get("glTexCoordPointer")[3];
		// Elements 0 and 4 are taken as the s range and elements 1 and 3 as the t range, so this
		// depends on the order of the plane's vertices.
		return new float[] { coords.get(0), coords.get(4), coords.get(1), coords.get(3) };
	}
	
	@Test
	public void aPlaneThatDoesNotFillShowsTheCentredOrTopSliceOfItsTexture() {
		// Centred: s runs from (100 - 50) / 2 = 25 to 75 out of 128, and t from (50 - 20) / 2 = 15
		// to 35 out of 64.
		assertArrayEquals(new float[] { 25 / 128f, 75 / 128f, 15 / 64f, 35 / 64f },
				slice(Plane.ALIGN_CENTRE, Plane.ALIGN_CENTRE), 1e-6f);
		// Left and top: s runs from 0 to 50 out of 128, and t takes the 20 rows from 30 up to the
		// image's full height of 50, out of 64.
		assertArrayEquals(new float[] { 0, 50 / 128f, 30 / 64f, 50 / 64f },
				slice(Plane.ALIGN_LEFT, Plane.ALIGN_TOP), 1e-6f);
	}
}
