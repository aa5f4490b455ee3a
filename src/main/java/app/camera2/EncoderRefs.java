/*
 * Exposes the AppHostApiV2Setup singleton as a constant named encoder.
 */
package app.camera2;

public interface EncoderRefs {
    public static final AppHostApiV2Setup encoder = AppHostApiV2Setup.INSTANCE;
}
