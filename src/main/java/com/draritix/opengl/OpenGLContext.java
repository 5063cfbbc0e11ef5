/*
 * Holds process-wide rendering state as public static fields: a cached GL handle, display metrics,
 * a lock object, a context flag and the rendering thread. getGL returns the cached handle when one
 * is set. Low-RAM handlers live in a list guarded by its own monitor, and dispatchOnLowRAMEvent
 * runs each one in registration order on the caller's thread.
 */
package com.draritix.opengl;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLContext {
	public static GL10 gl = null;
	
	// Display parameters
	public static float density;
	public static int densityDpi;
	public static int width;
	public static int height;
	
	public static Object lock = new Object();
	
	public static boolean hasContext = false;
	
	// The thread that performs rendering
	public static Thread renderingThread;
	
	// On Low Ram Handlers - fired when the system needs to clear up ram
	static private ArrayList<Runnable> onLowRAMHandlers = new ArrayList<Runnable>(4);
	
	public static GL10 getGL() {
		if(gl != null) return gl;
		else {
			EGL10 egl10 =(EGL10)EGLContext.getEGL();
			// Without a cached handle, this falls back to whichever EGL context is current on the
			// calling thread.
			EGLContext context = egl10.eglGetCurrentContext();
			return (GL10)context.getGL();
		}
	}
	
	public static void addOnLowRAMHandler(Runnable r) {
		synchronized(onLowRAMHandlers) {
			onLowRAMHandlers.add(r);
		}
	}
	
	public static void removeOnLowRAMHandler(Runnable r) {
		synchronized(onLowRAMHandlers) {
			onLowRAMHandlers.remove(r);
		}
	}
	
	public static void dispatchOnLowRAMEvent() {
		synchronized(onLowRAMHandlers) {
			// The list's monitor is held while handlers run, so adding or removing a handler from
			// another thread waits until dispatch ends.
			for(Runnable r : onLowRAMHandlers) {
				r.run();
			}
		}
	}
}
