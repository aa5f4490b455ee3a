/*
 * Wraps a JPEG byte array, stored exactly as passed, with no copy.
 */
package app.camera;

public final class JpegData {
    public final byte[] data;

    public JpegData(byte[] data) {
        this.data = data;
    }
}
