package app.camera.overlay;

import android.content.Context;
import android.content.res.AssetManager;

import app.dart.DartEntrypointConfig;
import app.devicemodel.RelightSyncHelper;
import app.platform.RestorationState;
import bridge.BinaryReply;
import channels.Messenger;
import codec.BinaryMessageHandler;
import codec.EnvelopeCodec;
import codec.StringCodec;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.platform.h_2;
import io.flutter.plugin.platform.i_2;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One overlay engine: its native link, the executor that runs its Dart code and carries its
 * messages, the system channels the host drives, and the platform views it shows.
 */
public final class PlatformViewRegistry {
    /** Flags passed when an engine is spawned from another. */
    public static final long defaultFlags = 0L;

    public final Context context;
    public final FlutterJNI flutterJni;
    public final DartExecutor dartExecutor;
    public final NavigationChannel navigationChannel;
    public final LifecycleChannel lifecycleChannel;
    /** The flutter/restoration state; restoreState makes the framework wait for its data. */
    public final RestorationState holder;
    public final HashSet<PlatformViewListener> listeners = new HashSet<>();
    public final i_2 primaryViews;
    public final h_2 secondaryViews = new h_2();

    /**
     * A null flutterJni makes a new native link; an unattached one is attached here. Plugins are
     * registered by the caller, so registerPlugins is not acted on.
     */
    public PlatformViewRegistry(Context context, FlutterJNI flutterJni, i_2 platformViews, boolean registerPlugins,
            boolean restoreState) {
        this.context = context;
        this.flutterJni = flutterJni != null ? flutterJni : new FlutterJNI();
        if (!this.flutterJni.isAttached()) {
            this.flutterJni.attachToNative();
        }
        this.dartExecutor = new DartExecutor(this.flutterJni, context.getAssets());
        this.navigationChannel = new NavigationChannel(dartExecutor.binaryMessenger);
        this.lifecycleChannel = new LifecycleChannel(dartExecutor.binaryMessenger);
        this.holder = new RestorationState(dartExecutor.binaryMessenger, restoreState);
        this.primaryViews = platformViews;
    }

    /** Tells the listeners, takes the platform views out and releases the native link. */
    public final void destroy() {
        for (PlatformViewListener listener : listeners) {
            listener.detach();
        }
        primaryViews.d(true);
        flutterJni.detachFromNativeAndReleaseResources();
    }

    /** Runs the engine's Dart code and carries its platform messages. */
    public static final class DartExecutor implements Messenger, FlutterJNI.PlatformMessageHandler {
        public final FlutterJNI flutterJni;
        public final AssetManager assets;
        public final Messenger binaryMessenger = this;
        public final HashMap<String, BinaryMessageHandler> handlers = new HashMap<>();
        public boolean running;

        DartExecutor(FlutterJNI flutterJni, AssetManager assets) {
            this.flutterJni = flutterJni;
            this.assets = assets;
            flutterJni.setPlatformMessageHandler(this);
        }

        /** An executor runs one entrypoint; later calls are ignored. */
        public void executeDartEntrypoint(DartEntrypointConfig entrypoint, List<String> args) {
            if (running) {
                return;
            }
            flutterJni.runBundleAndSnapshotFromLibrary(entrypoint.entrypoint, entrypoint.function,
                    entrypoint.libraryPath, assets, args);
            running = true;
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply reply) {
            flutterJni.dispatchPlatformMessage(channel, message, reply);
        }

        /** A message from Dart goes to its channel's handler; a channel with none answers null. */
        @Override
        public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
            BinaryMessageHandler handler = handlers.get(channel);
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }

    /** The flutter/navigation method channel. */
    public static final class NavigationChannel {
        public final RelightSyncHelper channel;

        NavigationChannel(Messenger messenger) {
            channel = new RelightSyncHelper(messenger, "flutter/navigation", EnvelopeCodec.INSTANCE);
        }
    }

    /**
     * The flutter/lifecycle channel. state is 1 detached, 2 resumed, 3 inactive, 4 hidden or
     * 5 paused; a resumed engine without focus (visible false) is reported inactive. Only a
     * change of the reported state is sent.
     */
    public static final class LifecycleChannel {
        static final String[] NAMES = {null, "detached", "resumed", "inactive", "hidden", "paused"};
        public final RelightSyncHelper channel;
        public boolean visible = true;
        public int state;
        public int sentState;

        LifecycleChannel(Messenger messenger) {
            channel = new RelightSyncHelper(messenger, "flutter/lifecycle", StringCodec.INSTANCE);
        }

        public void sendState(int state, boolean visible) {
            if (this.state == state && this.visible == visible) {
                return;
            }
            this.state = state;
            this.visible = visible;
            int reported = state == 2 && !visible ? 3 : state;
            if (reported != sentState) {
                channel.putAsync("AppLifecycleState." + NAMES[reported], null);
                sentState = reported;
            }
        }
    }
}
