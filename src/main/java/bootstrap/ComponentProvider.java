package bootstrap;

/**
 * The component factory the pooled injector (RelightSyncHelper.pooledInstance) keeps as its store;
 * kind tells which components it makes (the injector uses kind 2).
 */
public final class ComponentProvider {
    public final int kind;

    public ComponentProvider(int kind) {
        this.kind = kind;
    }
}
