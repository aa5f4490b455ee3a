package loader;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.loader.FlutterLoader;

import java.util.concurrent.ExecutorService;

/**
 * The Flutter engine loader kept by the pooled injector (RelightSyncHelper.pooledInstance): it
 * starts neither initialized nor started and loads on the shared executor.
 */
public final class EngineLoader extends FlutterLoader {
    public FlutterJNI flutterJni;
    public ExecutorService executorService;
}
