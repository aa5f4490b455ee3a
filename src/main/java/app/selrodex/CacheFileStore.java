/*
 * Maps each cache key to an AtomicFile under the app's cache directory, with one file per
 * environment.
 */
package app.selrodex;

import android.content.Context;
import android.util.AtomicFile;

import com.google.gson.Gson;

import java.io.File;

public final class CacheFileStore {
    public static final Gson GSON = new Gson();
    public final File baseDirectory;

    public CacheFileStore(Context context) {
        baseDirectory = new File(context.getApplicationContext().getCacheDir(), "setting_operation_position");
    }

    public final AtomicFile fileFor(CacheKey key) {
        // Locale is not part of the path, so keys that differ only by locale share one file. The
        // resolve task deletes that file on read when the stored locale differs from the
        // request's.
        return new AtomicFile(new File(new File(new File(baseDirectory, key.environment.key), "schema_1"), "cache.json"));
    }
}
