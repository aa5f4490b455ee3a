/*
 * Glide listener for gallery thumbnail loads that only logs failures and never changes controller
 * state.
 */
package app.gallery;

import android.graphics.drawable.Drawable;

import app.util.Logger;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Logs failures when loading the gallery thumbnail.
 */
public final class GalleryThumbnailListener implements RequestListener {

    @Override // com.bumptech.glide.request.RequestListener
    public final boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
        Logger.log(5, "GalleryPreviewHelper", "postPreviewFile: gallery thumbnail load failed.", glideException);
        // Both callbacks return false, so Glide still delivers the result or the failure to the
        // target as usual.
        return false;
    }

    @Override // com.bumptech.glide.request.RequestListener
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource source, boolean isFirstResource) {
        Drawable drawable = (Drawable) resource;

        return false;
    }
}
