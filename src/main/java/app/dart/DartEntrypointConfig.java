package app.dart;

/**
 * Where an engine starts its Dart code: the app bundle (entrypoint), the library (null for the
 * main library) and the function to run.
 */
public final class DartEntrypointConfig {
    public final String entrypoint;
    public final String libraryPath;
    public final String function;

    public DartEntrypointConfig(String entrypoint, String function) {
        this.entrypoint = entrypoint;
        this.libraryPath = null;
        this.function = function;
    }

    /** The app's bundled assets and its main() function. */
    public static DartEntrypointConfig createDefault() {
        return new DartEntrypointConfig("flutter_assets", "main");
    }
}
