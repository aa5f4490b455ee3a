package animal.collage.snapshot;

/**
 * Transformation contract applied to a working image.
 */
public interface CreativeHandler {

    CreativeVersionKey getKey();

    /**
     * Applies this handler's change to workingImage for the given entry.
     */
    void process(CreativeWorkingImage workingImage, CreativeEntry entry);
}
