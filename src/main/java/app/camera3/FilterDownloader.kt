@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.camera3

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.PolaroidRecentlyDeletedPreviewActivity
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.getCurrentCompositeKeyHash
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import app.platform.ComposeNodeHelper
import app.postcard.PostcardConfig
import app.postcard.PostcardTextUtils
import app.relight.debug.OtpDigitCell
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.selects.SelectInstance
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl

// Shared three-argument callback; `variant` selects which behaviour runs on `target`.
class FilterDownloader(
    @JvmField val target: Any?,
    @JvmField val variant: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Variants 0 and 1 differ only in the activity type, so a change to the drag math must be made
     * in both.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        var result: Any?
        when (variant) {
            0 -> {
                val activity = target as PolaroidPhotoPreviewActivity
                val imageView = p1 as View
                val offsetY = p2 as Float
                val progress = p3 as Float
                // Running animations are cancelled first so they cannot overwrite the drag values
                // set below on a later frame.
                imageView.animate().cancel()
                activity.previewBackdrop.animate().cancel()
                imageView.setTranslationY(offsetY)
                // Progress 0 gives scale 1; progress 1 gives 1 / 2.2, about 0.45.
                val scale: Float = 1f / (1.2f * progress + 1f)
                imageView.setScaleX(scale)
                imageView.setScaleY(scale)
                // Backdrop fades more slowly than the image shrinks: progress 1 gives alpha 0.5.
                activity.previewBackdrop.setAlpha(1f / (progress + 1f))
                result = Unit
            }
            1 -> {
                val activity = target as PolaroidRecentlyDeletedPreviewActivity
                val imageView = p1 as View
                val offsetY = p2 as Float
                val progress = p3 as Float
                imageView.animate().cancel()
                activity.previewBackdrop.animate().cancel()
                imageView.setTranslationY(offsetY)
                val scale: Float = 1f / (1.2f * progress + 1f)
                imageView.setScaleX(scale)
                imageView.setScaleY(scale)
                activity.previewBackdrop.setAlpha(1f / (progress + 1f))
                result = Unit
            }
            2 -> {
                // Variants 2 to 4 only forward to the coroutine helpers and return their results
                // unchanged.
                result = CancellableContinuationImpl.a(target as Function1<*, *>, p1 as Throwable, p2, p3 as CoroutineContext)
            }
            3 -> {
                result = MutexImpl.c(target as MutexImpl, p1 as SelectInstance<*>, p2, p3)
            }
            4 -> {
                result = SemaphoreAndMutexImpl.a(target as SemaphoreAndMutexImpl, p1 as Throwable, p2 as Unit, p3 as CoroutineContext)
            }
            5 -> {
                val code = target as String
                @Suppress("UNCHECKED_CAST")
                val innerTextField = p1 as Function2<Composer, Int, Unit>
                val composer = p2 as Composer
                var changed = p3 as Int
                // When the caller gives no change bits for the text-field lambda, they are worked
                // out here: 4 if the instance changed, 2 if not.
                if ((changed and 6) == 0) {
                    changed = changed or (if (composer.changedInstance(innerTextField)) 4 else 2)
                }
                // Skips when the lambda is known unchanged and no forced recompose bit is set; the
                // else branch must then skip to the group end.
                if (composer.shouldExecute((changed and 0x13) != 18, changed and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(-1353767421, changed, -1, "ai.ellalin.lumaq.ui.settings.SmsOtpCodeSection.<anonymous>.<anonymous> (LumaQOtpLoginScreen.kt:245)")
                    }

                    // Outer box holding the digit row and the invisible text field
                    val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val boxKeyHash = getCurrentCompositeKeyHash(composer, 0)
                    val boxLocals = composer.currentCompositionLocalMap
                    val boxModifier = materializeModifier(composer, Modifier)
                    val boxConstructor = ComposeUiNode.Constructor
                    // Throws when there is no applier, before any node is created or reused.
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(boxConstructor)
                    } else {
                        composer.useNode()
                    }
                    val boxSetKeyHash = ComposeNodeHelper.applyPolicyAndLocals(ComposeUiNode.Companion, composer, boxPolicy, composer, boxLocals)
                    // The key hash is only rewritten on first insertion or when the remembered
                    // value differs.
                    if (composer.inserting || composer.rememberedValue() != boxKeyHash) {
                        ComposeNodeHelper.updateCompositeKeyHash(boxSetKeyHash, boxKeyHash, composer, boxKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(boxModifier, ComposeUiNode.SetModifier)
                    val boxScope = BoxScopeInstance

                    // Row of the four visible digit cells
                    val rowModifier = Modifier.fillMaxWidth().padding(horizontal = 36.dp)
                    val rowPolicy = rowMeasurePolicy(Arrangement.SpaceBetween, Alignment.Top, composer, 6)
                    val rowKeyHash = getCurrentCompositeKeyHash(composer, 0)
                    val rowLocals = composer.currentCompositionLocalMap
                    val rowMaterialized = materializeModifier(composer, rowModifier)
                    val rowConstructor = ComposeUiNode.Constructor
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(rowConstructor)
                    } else {
                        composer.useNode()
                    }
                    val rowSetKeyHash = ComposeNodeHelper.applyPolicyAndLocals(ComposeUiNode.Companion, composer, rowPolicy, composer, rowLocals)
                    if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
                        ComposeNodeHelper.updateCompositeKeyHash(rowSetKeyHash, rowKeyHash, composer, rowKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(rowMaterialized, ComposeUiNode.SetModifier)
                    composer.startReplaceGroup(268709126)
                    // Always four cells. Missing positions show an empty string, and digits past
                    // the fourth are not shown.
                    for (index in 0 until 4) {
                        val digit: String = code.getOrNull(index)?.toString() ?: ""
                        // Only the cell at min(length, 3) gets true: code "12" flags cell 2, and
                        // four or more digits keep flagging cell 3.
                        OtpDigitCell(digit, index == minOf(code.length, 3), composer, 0)
                    }
                    composer.endReplaceGroup()
                    // Closes the row only; the outer box is still open for the overlay.
                    composer.endNode()

                    // Fully transparent box that fills the parent and hosts the real text field
                    val overlayModifier = with(boxScope) { Modifier.matchParentSize() }.alpha(0f)
                    val overlayPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val overlayKeyHash = getCurrentCompositeKeyHash(composer, 0)
                    val overlayLocals = composer.currentCompositionLocalMap
                    val overlayMaterialized = materializeModifier(composer, overlayModifier)
                    val overlayConstructor = ComposeUiNode.Constructor
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(overlayConstructor)
                    } else {
                        composer.useNode()
                    }
                    val overlaySetKeyHash = ComposeNodeHelper.applyPolicyAndLocals(ComposeUiNode.Companion, composer, overlayPolicy, composer, overlayLocals)
                    if (composer.inserting || composer.rememberedValue() != overlayKeyHash) {
                        ComposeNodeHelper.updateCompositeKeyHash(overlaySetKeyHash, overlayKeyHash, composer, overlayKeyHash)
                    }
                    Updater<ComposeUiNode>(composer).set(overlayMaterialized, ComposeUiNode.SetModifier)
                    // Only this lambda's change bits (mask 0xe) are passed on.
                    innerTextField.invoke(composer, changed and 0xe)
                    composer.endNode()
                    // Closes the outer box opened before the row; each endNode must match one
                    // startReusableNode.
                    composer.endNode()
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                result = Unit
            }
            else -> {
                // Every variant other than 0 to 5 falls through to quote drawing.
                val config = target as PostcardConfig
                val canvas = p1 as Canvas
                val width = p2 as Float
                val height = p3 as Float
                // Text scale is width / 360, so a width of 720 doubles it.
                PostcardTextUtils.drawQuoteBlock(canvas, width, config.color, config.quote, width / 360f, config.createLayout(width, height), config.typeface)
                result = Unit
            }
        }
        return result
    }
}
