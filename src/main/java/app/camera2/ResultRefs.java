/*
 * Exposes the CameraCreativeHostApi Companion object as a constant named result.
 */
package app.camera2;

public interface ResultRefs {
    public static final CameraCreativeHostApi.Companion result = CameraCreativeHostApi.Companion;
}
