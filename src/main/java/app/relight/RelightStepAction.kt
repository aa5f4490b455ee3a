/*
 * A zero-argument function whose behaviour is chosen by the operation value set in each
 * constructor. The eight fields are typed Any and cast back in invoke, so each constructor's
 * assignment order decides what a field means for that operation. Operations 0 to 2 hand model
 * output, resize padding and an output transform to a RelightMaterialPostprocessor PNG writer and
 * return its result. Operation 3 either ends onboarding on the last page or advances the pager,
 * and returns Unit.
 */
package app.relight

import ai.ellalin.lumaq.relight.RelightMaterialPostprocessor
import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import app.analytics.AnalyticsEvent
import app.onboarding.ImmersiveContent
import app.onboarding2.pageScroll
import io.flutter.plugin.editing.a_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Deferred step shared by the material output writers (operations 0..2) and the
 * onboarding "next" button (operation 3); the fields hold different values per operation.
 */
class RelightStepAction : () -> Any {
    /**
     * Selects the branch in invoke; any value other than 0, 1 or 2 runs the onboarding branch.
     */
    private val operation: Int
    /**
     * For the writers this is the output index; for onboarding it is the current page position.
     */
    private val index: Int
    /**
     * Holds the float array or byte buffer for the writers, and the page list for onboarding,
     * which is read only for its last index.
     */
    private val data: Any
    /**
     * Holds the tensor description for the writers and the listener for onboarding.
     */
    private val tensor: Any
    /**
     * Holds model geometry for the writers and the page catalog for onboarding.
     */
    private val geometry: Any
    /**
     * Holds the resize metadata that supplies the scaled size and padding for the writers, and the
     * coroutine scope for onboarding.
     */
    private val resize: Any
    /**
     * Holds the output transform for the writers and the mutable current page state for
     * onboarding.
     */
    private val transform: Any
    /**
     * Holds the destination PNG file for the writers and the pager state for onboarding.
     */
    private val target: Any

    /**
     * Fixes operation to 3 and spreads its arguments over the generic fields in the order the
     * onboarding branch casts them back.
     */
    constructor(
        index: Int,
        pages: ArrayList<*>,
        listener: a_2,
        catalog: ImmersiveContent,
        scope: CoroutineScope,
        currentPage: MutableState<Int?>,
        pagerState: PagerState,
    ) {
        operation = 3
        this.index = index
        data = pages
        tensor = listener
        geometry = catalog
        resize = scope
        transform = currentPage
        target = pagerState
    }

    /**
     * Buffer-backed writer. invoke casts tensor to NativeIoTensorQuantization for operation 1
     * and to MaterialIoTensor for operation 2, so operation must match the tensor type. Passing 0
     * would make invoke cast the buffer to FloatArray.
     */
    constructor(
        owner: NormalMapInference,
        buffer: ByteBuffer,
        tensor: Any,
        geometry: ModelGeometry,
        resize: ResizeMeta,
        transform: OutputTransform,
        index: Int,
        file: File,
        operation: Int,
    ) {
        this.operation = operation
        data = buffer
        this.tensor = tensor
        this.geometry = geometry
        this.resize = resize
        this.transform = transform
        this.index = index
        target = file
    }

    /**
     * Always sets operation 0, so invoke reads values together with the float output spec's
     * offset, layout and channels.
     */
    constructor(
        values: FloatArray,
        tensor: MaterialFloatOutputTensor,
        geometry: ModelGeometry,
        resize: ResizeMeta,
        transform: OutputTransform,
        index: Int,
        file: File,
    ) {
        operation = 0
        data = values
        this.tensor = tensor
        this.geometry = geometry
        this.resize = resize
        this.transform = transform
        this.index = index
        target = file
    }

