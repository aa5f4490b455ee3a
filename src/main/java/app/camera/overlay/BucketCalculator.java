package app.camera.overlay;

/**
 * Takes an engine out of its group once the engine is destroyed.
 */
public final class BucketCalculator implements PlatformViewListener {
    public final EngineGroup group;
    public final PlatformViewRegistry engine;

    public BucketCalculator(EngineGroup group, PlatformViewRegistry engine) {
        this.group = group;
        this.engine = engine;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final void detach() {
        group.engines.remove(engine);
    }
}
