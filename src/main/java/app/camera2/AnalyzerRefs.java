/*
 * Exposes the CameraCreativeV3HostSetup singleton as a constant named analyzer.
 */
package app.camera2;

public interface AnalyzerRefs {
    public static final CameraCreativeV3HostSetup analyzer = CameraCreativeV3HostSetup.INSTANCE;
}
