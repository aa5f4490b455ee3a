/*
 * Logs a telemetry event when Glide fails to load an onboarding image, tagged with that image's
 * index. Both callbacks return false, so Glide still does its own work in each case.
 */
package app.onboarding2

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import diagnostics.Tracer
import app.onboarding.LazyValueSupplier
import app.onboarding.OnboardingTelemetrySchemas

class ImageLoadListener(private val index: Int) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        // Returning false lets Glide go on to notify the target, so an error drawable set on the
        // request still shows.
        Tracer.event(OnboardingTelemetrySchemas.prepareMediaSchema, LazyValueSupplier("image", index, 0)).emit("media_prepare_failed")
        return false
    }

    /**
     * False lets Glide put the drawable into the view as usual.
     */
    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        return false
    }
}
