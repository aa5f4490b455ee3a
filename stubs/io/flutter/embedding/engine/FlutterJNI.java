// Stand-in for the Flutter engine's FlutterJNI: the app's link to the native Flutter engine. No
// native engine or Dart code runs here, so the link is plain: attaching marks it attached, a
// platform message the host sends to Dart is kept (channel, bytes and the reply it waits for) in
// messagesToDart, where the Dart side can read and answer it, and a message the Dart side sends on
// a channel (handlePlatformMessage) goes to the host's platform message handler, which hands it to
// the handler the host registered for that channel. As in the engine, a sent buffer's bytes are
// those before its position, and the receiver gets them from position 0.
package io.flutter.embedding.engine;

import android.content.res.AssetManager;

import bridge.BinaryReply;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class FlutterJNI {
    /** Receives the size of an image whose header was decoded for the engine at position. */
    public static void b(int width, int height, long position) {
    }

    /** Where the engine hands the messages that Dart sends on a channel. */
    public interface PlatformMessageHandler {
        void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply);
    }

    /** A message the host sent to Dart; the Dart side answers it through reply. */
    public static final class MessageToDart {
        public final String channel;
        public final ByteBuffer message;
        private final BinaryReply reply;

        MessageToDart(String channel, ByteBuffer message, BinaryReply reply) {
            this.channel = channel;
            this.message = message;
            this.reply = reply;
        }

        public void reply(ByteBuffer answer) {
            if (reply != null) {
                reply.reply(received(answer));
            }
        }
    }

    public final List<MessageToDart> messagesToDart = new ArrayList<>();
    private PlatformMessageHandler platformMessageHandler;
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

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        platformMessageHandler = handler;
    }

    public void dispatchPlatformMessage(String channel, ByteBuffer message, BinaryReply reply) {
        messagesToDart.add(new MessageToDart(channel, received(message), reply));
    }

    /** A message from Dart; a detached link or one with no handler answers null. */
    public void handlePlatformMessage(String channel, ByteBuffer message, BinaryReply reply) {
        if (!attached || platformMessageHandler == null) {
            reply.reply(null);
            return;
        }
        platformMessageHandler.handleMessageFromDart(channel, received(message), answer -> reply.reply(received(answer)));
    }

    public void prefetchDefaultFontManager() {
    }

    public void dispatchSemanticsAction(int action, Object data) {
    }

    public void dispatchSemanticsAction(int action, Object data, Object args) {
    }

    /** The bytes before the buffer's position, in a new buffer read from position 0. */
    private static ByteBuffer received(ByteBuffer sent) {
        if (sent == null) {
            return null;
        }
        ByteBuffer copy = ByteBuffer.allocateDirect(sent.position()).order(ByteOrder.nativeOrder());
        ByteBuffer bytes = sent.duplicate();
        bytes.flip();
        copy.put(bytes);
        copy.flip();
        return copy;
    }
}
