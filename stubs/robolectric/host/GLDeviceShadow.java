/*
 * Stand-in for the GL device on the Robolectric host, which has no EGL or GL: a shadow of
 * android.opengl.GLSurfaceView that keeps the renderer instead of starting a GL thread, and runs
 * it on one stand-in GL thread whenever a render is requested and once after the view is
 * attached to a window, unless the view is paused. The first of these creates the surface at the
 * display's size. Its GL draws nothing: glGenTextures hands out fresh names, glGetError reports
 * pendingError once (0 unless a test sets it), and every other call returns 0, false or
 * null. The view's GLWrapper, if any, wraps that GL as the platform does.
 */
package host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class GLDeviceShadow extends ShadowSurfaceView {
	private static final ExecutorService glThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GLThread stand-in");
			t.setDaemon(true);
			return t;
		}
	});
	private static int nextTextureName = 1;
	/** The GL error that the next glGetError reports, for a test to set. */
	public static volatile int pendingError = 0;
	
	@RealObject private GLSurfaceView realView;
	private GLSurfaceView.Renderer renderer;
	private GLSurfaceView.GLWrapper wrapper;
	/**
	 * Only stored: frames run only on requestRender and attach, even in continuous mode, unlike
	 * the platform's steady drawing.
	 */
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private GL10 gl;
	private boolean paused = false;
	
	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}
	
	@Implementation
	protected void setGLWrapper(GLSurfaceView.GLWrapper wrapper) {
		this.wrapper = wrapper;
	}
	
	@Implementation
	protected void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}
	
	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}
	
	/** A paused view, as on the platform, draws nothing until it is resumed. */
	@Implementation
	protected void onPause() {
		paused = true;
	}
	
	@Implementation
	protected void onResume() {
		paused = false;
	}
	
	/**
	 * A view that is attached to a window gets its surface, and its first frame, once the UI
	 * thread is free again, as the platform's GL thread would.
	 */
	@Implementation
	protected void onAttachedToWindow() {
		requestRender();
	}
	
	/**
	 * The platform's requestRender never waits, and the app asks for frames while holding locks
	 * that its drawing takes; so the frame runs, and the UI thread waits for it, once the UI
	 * thread is free again.
	 */
	@Implementation
	protected void requestRender() {
		if (renderer == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				render();
			}
		});
	}
	
	private void render() {
		if (paused) return;
		Future<?> frame = glThread.submit(new Runnable() {
			@Override
			public void run() {
				// Kept across pause and resume; by default the platform drops the context on pause
				// and calls onSurfaceCreated again.
				if (gl == null) {
					gl = createGL();
					DisplayMetrics dm = realView.getResources().getDisplayMetrics();
					renderer.onSurfaceCreated(gl, null);
					renderer.onSurfaceChanged(gl, dm.widthPixels, dm.heightPixels);
				}
				renderer.onDrawFrame(gl);
			}
		});
		try {
			frame.get();
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
			throw new RuntimeException(e.getCause());
		}
	}
	
	private GL10 createGL() {
		// Robolectric loads GL inside its sandbox and GL10 outside it, so the proxy names both.
		GL gl = (GL)Proxy.newProxyInstance(GLDeviceShadow.class.getClassLoader(), new Class<?>[] { GL10.class, GL.class },
				new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("glGenTextures")) {
					int n = (Integer)args[0];
					int[] names = (int[])args[1];
					int offset = (Integer)args[2];
					for (int i = 0; i < n; i++) names[offset + i] = nextTextureName++;
					return null;
				}
				if (name.equals("glGetError")) {
					int error = pendingError;
					pendingError = 0;
					return error;
				}
				Class<?> type = method.getReturnType();
				if (type == int.class) return 0;
				if (type == boolean.class) return false;
				if (type == float.class) return 0f;
				return null;
			}
		});
		return (GL10)(wrapper != null ? wrapper.wrap(gl) : gl);
	}
}
