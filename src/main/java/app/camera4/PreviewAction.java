/*
 * A Function0 for the LUT preview view whose mode picks a renderer or EGL action, and every mode
 * returns Unit. Modes 0 and any value outside 0 to 3 release the current surface frame and reset
 * lastSourceId to -1. Mode 1 only releases the frame, and mode 3 releases the frame and also the
 * EGL surface. Mode 2 either reposts the current input surface to the main handler or enables the
 * renderer.
 */
package app.camera4;

import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import app.camera3.TaskRunnable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PreviewAction implements Function0 {
    public final int mode;
    public final CameraLutPreviewView view;

    public PreviewAction(CameraLutPreviewView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                CameraLutPreviewView self = this.view;
                CameraLutRenderer renderer = self.renderer;
                renderer.releaseSurfaceFrame();
                renderer.lastSourceId = -1L;
                return Unit.INSTANCE;
            }

            case 1: {
                CameraLutPreviewView self = this.view;
                CameraLutRenderer renderer = self.renderer;
                renderer.releaseSurfaceFrame();
                return Unit.INSTANCE;
            }

            case 2: {
                CameraLutPreviewView self = this.view;
                CameraLutRenderer renderer = self.renderer;
                CameraLutPreviewView owner = renderer.view;
                // If the renderer is already enabled, the current frame's generation, texture and
                // surface are handed to a TaskRunnable of mode 5 on the owner's main handler; if
                // there is no current frame, nothing happens.
                if (renderer.enabled) {
                    CameraInputSurface currentFrame = renderer.currentFrame;
                    if (currentFrame != null) {
                        long generation = currentFrame.generation;
                        SurfaceTexture surfaceTexture = currentFrame.surfaceTexture;
                        Surface surface = currentFrame.surface;
                        owner.mainHandler.post(new TaskRunnable(owner, surfaceTexture, surface, generation, 5));
                    }
                } else {
                    // If the renderer is not yet enabled, it is switched on, and the OES pipeline
                    // is set up immediately only if a dual program exists (nonzero) and the EGL
                    // surface is ready.
                    renderer.enabled = true;
                    if (renderer.dualProgram != 0 && owner.eglState.surfaceReady) {
                        renderer.initOesPipelineOrFallback();
                    }
                }

                return Unit.INSTANCE;
            }

            case 3: {
                CameraLutPreviewView self = this.view;
                // The frame is released before the EGL surface it draws into.
                self.renderer.releaseSurfaceFrame();
                self.eglState.releaseSurface();
                return Unit.INSTANCE;
            }

            default: {
                CameraLutPreviewView self = this.view;
                CameraLutRenderer renderer = self.renderer;
                renderer.releaseSurfaceFrame();
                renderer.lastSourceId = -1L;
                return Unit.INSTANCE;
            }
        }
    }
}
