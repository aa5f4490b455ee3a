/*
 * Hands each new RAW image from an ImageReader to a RawJpegCaptureCoordinator. Mode 0 feeds the
 * main RAW path through onRawAvailable, and any other mode feeds the source candidate through
 * onCandidateRawAvailable. If acquiring or handing over throws an Exception, mode 0 falls back to
 * the legacy path, clears held images and tries delivery under the coordinator's lock. The
 * candidate mode instead fails the candidate submit and tries delivery. The image is closed here
 * only when the handoff did not succeed.
 */
package app.camera;

import android.media.Image;
import android.media.ImageReader;

import app.util.Logger;

public final class RawImageListener implements ImageReader.OnImageAvailableListener {
    public final int mode;
    public final RawJpegCaptureCoordinator controller;

    public RawImageListener(RawJpegCaptureCoordinator controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        switch (this.mode) {
            case 0:
                RawJpegCaptureCoordinator camera = this.controller;
                // Stays null until acquired, so the close checks below skip an image that was
                // never obtained.
                Image image = null;
                try {
                    try {
                        image = reader.acquireNextImage();
                        // On success the request takes over the image and closes it itself.
                        camera.onRawAvailable(image);
                        // Returning here bypasses the close below and leaves the image open for
                        // the coordinator.
                        return;
                    } catch (Exception error) {
                        Logger.log(5, "CameraManagerHelper", "takePicture.onRawImageAvailable: " + error.getMessage(), error);
                        synchronized (camera) {
                            camera.fallBackToLegacy("reader_error", error);
                            camera.clearAllImages();
                            camera.deliverIfReady(false);
                        }
                    }
                } catch (Throwable failure) {
                    if (image != null) {
                        image.close();
                    }
                    throw failure;
                }
                // Reached after a caught Exception. Closing the image frees a reader slot for the
                // next frame.
                if (image != null) {
                    image.close();
                }
                break;
            default:
                RawJpegCaptureCoordinator camera2 = this.controller;
                Image image2 = null;
                try {
                    try {
                        image2 = reader.acquireNextImage();
                        // On success the request takes over the image and closes it itself.
                        camera2.onCandidateRawAvailable(image2);
                        return;
                    } catch (Exception error) {
                        Logger.log(5, "CameraManagerHelper", "controlledRawSourceCandidate.onRawImageAvailable: failed.", error);
                        // The candidate path records the failure without switching the main
                        // capture to legacy.
                        camera2.failCandidateSubmit("reader_error", error);
                        camera2.deliverIfReady(false);
                    }
                } catch (Throwable failure) {
                    if (image2 != null) {
                        image2.close();
                    }
                    throw failure;
                }
                if (image2 != null) {
                    image2.close();
                }
                break;
        }
    }
}
