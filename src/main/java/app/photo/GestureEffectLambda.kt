/*
 * Runs one of several suspend bodies chosen by `type`, casting `captured` and `target` to whatever
 * that branch needs. The casts are unchecked, so pairing a type with the wrong kinds of values
 * throws ClassCastException when invoked. The branches cover press tracking, taps, loading cache
 * stats, scroll following and clamping, focus with the keyboard, scrolling a category list, and a
 * callback deferred by two frames. Branches that detect gestures or collect a flow keep suspending
 * until their coroutine is cancelled.
 */
package app.photo

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import app.relight.debug.CacheBackupRepository
import app.relight.debug.ScrollToLambda
import app.relight.debug.loadCacheStats
import pelnerex.gallery.GalleryUiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

// Suspend bodies picked by type; captured and target are the values each body works on.
class GestureEffectLambda(
    private val type: Int,
    private val captured: Any?,
    private val target: Any?,
) {
    suspend operator fun invoke() {
        when (type) {
            // The flag is true while a press is down; tryAwaitRelease returns on release or on
            // cancellation, so the flag goes back to false either way.
            0 -> (captured as MutableState<Boolean>).let { pressed ->
                (target as PointerInputScope).detectTapGestures(onPress = {
                    pressed.value = true
                    tryAwaitRelease()
                    pressed.value = false
                })
            }
            1 -> (captured as MutableState<app.relight.debug.CacheBackupStats>).let { status -> loadCacheStats(target as CacheBackupRepository, status) }
            2 -> (captured as () -> Unit).let { open -> (target as PointerInputScope).detectTapGestures(onTap = { open() }) }
            3 -> (captured as MutableState<Boolean>).let { log ->
                val scroll = target as ScrollState
                // The flag is read once, at invoke time; if it is false, nothing is collected.
                // collectLatest cancels a scroll still running when maxValue changes again.
                if (log.value) {
                    snapshotFlow { scroll.maxValue }
                        .distinctUntilChanged()
                        .collectLatest { app.relight.debug.ScrollToLambda(scroll)(it) }
                }
            }
            // Clamps the target into 0..maxValue; for example 500 with a maxValue of 320 scrolls
            // to 320, and -4 scrolls to 0.
            4 -> (captured as Int).let { index -> (target as ScrollState).animateScrollTo(index.coerceIn(0, target.maxValue)) }
            5 -> (target as FocusRequester).let { focusRequester ->
                focusRequester.requestFocus()
                // The keyboard is shown only after a 100 ms pause that follows the focus request;
                // a null controller skips the show.
                delay(100)
                (captured as SoftwareKeyboardController?)?.show()
            }
            6 -> (captured as LazyListState).let { listState ->
                val state = target as GalleryUiState
                // indexOfFirst gives -1 when no category has the selected id, and takeIf drops it,
                // so the list does not scroll.
                state.categories.indexOfFirst { it.id == state.selectedCategoryId }.takeIf { it >= 0 }?.let { index ->
                    listState.animateScrollToItem(index)
                }
            }
            else -> (captured as MutableState<Boolean>).let { moving ->
                if (moving.value) {
                    // Wait two frames, then run the callback held at that moment.
                    withFrameNanos { }
                    // The State is read only after the second frame, so any callback swapped in
                    // during those frames is the one that runs.
                    withFrameNanos { }
                    (target as State<() -> Unit>).value.invoke()
                }
            }
        }
    }
}
