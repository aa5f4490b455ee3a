package app.render;

public interface CropFactory extends ProcessingStep {
    /**
     * Builds the render spec for the given output width and height.
     */
    NormalCameraRenderSpec buildRenderSpec(int width, int height);
}
