/*
 * Wraps many small callbacks behind one Kotlin function type so that a single class can serve many
 * call sites. Each instance stores an integer kind, and invoke switches on it, casts the bound
 * receiver to the type that kind expects and calls into it. The superclass constructor arguments
 * record an owner class, a member name and a "()V" signature for the reference, but the kind alone
 * decides what invoke does. Kind 10 returns a quote, and every other kind returns Unit.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import ai.ellalin.lumaq.ui.settings.LumaQLoginActivity
import ai.ellalin.lumaq.ui.settings.LumaQSelroDexWebActivity
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity
import ai.ellalin.lumaq.ui.settings.LumaQSmsLoginActivity
import ai.ellalin.lumaq.ui.widgets.PostcardOverlayView
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import app.album2.PreviewState
import app.camera.creative.LayoutChangeListener
import app.camera6.CameraModeSheetController
import app.postcard.PostcardQuote
import app.prefs.SharedPrefsCache
import app.tuning.InferenceThreadSettings
import app.util.ToastUtils
import pelnerex.gallery.GalleryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.random.Random

/** Bound function reference whose [kind] selects the callback that [invoke] runs. */
class CallbackDispatcher : FunctionReferenceImpl, () -> Any? {
    /**
     * Selects the branch in invoke. It is fixed at construction, and in the receiver-based
     * constructor it also decides the owner and name chosen by the companion helpers.
     */
    @JvmField
    val kind: Int

    /**
     * Binds InferenceThreadSettings as the receiver and names the relight post-process clear for
     * kind 3 and the LiteRT CPU clear for any other kind. In invoke, kinds 2 and 3 ignore the
     * receiver and go to SharedPrefsCache directly.
     */
    constructor(kind: Int) : super(
        0,
        InferenceThreadSettings,
        InferenceThreadSettings::class.java,
        if (kind == 3) "clearRelightPostprocessThreadNum" else "clearLiteRtCpuThreadNum",
        if (kind == 3) "clearRelightPostprocessThreadNum()V" else "clearLiteRtCpuThreadNum()V",
        0
    ) {
        this.kind = kind
    }

    /**
     * Passes every reference attribute through unchanged, for callers that supply their own owner,
     * name and signature.
     */
    constructor(
        arity: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        kind: Int
    ) : super(arity, receiver, owner, name, signature, flags) {
        this.kind = kind
    }

    /**
     * Derives the owner and name from kind through the companion helpers. The signature is always
     * the name plus "()V", which matches the zero arity.
     */
    constructor(receiver: Any?, kind: Int) : super(
        0,
        receiver,
        referencedOwner(kind),
        referencedName(kind),
        referencedName(kind) + "()V",
        0
    ) {
        this.kind = kind
    }

