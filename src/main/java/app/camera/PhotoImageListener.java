/*
 * Receives each available image from a reader, copies the bytes of its first plane into a new
 * array and passes them to the coordinator's onJpegAvailable. The copy is needed because an
 * Image's buffers are no longer valid once it is closed, and the finally block always closes an
 * acquired image. Any exception, including one thrown by onJpegAvailable, is logged and reported
 * through failDelivery.
 */
package app.camera;

import app.util.Logger;

import android.media.Image;
import android.media.ImageReader;

import java.nio.ByteBuffer;

public final class PhotoImageListener implements ImageReader.OnImageAvailableListener {
    public final CameraController camera;
    public final RawJpegCaptureCoordinator callback;

    public PhotoImageListener(CameraController camera, RawJpegCaptureCoordinator callback) {
        this.camera = camera;
        this.callback = callback;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        RawJpegCaptureCoordinator jpegCallback = this.callback;
        Logger.info("CameraManagerHelper", "takePicture.onImageAvailable");
        Image image = null;
        try {
            image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            int remaining = buffer.remaining();
            byte[] bytes = new byte[remaining];
            buffer.get(bytes);
            Logger.info("CameraManagerHelper", "takePicture.onImageAvailable: captured " + remaining + " bytes");
            jpegCallback.onJpegAvailable(bytes);
        } catch (Exception error) {
            Logger.log(5, "CameraManagerHelper", "takePicture.onImageAvailable: " + error.getMessage(), error);
            jpegCallback.failDelivery(error);
        } finally {
            if (image != null) {
                image.close();
            }
        }
    }
}
