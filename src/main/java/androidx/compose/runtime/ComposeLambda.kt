package androidx.compose.runtime

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity
import ai.ellalin.lumaq.diagnostics.BinaryMessenger
import ai.ellalin.lumaq.diagnostics.ImageImportTask
import app.actions.ContinuationTask
import app.image.RelightCallback
import app.platform.ComposeNodeHelper
import app.postcard.MultiActionCallback
import app.postcard.UpdateNotes
import app.postcard.accentColor
import app.postcard.galleryScreen
import app.relight.MobileRelightSyncResult
import app.relight.PhotoStore
import app.relight.RelightWebBridge
import app.relight.debug.SuspendTask
import app.util.ThreadPools
import pelnerex.gallery.GalleryUiState
import pelnerex.gallery.GalleryViewModel
import pelnerex.gallery.MaterialTrackingAction
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.saveable.SaverScope
import androidx.compose.runtime.saveable.serialization.saveWithConfiguration
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.savedstate.serialization.SavedStateConfiguration
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.KSerializer

/**
 * Several two-argument lambdas merged into one class; [branch] selects which body runs
 * with the two captured values.
 */
class ComposeLambda(
    @JvmField val firstCapture: Any?,
    @JvmField val secondCapture: Any?,
    @JvmField val branch: Int
) : Function2<Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Each branch casts the captures and both arguments to the types its body expects, so a
        // mismatch throws ClassCastException rather than running the wrong body. Any branch number
        // other than 0 to 6 falls through to the saver call at the end.
        when (branch) {
            0 -> {
                return rememberEffect(firstCapture as RememberManager, secondCapture as SlotWriter, p1 as Int, p2)
            }
            1 -> {
                // A null mime type becomes a blank string, so null and blank both skip the
                // callback below.
                var mimeType: String = firstCapture as String? ?: ""
                val bridge: RelightWebBridge = secondCapture as RelightWebBridge
                val success: Boolean = p1 as Boolean
                val message: String = p2 as String
                if (!mimeType.isBlank()) {
                    bridge.onSaveResolved.invoke(mimeType, success, message)
                }
                return Unit
            }
            2 -> {
                val store: PhotoStore? = firstCapture as PhotoStore?
                val activity: PolaroidRelightActivity = secondCapture as PolaroidRelightActivity
                val payloadJson: String = p1 as String
                val requestId: String = p2 as String
                // With no store, the request is refused right away. If the activity has no
                // messenger either, no reply is sent at all.
                if (store == null) {
                    val messenger = activity.messenger
                    if (messenger != null) {
                        BinaryMessenger.reply(messenger, requestId, false, null, "同步至微光功能未开启", false, 36)
                    }
                } else {
                    val callback = RelightCallback(activity, requestId, 12)
                    // Only one sync may run at a time
                    if (!store.busy.compareAndSet(false, true)) {
                        callback.invoke(MobileRelightSyncResult(null, "\u5df2\u6709\u540c\u6b65\u4efb\u52a1\u6b63\u5728\u6267\u884c", false, 2, true))
                    } else {
                        // The sync runs on a named pool thread, off the caller's thread. Its
                        // outcome comes back only through the callback.
                        ThreadPools.executeNamed("relight.mobile.sync", ImageImportTask(8, store, payloadJson, requestId, callback))
                    }
                }
                return Unit
            }
            3 -> {
                // The shared index is a Ref so that each fold step can advance a position in the
                // contexts array.
                val contexts: Array<CoroutineContext> = firstCapture as Array<CoroutineContext>
                val index: Ref.IntRef = secondCapture as Ref.IntRef
                return CombinedContext.foldContext(contexts, index, p1 as Unit, p2 as CoroutineContext.Element)
            }
            4 -> {
                val title: String = firstCapture as String
                val version: String = secondCapture as String
                val composer: Composer = p1 as Composer
                val changed: Int = p2 as Int
                // Low bits of changed equal to 2 mean no input changed, so the body may be
                // skipped. Bit 0 is passed on as the force flag.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            697630475, changed, -1,
                            "ai.ellalin.lumaq.ui.widgets.UpdateGroup.<anonymous>.<anonymous>.<anonymous> (AppVersionUpdateContent.kt:167)"
                        )
                    }
                    val columnModifier: Modifier = Modifier.fillMaxWidth()
                    val measurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val compositeKeyHash: Int = getCurrentCompositeKeyHash(composer, 0)
                    val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
                    val materializedModifier: Modifier = composer.materializeModifier(columnModifier)
                    val uiNode = ComposeUiNode.Companion
                    val factory = uiNode.Constructor
                    // invalidApplier throws, so nodes are never emitted without an applier.
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    // startReusableNode must be paired with the endNode below. Content emitted in
                    // between becomes children of this column.
                    composer.startReusableNode()
                    // The first composition creates the node, and recompositions reuse the one
                    // already in the slot table.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    val nodeComposer: Composer = Updater.`constructor-impl`(composer)
                    val setCompositeKeyHash = ComposeNodeHelper.updateNode(uiNode, nodeComposer, measurePolicy, nodeComposer, localMap)
                    // The key hash is written only on insert or when the remembered hash differs,
                    // which avoids a redundant update on every recomposition.
                    if (nodeComposer.inserting || nodeComposer.rememberedValue() != compositeKeyHash) {
                        ComposeNodeHelper.updateNodeKey(setCompositeKeyHash, compositeKeyHash, nodeComposer, compositeKeyHash)
                    }
                    Updater.`set-impl`(nodeComposer, materializedModifier, uiNode.SetModifier)
                    val columnScope = ColumnScopeInstance
                    // These test tags are what tests look up, so renaming them breaks those
                    // lookups.
                    val titleModifier: Modifier = Modifier.fillMaxWidth().testTag("app_update_title")
                    Text(
                        title, titleModifier, accentColor, 24.sp, null, FontWeight.Bold, null, 0L, null,
                        TextAlign.Center, 29.sp, 0, false, 0, 0, null, null,
                        composer, 200112, 6, 129488
                    )
                    ComposeNodeHelper.addSpacer(6, Modifier, composer, 6)
                    val versionModifier: Modifier = Modifier.fillMaxWidth().testTag("app_update_version")
                    Text(
                        version, versionModifier, Color(4286611584L), 14.sp, null, FontWeight.Medium, null, 0L, null,
                        TextAlign.Center, 18.sp, 0, false, 0, 0, null, null,
                        composer, 200112, 6, 129488
                    )
                    composer.endNode()
                    // The end event is emitted only while tracing, matching the guarded start
                    // above.
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    // When skipped, the previous output of this group is kept unchanged.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            5 -> {
                val scrollState: ScrollState = firstCapture as ScrollState
                val notes: String = secondCapture as String
                val composer: Composer = p1 as Composer
                val changed: Int = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            813762243, changed, -1,
                            "ai.ellalin.lumaq.ui.widgets.UpdateGroup.<anonymous>.<anonymous>.<anonymous> (AppVersionUpdateContent.kt:202)"
                        )
                    }
                    // fillMaxSize comes before verticalScroll, so the viewport takes the parent's
                    // size. clipToBounds keeps content scrolled past that viewport from drawing
                    // outside it.
                    val boxModifier: Modifier = Modifier.fillMaxSize().clipToBounds().verticalScroll(scrollState).testTag("app_update_scroll")
                    val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val compositeKeyHash: Int = getCurrentCompositeKeyHash(composer, 0)
                    val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
                    val materializedModifier: Modifier = composer.materializeModifier(boxModifier)
                    val uiNode = ComposeUiNode.Companion
                    val factory = uiNode.Constructor
                    if (composer.applier == null) {
                        invalidApplier()
                    }
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    val nodeComposer: Composer = Updater.`constructor-impl`(composer)
                    val setCompositeKeyHash = ComposeNodeHelper.updateNode(uiNode, nodeComposer, measurePolicy, nodeComposer, localMap)
                    if (nodeComposer.inserting || nodeComposer.rememberedValue() != compositeKeyHash) {
                        ComposeNodeHelper.updateNodeKey(setCompositeKeyHash, compositeKeyHash, nodeComposer, compositeKeyHash)
                    }
                    Updater.`set-impl`(nodeComposer, materializedModifier, uiNode.SetModifier)
                    val boxScope = BoxScopeInstance
                    UpdateNotes(notes, true, composer, 48)
                    composer.endNode()
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    // When skipped, the previous output of this group is kept unchanged.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            6 -> {
                val viewModel: GalleryViewModel = firstCapture as GalleryViewModel
                val activity: PelneRexGalleryActivity = secondCapture as PelneRexGalleryActivity
                val composer: Composer = p1 as Composer
                val changed: Int = p2 as Int
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            563818507, changed, -1,
                            "ai.ellalin.lumaq.pelnerex.PelneRexGalleryActivity.onCreate.<anonymous> (PelneRexGalleryActivity.kt:38)"
                        )
                    }
                    // The state is collected only while the lifecycle is at least started, so
                    // updates stop while the screen is in the background.
                    val uiState: State<*> = collectAsStateWithLifecycle(
                        viewModel.uiState, null as LifecycleOwner?, null as Lifecycle.State?, null as CoroutineContext?,
                        composer, 0, 7
                    )
                    val resultToken: String? = (uiState.value as GalleryUiState).resultToken
                    // The task is rebuilt when the state object or the activity instance changes.
                    // Composer.Empty marks the first composition, when nothing has been remembered
                    // yet.
                    val launchChanged: Boolean = composer.changed(uiState) or composer.changedInstance(activity)
                    var launchTask: Any? = composer.rememberedValue()
                    if (launchChanged || launchTask === Composer.Empty) {
                        launchTask = SuspendTask(activity, uiState, null, 4)
                        composer.updateRememberedValue(launchTask)
                    }
                    // LaunchedEffect restarts only when resultToken changes. A new launchTask
                    // alone does not cancel or relaunch a running effect.
                    LaunchedEffect(resultToken, launchTask as suspend CoroutineScope.() -> Unit, composer, 0)
                    val state: GalleryUiState = uiState.value as GalleryUiState
                    val activityChanged: Boolean = composer.changedInstance(activity)
                    // Each rememberedValue call reads the next slot in call order. Reordering
                    // these blocks, or skipping one on some path, would hand each callback another
                    // block's cached value.
                    var onBack: Any? = composer.rememberedValue()
                    if (activityChanged || onBack === Composer.Empty) {
                        onBack = ContinuationTask(activity, 18)
                        composer.updateRememberedValue(onBack)
                    }
                    // Callbacks are cached so galleryScreen receives the same instances across
                    // recompositions unless the captured instances change.
                    val modelChanged: Boolean = composer.changedInstance(viewModel)
                    var onEditPhoto: Any? = composer.rememberedValue()
                    if (modelChanged || onEditPhoto === Composer.Empty) {
                        onEditPhoto = ContinuationTask(viewModel, 19)
                        composer.updateRememberedValue(onEditPhoto)
                    }
                    // Callbacks that touch both the view model and the activity are rebuilt when
                    // either instance changes.
                    val pickChanged: Boolean = composer.changedInstance(viewModel) or composer.changedInstance(activity)
                    var onPickSpecies: Any? = composer.rememberedValue()
                    if (pickChanged || onPickSpecies === Composer.Empty) {
                        onPickSpecies = MultiActionCallback(viewModel, activity)
                        composer.updateRememberedValue(onPickSpecies)
                    }
                    val materialChanged: Boolean = composer.changedInstance(viewModel) or composer.changedInstance(activity)
                    var onMaterialChange: Any? = composer.rememberedValue()
                    if (materialChanged || onMaterialChange === Composer.Empty) {
                        onMaterialChange = MaterialTrackingAction(viewModel, activity, 0)
                        composer.updateRememberedValue(onMaterialChange)
                    }
                    val trackChanged: Boolean = composer.changedInstance(viewModel) or composer.changedInstance(activity)
                    var onTrackChange: Any? = composer.rememberedValue()
                    if (trackChanged || onTrackChange === Composer.Empty) {
                        onTrackChange = MaterialTrackingAction(viewModel, activity, 1)
                        composer.updateRememberedValue(onTrackChange)
                    }
                    val resetChanged: Boolean = composer.changedInstance(viewModel)
                    var onReset: Any? = composer.rememberedValue()
                    if (resetChanged || onReset === Composer.Empty) {
                        onReset = ContinuationTask(viewModel, 20)
                        composer.updateRememberedValue(onReset)
                    }
                    galleryScreen(
                        state,
                        onBack as Function0<Unit>,
                        onEditPhoto as Function0<Unit>,
                        onPickSpecies as Function1<Any?, Unit>,
                        onMaterialChange as Function2<Any?, Any?, Unit>,
                        onTrackChange as Function2<Any?, Any?, Unit>,
                        onReset as Function0<Unit>,
                        composer, 0
                    )
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    // When skipped, the previous output of this group is kept unchanged.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> return saveWithConfiguration(firstCapture as KSerializer<Any?>, secondCapture as SavedStateConfiguration, p1 as SaverScope, p2)
        }
    }
}
