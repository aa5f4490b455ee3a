package app.render;

public interface CropFactory extends ProcessingStep {
    /**
     * Builds the crop for the given output width and height.
     */
    FeedbackException createCrop(int width, int height);
}
