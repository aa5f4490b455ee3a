/*
 * Exposes the CameraCreativeV4HostSetup singleton as a constant named executor.
 */
package app.camera2;

public interface ExecutorRefs {
    public static final CameraCreativeV4HostSetup executor = CameraCreativeV4HostSetup.INSTANCE;
}
