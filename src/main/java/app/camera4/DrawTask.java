/*
 * A runnable for the LUT preview view whose mode selects one of three steps. Mode 0 draws and
 * presents a frame, mode 1 hides the view and re-initializes its surface, and any other mode asks
 * the renderer to release a stale surface. Each task carries a generation token, and modes 0 and 1
 * act only while that token still equals the view's generation, so work queued for a replaced
 * surface does nothing.
 */
package app.camera4;

import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import app.camera.overlay.EglSurfaceManager;

public final class DrawTask implements Runnable {
    public final int mode;
    public final long token;
    public final CameraLutPreviewView view;

    /**
     * This constructor always builds a mode 1 task.
     */
    public DrawTask(long generation, CameraLutPreviewView view) {
        this.mode = 1;
        this.token = generation;
        this.view = view;
    }

    public DrawTask(CameraLutPreviewView view, long generation, int mode) {
        this.mode = mode;
        this.view = view;
        this.token = generation;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                CameraLutPreviewView self = this.view;
                long arg = this.token;
                // The scheduled flag is cleared first, so a new render can be requested even if
                // this one returns early.
                self.renderScheduled.set(false);
                if (!self.detached && !self.whiteBalanceHold && arg == self.generation && self.eglState.surfaceReady) {
                    try {
                        RenderedFrame renderedFrame = self.renderer.drawFrame();
                        if (renderedFrame != null) {
                            EglSurfaceManager eglState = self.eglState;
                            // A surface that is no longer ready or a failed swap is turned into an
                            // exception, so the same catch reports it through onEglFailure along
                            // with the token.
                            if (!eglState.surfaceReady
                                    || !EGL14.eglSwapBuffers((EGLDisplay) eglState.eglDisplay, (EGLSurface) eglState.eglSurface)) {
                                throw new IllegalStateException("eglSwapBuffers failed: " + EglSurfaceManager.describeLastError());
                            }
                            self.surfaceAvailable.set(false);
                            self.renderer.notifyFrameRendered(renderedFrame);
                        }
                    } catch (RuntimeException exception) {
                        self.onEglFailure("draw", arg, exception);
                    }
                }
                return;
            }

            case 1: {
                CameraLutPreviewView self = this.view;
                long arg = this.token;
                if (arg == self.generation) {
                    self.setAlpha(0.0f);
                    // compareAndSet lets only one caller claim the surface. The generation is then
                    // bumped and the initialization task receives the new value; for example, 7
                    // becomes 8.
                    if (!self.detached && self.isAvailable() && self.surfaceAvailable.compareAndSet(false, true)) {
                        SurfaceTexture surfaceTexture = self.getSurfaceTexture();
                        if (surfaceTexture != null) {
                            self.generation += 1L;
                            long newGeneration = self.generation;
                            int width = self.getWidth();
                            int height = self.getHeight();
                            self.postToRenderThread(new InitializeSurfaceTask(self, newGeneration, true, surfaceTexture, width, height));
                        }
                    }
                }

                return;
            }

            default: {
                CameraLutPreviewView self = this.view;
                long arg = this.token;
                self.renderer.releaseStaleSurface(arg);
            }
        }
    }
}
