/*
 * Abstract base whose subclasses supply their own draw and destroy; it holds no state.
 */
package com.draritix.opengl;

public abstract class Mesh {
	public Mesh() {}
	public abstract void draw();
	public abstract void destroy();
}
