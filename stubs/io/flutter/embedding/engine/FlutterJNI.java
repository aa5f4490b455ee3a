// Stand-in for the Flutter engine's FlutterJNI: the app's link to the native Flutter engine. No
// native engine runs here, so it is never attached and the calls into the engine do nothing.
package io.flutter.embedding.engine;

import java.util.List;

public class FlutterJNI {
    /** Receives the size of an image whose header was decoded for the engine at position. */
    public static void b(int width, int height, long position) {
    }

    public boolean isAttached() {
        return false;
    }

    /** A new link for an engine spawned from this one; it is not attached either. */
    public FlutterJNI spawn(String entrypoint, String libraryPath, String initialRoute, List<String> dartArgs,
            long flags) {
        return new FlutterJNI();
    }

    public void prefetchDefaultFontManager() {
    }

    public void dispatchSemanticsAction(int action, Object data) {
    }

    public void dispatchSemanticsAction(int action, Object data, Object args) {
    }
}
