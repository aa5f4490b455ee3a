/*
 * Acts as a one-argument callback whose behaviour depends on kind. Kind 0 saves and restores a
 * scroll position around a drag. Kind 1 builds a QR camera view from a Context and may start it.
 * Any other kind fills a lazy list with one item per material of a theme. Each branch casts the
 * four untyped slots back in its own order, so callers must fill the slots to match. The view is
 * returned for kind 1 and Unit otherwise.
 */
package app.relight.debug

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import pelnerex.gallery.GalleryUiState
import pelnerex.gallery.PlayMaterialTheme
import app.photo.MediaStateUpdater
import app.postcard.NullFunction
import app.postcard.SelectableItemContent
import app.relight.QrCameraView
import java.util.Locale
import kotlinx.serialization.descriptors.a_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Single-argument UI callbacks; [kind] selects the behaviour. */
internal class UiCallbackLambda(
    private val kind: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?
) : Function1<Any?, Any?> {
    /**
     * Sets kind to 1 and puts cameraView in the third slot and lifecycleOwner in the fourth,
     * reversing their parameter order to match the order branch 1 reads them.
     */
    constructor(
        onQrDecoded: (String) -> Unit,
        onCameraError: MutableState<String>,
        lifecycleOwner: LifecycleOwner,
        cameraView: MutableState<QrCameraView?>
    ) : this(1, onQrDecoded, onCameraError, cameraView, lifecycleOwner)

    override fun invoke(p1: Any?): Any? {
        return when (kind) {
            0 -> {
                val resetScrollState = this.first as ScrollState
                val savedScrollPositionBeforeDrag = this.second as MutableState<Int?>
                val isUserDragging = this.third as MutableState<Boolean>
                val coroutineScope = this.fourth as CoroutineScope
                if (p1 as Boolean) {
                    // Only the first true of a drag records the position, so repeated true calls
                    // keep the pre-drag value.
                    if (savedScrollPositionBeforeDrag.value == null) {
                        savedScrollPositionBeforeDrag.value = resetScrollState.value
                    }
                    isUserDragging.value = true
                } else {
                    val scrollPos = savedScrollPositionBeforeDrag.value
                    savedScrollPositionBeforeDrag.value = null
                    isUserDragging.value = false
                    // scrollTo suspends, so the restore is launched in coroutineScope. A false
                    // with no earlier true finds no saved position and does not scroll.
                    if (scrollPos != null) {
                        coroutineScope.launch {
                            resetScrollState.scrollTo(scrollPos)
                        }
                    }
                }
                Unit
            }

            1 -> {
                val onQrDecoded = this.first as (String) -> Unit
                val onCameraError = this.second as MutableState<String>
                val cameraView = this.third as MutableState<QrCameraView?>
                val lifecycleOwner = this.fourth as LifecycleOwner
                val context = p1 as Context
                QrCameraView(context, onQrDecoded, MediaStateUpdater(onCameraError, 19)).also { view ->
                    cameraView.value = view
                    // The camera starts here only if the lifecycle is already STARTED or later. In
                    // an earlier state the view is stored but not started.
                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        view.start()
                    }
                }
            }

            else -> {
                val theme = this.first as PlayMaterialTheme
                val state = this.second as GalleryUiState
                val currentLocale = this.third as Locale
                val onMaterialSelected = this.fourth as Function2<*, *, *>
                val scope = p1 as LazyListScope
                val items = theme.materials
                // Adds one item per material, keyed and typed by lambdas over the same list. An
                // empty materials list adds no items.
                scope.items(
                    count = items.size,
                    key = IndexKeyLambda(items, 3, a_2(24)),
                    contentType = IndexContentTypeLambda(items, 3, NullFunction.INSTANCE),
                    itemContent = composableLambdaInstance(
                        -632812321,
                        true,
                        SelectableItemContent(
                            items,
                            state,
                            theme,
                            currentLocale,
                            onMaterialSelected
                        )
                    ) as @Composable LazyItemScope.(Int) -> Unit
                )
                Unit
            }
        }
    }
}
