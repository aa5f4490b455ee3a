/*
 * Bound two-argument function whose behaviour is picked by kind. Kinds 0 to 5 cast the receiver to
 * six different processor types and call buildRenderSpec with two ints. Kind 6 sets an HTTP
 * request header, and kinds 7 to 12 carry out UI actions on pager, list, debug, login, preview and
 * album screens. Any other kind calls loadMaterial. Arguments arrive untyped and are cast per
 * branch, so a wrong receiver or argument type throws ClassCastException. The secondary
 * constructor fills the reflective owner, name and signature from kind through the companion
 * helpers.
 */
package app.render

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import ai.ellalin.lumaq.diagnostics.CaptureOutputAttributes
import ai.ellalin.lumaq.ui.settings.LumaQABTestDebugActivity
import ai.ellalin.lumaq.ui.settings.LumaQLoginActivity
import android.animation.ValueAnimator
import android.content.Intent
import android.view.View
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.MaterialLoader
import pelnerex.gallery.PlayMaterial
import app.album2.DeferredActionRunnable
import app.album2.PhotoAsset
import app.album2.PreviewState
import app.camera.creative.CleanupRunnable
import app.gesture.PhotoPagerView
import app.model2.ExperimentDebugConfig
import app.model2.DefaultItems
import app.model2.VariantOverrideGate
import app.postcard.ValueMapper
import app.image.RelightCallback
import app.relight.debug.LoginConflictDialogState
import app.util.ToastUtils
import com.google.android.material.motion.b_2
import diagnostics.Tracer
import java.net.HttpURLConnection
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound two-argument function reference that dispatches on [kind] to the referenced member.
 */
