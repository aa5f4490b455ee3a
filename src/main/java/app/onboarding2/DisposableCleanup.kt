/*
 * Releases what an onboarding effect set up when Compose disposes it, with kind choosing the
 * teardown. Kinds 0 and 1 detach a lifecycle observer and then free a player or a camera view; any
 * other value marks a flag false and clears an image load.
 */
package app.onboarding2

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import app.postcard.BitmapLoadTarget
import app.relight.QrCameraView
import com.bumptech.glide.RequestManager
import kotlin.jvm.internal.Ref

internal class DisposableCleanup(
    private val owner: Any,
    private val kind: Int,
    private val observer: Any,
    private val resource: Any,
) : DisposableEffectResult {
    override fun dispose() {
        when (kind) {
            0 -> {
                (owner as LifecycleOwner).lifecycle.removeObserver(observer as PlayerLifecycleObserver)
                (resource as ExoPlayer).release()
            }
            1 -> {
                (owner as LifecycleOwner).lifecycle.removeObserver(observer as PlayerLifecycleObserver)
                // The holder is left null afterwards, so the kind-1 observer's null-safe calls and
                // any other reader of the holder see no view.
                val holder = resource as MutableState<Any?>
                (holder.value as QrCameraView?)?.apply {
                    stop()
                    scanner.close()
                }
                holder.value = null
            }
            else -> {
                (owner as Ref.BooleanRef).element = false
                (observer as RequestManager).clear(resource as BitmapLoadTarget)
            }
        }
    }
}
