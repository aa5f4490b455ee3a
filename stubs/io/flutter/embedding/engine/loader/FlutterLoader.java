// Stand-in for the Flutter embedding's FlutterLoader: finds and starts the Flutter engine's native
// library and settings. No native engine runs here, so attaching only marks the loader started and
// initializing (which must follow it) marks it initialized; the settings go to no engine.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    public boolean initialized;
    public boolean started;

    /** Starts loading; a second call does nothing. */
    public void attach(Context applicationContext) {
        started = true;
    }

    /** Completes loading with the engine's command-line arguments; a second call does nothing. */
    public void initialize(Context applicationContext, String[] args) {
        if (initialized) {
            return;
        }
        if (!started) {
            throw new IllegalStateException("initialize must be called after attach");
        }
        initialized = true;
    }
}