class FunctionAdapter(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(
    arity,
    receiver,
    owner,
    name,
    signature,
    flags,
), Function2<Any?, Any?, Any?> {

    /**
     * Always builds a bound reference with arity 2 and flags 0. Only kinds 10 to 13 get their own
     * owner, name and signature; every other kind shares the setOverride entries.
     */
    constructor(receiver: Any?, kind: Int) : this(
        2,
        receiver,
        ownerOf(kind),
        nameOf(kind),
        signatureOf(kind),
        0,
        kind,
    )

    /**
     * receiver is the object bound at construction. Each branch returns that member's result, or
     * Unit for the UI actions.
     */
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> {
                // Casting to Number before toInt accepts any boxed numeric type. For example, Long
                // 1080L becomes 1080 and Double 2.9 becomes 2.
                val p1 = (p1 as Number).toInt()
                val p2 = (p2 as Number).toInt()
                val receiver = receiver as NormalCameraProcessor

                receiver.buildRenderSpec(p1, p2)
            }
            1 -> {
                val p1 = (p1 as Number).toInt()
                val p2 = (p2 as Number).toInt()
                val receiver = receiver as NormalCameraProcessor2

                receiver.buildRenderSpec(p1, p2)
            }
            2 -> {
                val p1 = (p1 as Number).toInt()
                val p2 = (p2 as Number).toInt()
                val receiver = receiver as CameraModePhotoProcessor

                receiver.buildRenderSpec(p1, p2)
            }
            3 -> {
                val p1 = (p1 as Number).toInt()
                val p2 = (p2 as Number).toInt()
                val receiver = receiver as NormalCameraPhotoProcessor

                receiver.buildRenderSpec(p1, p2)
            }
            4 -> {
                val p1 = (p1 as Number).toInt()
                val p2 = (p2 as Number).toInt()
                val receiver = receiver as NormalPhotoProcessor

                receiver.buildRenderSpec(p1, p2)
            }
            5 -> {
                val p1 = (p1 as Number).toInt()
                val p2 = (p2 as Number).toInt()
                val receiver = receiver as SnowPhotoProcessor

                receiver.buildRenderSpec(p1, p2)
            }
            6 -> {
                val p1 = p1 as String?
                val p2 = p2 as String?
                val receiver = receiver as HttpURLConnection

                receiver.setRequestProperty(p1, p2)
            }
            7 -> {
                val p1 = p1 as View
                val p2 = p2 as Boolean
                val receiver = receiver as PhotoPagerView

                // The view argument is cast but not used; only the Boolean reaches
                // onDragDismissReleased.
                receiver.onDragDismissReleased.invoke(p2)
                Unit
            }
            8 -> {
                val p1 = p1 as String
                val p2 = p2 as String
                val receiver = receiver as CapturedImageListActivity

                val repository = receiver.recordLookup
                // p1 goes into the callback, while p2 is the id looked up in recordLookup.
                val operation = RelightCallback(p1, receiver, 11)
                // The operation only runs when the record is still known.
                val record = repository.findRecord(p2)
                if (record != null) {
                    operation.invoke(record)
                }
                Unit
            }
            9 -> {
                val p1 = p1 as String
                val p2 = p2 as String?
                val receiver = receiver as LumaQABTestDebugActivity

                // The first gate whose experimentId equals p1 is used. An unknown id does nothing
                // and shows no toast.
                val config = (DefaultItems.items as List<VariantOverrideGate>).firstOrNull { it.experimentId == p1 }
                if (config != null) {
                    // On every path the trace started here ends exactly once: fail on a thrown
                    // RuntimeException or a false result, succeed otherwise.
                    val trace = Tracer.begin(ExperimentDebugConfig.debugConfig, CaptureOutputAttributes(p1, p2, 1))
                    val saved = try {
                        config.applyOverride(p2)
                    } catch (e: RuntimeException) {
                        trace.fail("override_persist_failed")
                        ToastUtils.showToast(receiver, receiver.getString(R.string.ab_test_override_save_failed), 0)
                        // This returns from invoke itself, so the rest of the branch is skipped
                        // after a failed save.
                        return Unit
                    }
                    if (!saved) {
                        trace.fail("override_persist_failed")
                        ToastUtils.showToast(receiver, receiver.getString(R.string.ab_test_override_save_failed), 0)
                    } else {
                        trace.succeed()
                        // The experiment list is reloaded only after a successful save.
                        receiver.loadExperiments()
                    }
                }
                Unit
            }
            10 -> {
                val p1 = p1 as String?
                val p2 = p2 as () -> Unit
                val receiver = receiver as LumaQLoginActivity

                // Stores the message and the callback together as the activity's dialog state.
                receiver.loginConflictDialog = LoginConflictDialogState(p1, p2)
                Unit
            }
            11 -> {
                val p1 = p1 as View
                val p2 = p2 as Boolean
                val receiver = receiver as PreviewState

                if (p2) {
                    // Slide the view out of sight, then finish the dismissal.
                    p1.animate()
                        .translationY(maxOf(p1.translationY, p1.height.toFloat()))
                        .setDuration(180L)
                        .withEndAction(DeferredActionRunnable(receiver.onDragDismissCompleted, 1))
                        .start()
                } else {
                    // Snap the view back and restore its scale.
                    p1.animate()
                        .translationY(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(180L)
                        .withEndAction(CleanupRunnable(receiver.onDragDismissCancelled, 13))
                        .start()
                    // Any earlier scale animator is cancelled first so two animators never drive
                    // scale at once. The new one runs from the current scale to 1 over the same
                    // 180 ms as the snap-back.
                    receiver.animator?.cancel()
                    val animator = ValueAnimator.ofFloat(receiver.scale.floatValue, 1f)
                    animator.duration = 180L
                    animator.addUpdateListener(b_2(receiver, 6))
                    animator.start()
                    // The reference is kept so the next cancel in this branch can stop this
                    // animator.
                    receiver.animator = animator
                }
                Unit
            }
            12 -> {
                val p1 = p1 as PhotoAsset
                (p2 as Number).toInt()
                val receiver = receiver as LQAlbumListActivity

                val album = receiver.selectedAlbum
                // The preview opens only with a selected album and at least one loaded asset;
                // otherwise the tap does nothing.
                if (album != null && receiver.assets.isNotEmpty()) {
                    receiver.fastScrollIndicator.hideImmediately()
                    val launcher = receiver.settingsLauncher
                    val albumId = album.id
                    val mediaFilter = receiver.mediaFilter()
                    val initialAssetId = p1.id
                    // The selection is read from a snapshot taken now, so later changes don't
                    // affect the launched intent.
                    val selectedAssetIds = receiver.selectionState.createSnapshot().selected.map { it.id }
                    val intent = Intent(receiver, AlbumImportPhotoPreviewActivity::class.java)
                    intent.putExtra("ai.ellalin.lumaq.albumimport.preview.EXTRA_ALBUM_ID", albumId)
                    intent.putExtra("ai.ellalin.lumaq.albumimport.preview.EXTRA_MEDIA_FILTER", mediaFilter.name)
                    intent.putExtra("ai.ellalin.lumaq.albumimport.preview.EXTRA_INITIAL_ASSET_ID", initialAssetId)
                    // Selected ids are kept only where ValueMapper(8) returns true, then
                    // de-duplicated in first-seen order and capped at 9. For example, [5, 5, 7]
                    // with both passing becomes [5, 7].
                    intent.putExtra(
                        "ai.ellalin.lumaq.albumimport.preview.EXTRA_SELECTED_ASSET_IDS",
                        selectedAssetIds.asSequence()
                            .filter { ValueMapper(8)(it) as Boolean }
                            .distinct()
                            .take(9)
                            .toList()
                            .toLongArray(),
                    )
                    launcher.launch(intent)
                }
                Unit
            }
            else -> {
                val p1 = p1 as PelneRexIdentity
                val p2 = p2 as PlayMaterial
                val receiver = receiver as MaterialLoader

                // This branch also handles kind 13 and any value not matched above.
                receiver.loadMaterial(p1, p2)
            }
        }
    }

    private companion object {
        /**
         * ownerOf, nameOf and signatureOf use the same set of kinds, so their results must stay in
         * step when a kind is added.
         */
        fun ownerOf(kind: Int): Class<*> {
            return when (kind) {
                13 -> MaterialLoader::class.java
                10 -> LumaQLoginActivity::class.java
                11 -> PreviewState::class.java
                12 -> LQAlbumListActivity::class.java
                else -> LumaQABTestDebugActivity::class.java
            }
        }

        fun nameOf(kind: Int): String {
            return when (kind) {
                13 -> "prepare"
                10 -> "showLoginConflictDialog"
                11 -> "finishDragDismiss"
                12 -> "openPhotoPreview"
                else -> "setOverride"
            }
        }

        /**
         * JVM method descriptors, in which Z marks a boolean parameter and V a void return.
         */
        fun signatureOf(kind: Int): String {
            return when (kind) {
                13 -> "prepare(Lai/ellalin/lumaq/pelnerex/PelneRexIdentity;Lai/ellalin/lumaq/pelnerex/PlayMaterial;)Lai/ellalin/lumaq/pelnerex/PelneRexPreparedMaterial;"
                10 -> "showLoginConflictDialog(Ljava/lang/String;Lkotlin/jvm/functions/Function0;)V"
                11 -> "finishDragDismiss(Landroid/view/View;Z)V"
                12 -> "openPhotoPreview(Lai/ellalin/lumaq/albumimport/LQPhotoAsset;I)V"
                else -> "setOverride(Ljava/lang/String;Ljava/lang/String;)V"
            }
        }
    }
}
