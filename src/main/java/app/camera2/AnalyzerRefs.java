package app.camera2;

/**
 * Exposes the CameraCreativeV3HostSetup singleton as a shared constant.
 */
public interface AnalyzerRefs {
    public static final CameraCreativeV3HostSetup analyzer = CameraCreativeV3HostSetup.INSTANCE;

    CameraCreativeHandshakeResponseV3 negotiateV3(CameraCreativeHandshakeRequestV3 request);

    CameraCreativeSnapshotV3 applyIntent(CameraCreativeIntentV3 intent);
}