    override fun invoke(): Any? {
        // Read once here. Every branch except 2 and 3 casts it, so a receiver of the wrong type
        // for the kind throws ClassCastException.
        val receiver = this.receiver
        when (kind) {
            0 -> {
                receiver as CapturedImageListActivity
                receiver.stopLargeComparison()
            }
            1 -> {
                receiver as CapturedImageListActivity
                receiver.finish()
                // Passing 0 for both animations after finish closes the list without a transition.
                receiver.overridePendingTransition(0, 0)
            }
            2 -> {
                SharedPrefsCache.removeRelight("litert_cpu_thread_num")
            }
            3 -> {
                SharedPrefsCache.removeRelight("relight_postprocess_thread_num")
            }
            // Toggles the overlay state and refreshes the preview.
            4 -> {
                receiver as PolaroidPhotoPreviewActivity
                // The flag is flipped before animating so the animation sees the new value.
                // Running this twice returns the controls to their starting state.
                receiver.controlsState.enabled = !receiver.controlsState.enabled
                receiver.animatePreviewControls()
            }
            // Turns the overlay state on if it is off.
            5 -> {
                receiver as PolaroidPhotoPreviewActivity
                // Unlike kind 4, this can only show the controls. When they are already enabled,
                // nothing is animated.
                if (!receiver.controlsState.enabled) {
                    receiver.controlsState.enabled = true
                    receiver.animatePreviewControls()
                }
            }
            6 -> {
                receiver as LumaQLoginActivity
                // Settings is opened before finish, and the toast uses the login activity as its
                // context while that activity is still alive.
                receiver.startActivity(
                    Intent(
                        receiver,
                        LumaQSettingsActivity::class.java
                    ).addFlags(603979776)
                )
                ToastUtils.showToast(
                    receiver,
                    receiver.getString(R.string.login_success),
                    0
                )
                receiver.finish()
            }
            7 -> {
                receiver as LumaQLoginActivity
                receiver.openSmsLoginPageAfterAgreement()
            }
            8 -> {
                receiver as LumaQLoginActivity
                receiver.startActivity(Intent(receiver, LumaQSmsLoginActivity::class.java))
            }
            9 -> {
                receiver as LumaQSelroDexWebActivity
                receiver.finish()
            }
            // Picks a random quote, numbered from 1.
            10 -> {
                receiver as PostcardOverlayView
                // An empty list yields number 0 with empty text instead of drawing from an empty
                // range.
                return if (receiver.quotes.isEmpty()) {
                    PostcardQuote(0, "")
                } else {
                    val index = when {
                        receiver.quotes.size == 1 -> 0
                        // With 4 quotes and quoteIndex 2, nextInt(3) gives 0, 1 or 2, and 2 is
                        // shifted to 3, so the result is 0, 1 or 3, never 2. A quoteIndex outside
                        // the list falls through to the plain draw over all quotes.
                        receiver.quoteIndex in 0..<receiver.quotes.size ->
                        // Skip the current index so the same quote is not picked twice in a row.
                            Random.nextInt(receiver.quotes.size - 1)
                                .let { if (it >= receiver.quoteIndex) it + 1 else it }
                        else -> Random.nextInt(receiver.quotes.size)
                    }
                    // The number carried is one more than the list position, so a picked index of
                    // 3 is reported as 4.
                    PostcardQuote(
                        index + 1,
                        receiver.quotes[index]
                    )
                }
            }
            // Returns the current selection as the import result if anything is selected.
            11 -> {
                receiver as AlbumImportPhotoPreviewActivity
                // With nothing selected, the screen stays open and no result is returned.
                if (receiver.selectionState.createSnapshot().selected.isNotEmpty()) {
                    receiver.returnResult(true)
                    receiver.finish()
                }
            }
            12 -> {
                receiver as AlbumImportPhotoPreviewActivity
                receiver.finish()
            }
            13 -> {
                receiver as AlbumImportPhotoPreviewActivity
                receiver.finish()
                receiver.overridePendingTransition(0, 0)
            }
            14 -> {
                receiver as PreviewState
                receiver.onBackRequested()
            }
            15 -> {
                receiver as PreviewState
                // When no asset is selected, the toggle is skipped.
                receiver.selectedAsset.value?.let { receiver.onToggleCurrent(it) }
            }
            16 -> {
                receiver as LQAlbumListActivity
                // mapTo builds a new ArrayList of the selected items' uris, in the order the
                // snapshot yields them.
                receiver.finishWithUris(receiver.selectionState.createSnapshot().selected.mapTo(ArrayList()) { it.uri })
            }
            // Waits for a pending layout before updating.
            17 -> {
                receiver as LQAlbumListActivity
                if (receiver.recyclerView.isLayoutRequested) {
                    // The indicator is not updated in this branch; that is left to the
                    // LayoutChangeListener built with the activity and 1.
                    receiver.recyclerView.addOnLayoutChangeListener(LayoutChangeListener(
                        receiver,
                        1
                    ))
                } else {
                    receiver.updateFastScrollIndicator()
                }
            }
            18 -> {
                (receiver as PelneRexGalleryActivity).finish()
            }
            19 -> {
                receiver as GalleryViewModel
                receiver.startLoading()
            }
            20 -> {
                receiver as GalleryViewModel
                // Assigns a copy with only prepareFailed cleared, so the state holder receives a
                // new value and all other fields are kept.
                receiver.state.value =
                    receiver.state.value.copy(prepareFailed = false)
            }
            21 -> {
                receiver as CameraModeSheetController
                // Down time and event time are both set to now, which gives a cancel event at (0,
                // 0) with no meta state.
                val uptimeMillis = SystemClock.uptimeMillis()
                val obtain = MotionEvent.obtain(
                    uptimeMillis,
                    uptimeMillis,
                    MotionEvent.ACTION_CANCEL,
                    0.0f,
                    0.0f,
                    0
                )
                // The finally block recycles the obtained event even if dispatch throws. The event
                // must not be used after that.
                try {
                    receiver.cameraListener.activity.dispatchPreviewTouch(obtain)
                } finally {
                    obtain.recycle()
                }
            }
            22 -> {
                receiver as CameraModeSheetController
                receiver.dismissDetailOverlay()
            }
            23 -> {
                // Kinds 23 and 24 run the same retouch request on the listener's activity.
                CameraCaptureActivity.requestRetouch((receiver as CameraModeListener).activity)
            }
            24 -> {
                CameraCaptureActivity.requestRetouch((receiver as CameraModeListener).activity)
            }
            25 -> {
                receiver as CameraModeSheetController
                receiver.dismissDetailOverlay()
            }
            26 -> {
                receiver as CameraModeSheetController
                receiver.refreshModeList(true)
            }
            else -> {
                // Every kind without its own branch, such as 27, ends here and dismisses the
                // detail overlay.
                receiver as CameraModeSheetController
                receiver.dismissDetailOverlay()
            }
        }
        // Every callback except kind 10 produces no value, so Unit is returned.
        return Unit
    }

    private companion object {
        /**
         * Kinds not listed fall back to the login activity as the owner.
         */
        fun referencedOwner(kind: Int): Class<*> = when (kind) {
            7, 8 -> LumaQLoginActivity::class.java
            9 -> LumaQSelroDexWebActivity::class.java
            12, 13 -> AlbumImportPhotoPreviewActivity::class.java
            18 -> PelneRexGalleryActivity::class.java
            19, 20 -> GalleryViewModel::class.java
            23, 24 -> CameraModeListener::class.java
            26, 27 -> CameraModeSheetController::class.java
            else -> LumaQLoginActivity::class.java
        }

        /**
         * Gives the member name recorded for the reference. Kinds without an entry get the
         * login-success name.
         */
        fun referencedName(kind: Int): String = when (kind) {
            7 -> "openSmsLoginPageAfterAgreement"
            8 -> "openSmsLoginPage"
            9, 12, 18 -> "finish"
            13 -> "finishWithoutTransition"
            19 -> "refresh"
            20 -> "dismissPrepareFailure"
            23, 24 -> "onCameraModeImportRetouchRequested"
            26 -> "refreshEmbeddedModePanel"
            27 -> "dismissDetailOverlay"
            else -> "returnToSettingsAfterLoginSuccess"
        }
    }
}
