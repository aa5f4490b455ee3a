/*
 * Captures the arguments for PhotoProcessor.loadAssetBitmap (context, asset name, size, version,
 * crop rectangle and flip flag) and makes that call only when invoke runs, returning the result as
 * an Object. Every invoke repeats the load, since nothing is cached here.
 */
package app.camera6;

import android.content.Context;
import android.graphics.Rect;

import kotlin.jvm.functions.Function0;

public final class DeferredRectCall implements Function0 {
    public final Context context;
    public final String assetName;
    public final int size;
    public final int version;
    public final Rect crop;
    public final boolean flip;

    public DeferredRectCall(Context context, String assetName, int size, int version, Rect crop, boolean flip) {
        this.context = context;
        this.assetName = assetName;
        this.size = size;
        this.version = version;
        this.crop = crop;
        this.flip = flip;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return PhotoProcessor.loadAssetBitmap(this.context, this.assetName, this.size, this.version, this.crop, this.flip);
    }
}
