// Stand-in for the Flutter engine's FlutterJNI: the app's link to the native Flutter engine. No
// native engine runs here: attaching only marks the link attached, the calls into the engine do
// nothing, and a platform message gets a null reply, as from an engine with no handler for it.
package io.flutter.embedding.engine;

import android.content.res.AssetManager;

import bridge.BinaryReply;

import java.nio.ByteBuffer;
import java.util.List;

public class FlutterJNI {
    /** Receives the size of an image whose header was decoded for the engine at position. */
    public static void b(int width, int height, long position) {
    }

    private boolean attached;

    public boolean isAttached() {
        return attached;
    }

    public void attachToNative() {
        attached = true;
    }

    public void detachFromNativeAndReleaseResources() {
        attached = false;
    }

    /** A new attached link for an engine spawned from this one. */
    public FlutterJNI spawn(String entrypoint, String libraryPath, String initialRoute, List<String> dartArgs,
            long flags) {
        FlutterJNI spawned = new FlutterJNI();
        spawned.attachToNative();
        return spawned;
    }

    public void runBundleAndSnapshotFromLibrary(String bundlePath, String entrypointFunctionName,
            String pathToEntrypointFunction, AssetManager assetManager, List<String> entrypointArgs) {
    }

    public void dispatchPlatformMessage(String channel, ByteBuffer message, BinaryReply reply) {
        if (reply != null) {
            reply.reply(null);
        }
    }

    public void prefetchDefaultFontManager() {
    }

    public void dispatchSemanticsAction(int action, Object data) {
    }

    public void dispatchSemanticsAction(int action, Object data, Object args) {
    }
}