    /**
     * Each branch casts fields back to the types its constructor stored, so a wrong pairing
     * surfaces as ClassCastException when invoked rather than when built.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any =
        when (operation) {
            0 -> {
                val values = data as FloatArray
                val spec = tensor as MaterialFloatOutputTensor
                val resizeMeta = resize as ResizeMeta
                val outputTransform = transform as OutputTransform
                // Passes the spec's offset and layout code with the scaled size and the left and
                // top padding recorded by the resize step.
                RelightMaterialPostprocessor.writeFloatArrayToPng(
                    values,
                    spec.offset,
                    spec.layout.code,
                    spec.channels,
                    resizeMeta.scaledWidth,
                    resizeMeta.scaledHeight,
                    resizeMeta.padLeft,
                    resizeMeta.padTop,
                    outputTransform.transformValue(),
                    index,
                    target as File,
                )
            }

            1 -> {
                val byteBuffer = data as ByteBuffer
                val numel = tensor as NativeIoTensorQuantization
                val resizeMeta = resize as ResizeMeta
                val outputTransform = transform as OutputTransform
                // Channels come from the wrapped tensor, while scale and offset come from the
                // quantization wrapper itself.
                RelightMaterialPostprocessor.writeNhwcUInt16BufferToPng(
                    byteBuffer.duplicate().order(ByteOrder.nativeOrder()).also { it.position(0) },
                    numel.tensor.channels,
                    numel.scale,
                    numel.offset,
                    resizeMeta.scaledWidth,
                    resizeMeta.scaledHeight,
                    resizeMeta.padLeft,
                    resizeMeta.padTop,
                    outputTransform.transformValue(),
                    index,
                    target as File,
                )
            }

            2 -> {
                val byteBuffer2 = data as ByteBuffer
                val ioTensor = tensor as MaterialIoTensor
                val resizeMeta = resize as ResizeMeta
                val outputTransform = transform as OutputTransform
                // Uses the same duplicate-and-rewind as operation 1, but this tensor has no
                // quantization, so only the layout code and channels describe the data.
                RelightMaterialPostprocessor.writeFloatBufferToPng(
                    byteBuffer2.duplicate().order(ByteOrder.nativeOrder()).also { it.position(0) },
                    ioTensor.layout.code,
                    ioTensor.channels,
                    resizeMeta.scaledWidth,
                    resizeMeta.scaledHeight,
                    resizeMeta.padLeft,
                    resizeMeta.padTop,
                    outputTransform.transformValue(),
                    index,
                    target as File,
                )
            }

            else -> {
                val pages = data as ArrayList<*>
                val listener = tensor as a_2
                val catalog = geometry as ImmersiveContent
                val scope = resize as CoroutineScope
                val currentPage = transform as MutableState<Int?>
                val pagerState = target as PagerState
                val lastIndex = pages.lastIndex
                // With 3 pages, index 2 is last, so the start click is tracked and the activity
                // finishes; an empty list gives lastIndex -1, so a non-negative index always takes
                // the next-page path.
                if (index == lastIndex) {
                    val page = catalog.getPageContext(index)
                    val activity = listener.b_4 as LumaQOnboardingImmersiveActivity
                    activity.trackPageView(
                        AnalyticsEvent.ONBOARDING_START_CLICK,
                        page,
                    )
                    activity.finishWithTransition()
                } else {
                    // For example, index 0 moves to 1, and the next click is tracked against the
                    // page being left, not the one reached.
                    val next = index + 1
                    val fromPage = catalog.getPageContext(index)
                    val toPage = catalog.getPageContext(next)
                    (listener.b_4 as LumaQOnboardingImmersiveActivity).trackPageView(
                        AnalyticsEvent.ONBOARDING_NEXT_CLICK,
                        fromPage,
                    )
                    // currentPage is set before the scroll coroutine starts, so readers see the
                    // new page at once; pageScroll also receives this state.
                    currentPage.value = next
                    scope.launch { pageScroll(pagerState, next, currentPage) }
                }
                // Unit is returned so this branch yields a value for the Any result like the
                // writer branches do.
                Unit
            }
        }
}
