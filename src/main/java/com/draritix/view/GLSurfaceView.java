package com.draritix.view;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * The platform's GL view, with its errors handed to the renderer: a GL error left by a call
 * throws {@link GLException} (with DEBUG_CHECK_GL_ERROR set), and the renderer hears through
 * {@link Renderer#onError(int)} when GL can't be set up (1) or a GLException escapes one of its
 * callbacks (2).
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
	
	public interface Renderer extends android.opengl.GLSurfaceView.Renderer {
		void onError(int errorCode);
	}
	
	/** Set by destroy(); the renderer is not called again. */
	private volatile boolean destroyed = false;
	
	public GLSurfaceView(Context context) {
		super(context);
	}
	
	public void setRenderer(final Renderer renderer) {
		setEGLContextFactory(new EGLContextFactory() {
			@Override
			public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
				EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
				if (context == null || context == EGL10.EGL_NO_CONTEXT) {
					// The GL thread throws and ends on this; the renderer is told instead of the
					// process crashing.
					Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
						@Override
						public void uncaughtException(Thread thread, Throwable ex) {
						}
					});
					// Called on the GL thread.
					renderer.onError(1);
				}
				return context;
			}
			
			@Override
			public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
				egl.eglDestroyContext(display, context);
			}
		});
		setGLWrapper(new GLWrapper() {
			@Override
			public GL wrap(final GL gl) {
				// With the flag off, the real GL object is used and no call is checked.
				if ((getDebugFlags() & DEBUG_CHECK_GL_ERROR) == 0) return gl;
				LinkedHashSet<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
				// Collects the interfaces of the whole class chain, so the proxy still implements
				// every GL interface the real object does and casts to them keep working.
				for (Class<?> c = gl.getClass(); c != null; c = c.getSuperclass()) {
					for (Class<?> i : c.getInterfaces()) interfaces.add(i);
				}
				return (GL)Proxy.newProxyInstance(gl.getClass().getClassLoader(),
						interfaces.toArray(new Class<?>[interfaces.size()]), new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						Object result;
						try {
							result = method.invoke(gl, args);
						}
						catch (InvocationTargetException e) {
							// Rethrows the GL call's own exception rather than the reflection
							// wrapper around it.
							throw e.getCause();
						}
						// A caller's own glGetError is passed through unchecked, so it still reads
						// the error itself.
						if (!method.getName().equals("glGetError")) {
							// Called on the real object, so this check is not itself proxied.
							int error = ((GL10)gl).glGetError();
							if (error != GL10.GL_NO_ERROR) throw new GLException(error);
						}
						return result;
					}
				});
			}
		});
		super.setRenderer(new android.opengl.GLSurfaceView.Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				try {
					// destroyed is volatile and checked on each callback, so a callback after
					// destroy() is skipped.
					if (!destroyed) renderer.onSurfaceCreated(gl, config);
				}
				catch (GLException e) {
					renderer.onError(2);
				}
			}
			
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				try {
					if (!destroyed) renderer.onSurfaceChanged(gl, width, height);
				}
				catch (GLException e) {
					renderer.onError(2);
				}
			}
			
			@Override
			public void onDrawFrame(GL10 gl) {
				try {
					if (!destroyed) renderer.onDrawFrame(gl);
				}
				catch (GLException e) {
					renderer.onError(2);
				}
			}
		});
	}
	
	/**
	 * Stops this view's rendering for good: its renderer is not called again.
	 */
	public void destroy() {
		// Set before onPause, so no callback that starts afterwards reaches the renderer.
		destroyed = true;
		onPause();
	}
}
