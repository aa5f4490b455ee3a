package app.camera6;

/**
 * Holds a shared MainInterfaceAppearance instance.
 */
public abstract class FrameConstants {

    /**
     * A single instance is created at class load and shared by every user.
     */
    public static final MainInterfaceAppearance EMPTY = new MainInterfaceAppearance();
}
