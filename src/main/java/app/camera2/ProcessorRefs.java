/*
 * Exposes the AppHostApiSetup singleton as a constant named processor.
 */
package app.camera2;

public interface ProcessorRefs {
    public static final AppHostApiSetup processor = AppHostApiSetup.INSTANCE;
}
