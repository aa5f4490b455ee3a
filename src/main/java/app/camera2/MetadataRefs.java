/*
 * Exposes the MaterialHostApiSetup singleton as a constant named metadata.
 */
package app.camera2;

public interface MetadataRefs {
    public static final MaterialHostApiSetup metadata = MaterialHostApiSetup.INSTANCE;
}
