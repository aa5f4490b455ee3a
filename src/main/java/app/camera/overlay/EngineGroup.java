/*
 * Keeps a list of engine objects: the first is built from scratch and later ones are spawned from
 * its JNI. The constructor initializes the pooled FlutterLoader if needed. createEngine reads its
 * settings from a NoticeVisibilityController, whose fields are reused as context, entrypoint,
 * initial route, Dart arguments and two flags. It then adds the new engine to the list and
 * registers a BucketCalculator listener on it.
 */
package app.camera.overlay;

import android.content.Context;

import app.dart.DartEntrypointConfig;
import app.devicemodel.RelightSyncHelper;
import ui.BaseActivity;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the engine pool.
 */
public final class EngineGroup {

    public final ArrayList engines = new ArrayList<>();

    public EngineGroup(final BaseActivity loader, final String[] args) {
        FlutterLoader pool = (FlutterLoader) RelightSyncHelper.Companion.getPooledInstance().holder;
        // Initialization runs only while the shared loader is uninitialized, and it uses the
        // application context rather than the activity.
        if (!pool.initialized) {
            pool.attach(loader.getApplicationContext());
            pool.initialize(loader.getApplicationContext(), args);
        }
    }

    public final PlatformViewRegistry createEngine(final NoticeVisibilityController config) {
        Context context = (Context) config.view;
        DartEntrypointConfig options = (DartEntrypointConfig) config.listener;
        String initialRoute = (String) config.onShow;
        List dartArgs = (List) config.onHide;
        io.flutter.plugin.platform.i_2 registry = new io.flutter.plugin.platform.i_2();
        boolean waitForMetadata = config.visible;
        boolean restoreState = config.animating;
        if (options == null) options = DartEntrypointConfig.createDefault();
        ArrayList pool = engines;
        PlatformViewRegistry engine;
        // With an empty list, the engine gets a null JNI, and its initial route is sent over the
        // navigation channel before the Dart entrypoint is executed.
        if (pool.size() == 0) {
            engine = new PlatformViewRegistry(context, null, registry, waitForMetadata, restoreState);
            if (initialRoute != null) engine.navigationChannel.channel.putValueAsync("setInitialRoute", initialRoute, null);
            engine.dartExecutor.executeDartEntrypoint(options, dartArgs);
        } else {
            // Otherwise the first listed engine is the spawn source, and its JNI must still be
            // attached or spawning throws IllegalStateException.
            PlatformViewRegistry source = (PlatformViewRegistry) pool.get(0);
            if (!source.flutterJni.isAttached()) throw new IllegalStateException("Spawn can only be called on a fully constructed FlutterEngine");
            // The spawned JNI receives the entrypoint, route and arguments directly, so this path
            // sends no separate setInitialRoute message.
            FlutterJNI newJni = source.flutterJni.spawn(options.function, options.libraryPath, initialRoute, dartArgs, PlatformViewRegistry.defaultFlags);
            engine = new PlatformViewRegistry(context, newJni, registry, waitForMetadata, restoreState);
        }
        pool.add(engine);
        BucketCalculator listener = new BucketCalculator(this, engine);
        engine.listeners.add(listener);
        return engine;
    }
}
