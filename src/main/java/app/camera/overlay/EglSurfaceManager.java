package app.camera.overlay;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * The EGL state of a TextureView renderer: one display and ES 3 context kept across surfaces, and
 * the window surface of the current SurfaceTexture. Used on the render thread only.
 */
public final class EglSurfaceManager {
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    public EGLConfig eglConfig;
    public volatile boolean surfaceReady;

    public static String describeLastError() {
        return "0x" + Integer.toHexString(EGL14.eglGetError());
    }

    /**
     * Binds EGL to the texture: the display and context are created on first use, a previous
     * window surface is released first. Throws RuntimeException on failure.
     */
    public void createSurface(SurfaceTexture texture) {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw new RuntimeException("eglInitialize failed: " + describeLastError());
            }
            eglDisplay = display;
            // RGBA 8888, ES 2/3 renderable, window surfaces.
            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, 68,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw new RuntimeException("eglChooseConfig failed: " + describeLastError());
            }
            eglConfig = configs[0];
        }
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext failed: " + describeLastError());
            }
            eglContext = context;
        }
        releaseSurface();
        EGLSurface surface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, texture, new int[]{EGL14.EGL_NONE}, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed: " + describeLastError());
        }
        eglSurface = surface;
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + describeLastError());
        }
        surfaceReady = true;
    }

    /** Unbinds and destroys the window surface; the display and context stay. */
    public void releaseSurface() {
        surfaceReady = false;
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
    }

    /** Releases the surface, the context and the display. */
    public void releaseEgl() {
        releaseSurface();
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglConfig = null;
    }
}
