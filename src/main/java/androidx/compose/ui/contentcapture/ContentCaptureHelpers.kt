/*
 * Gathers small static helpers in one object that has no fields, so nothing carries over from one
 * call to the next. One group builds Firebase FieldDescriptor entries: each passes a numeric tag
 * to a property builder and attaches what that builder yields through withProperty. The rest do
 * small integer arithmetic, index from the end of a list, join strings, log, restore canvas or
 * draw state, raise errors, or release a resource according to its runtime type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.compose.ui.contentcapture

import android.content.res.TypedArray
import android.graphics.Canvas
import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.internal.throwIllegalStateExceptionForNullCheck
import androidx.fragment.app.Fragment
import androidx.savedstate.keyOrValueNotFoundError
import com.alibaba.sdk.android.error.ErrorCode
import com.alibaba.sdk.android.error.ErrorDefine
import com.google.android.gms.internal.mlkit_common.zzay
import com.google.android.gms.internal.mlkit_vision_barcode.zzfa
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzdn
import com.google.android.gms.internal.mlkit_vision_common.zzae
import com.google.android.gms.internal.mlkit_vision_face.zzcq
import com.google.android.gms.internal.mlkit_vision_face_bundled.zzbi
import com.google.firebase.encoders.FieldDescriptor
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.MutablePropertyReference1Impl
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KMutableProperty1

object ContentCaptureHelpers {
    /**
     * Attaches the tagged property to builder and builds it, then returns a fresh builder for
     * fieldName; the descriptor built from builder is not returned.
     */
    @JvmStatic
    fun buildIntFieldBuilder(tag: Int, builder: FieldDescriptor.Builder, fieldName: String): FieldDescriptor.Builder {
        val propertyBuilder = zzbi()
        propertyBuilder.zza(tag)
        builder.withProperty(propertyBuilder.zzb()).build()
        return FieldDescriptor.builder(fieldName)
    }

    /**
     * Returns the descriptor built from builder once the property made from tag is attached.
     * encodeCountField, encodeBoolField, encodeStringField and encodeLongField take the same
     * steps, each with a different property builder class.
     */
    @JvmStatic
    fun encodeIntField(tag: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
        val propertyBuilder = zzae()
        propertyBuilder.zza(tag)
        return builder.withProperty(propertyBuilder.zzb()).build()
    }

    @JvmStatic
    fun encodeCountField(fieldNum: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
        val propertyBuilder = zzcq()
        propertyBuilder.zza(fieldNum)
        return builder.withProperty(propertyBuilder.zzb()).build()
    }

    @JvmStatic
    fun encodeBoolField(fieldNum: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
        val propertyBuilder = zzbi()
        propertyBuilder.zza(fieldNum)
        return builder.withProperty(propertyBuilder.zzb()).build()
    }

    /**
     * Adds b and c to whatever zzdn.zzA returns for a.
     */
    @JvmStatic
    fun sumEncodedSize(a: Int, b: Int, c: Int): Int = zzdn.zzA(a) + b + c

    /**
     * Multiplies before dividing, and the division truncates toward zero: a=10, b=3, c=4, d=1
     * gives 30/4 = 7, plus 1 is 8. The product can overflow Int, and c=0 throws
     * ArithmeticException.
     */
    @JvmStatic
    fun scaleAndOffset(a: Int, b: Int, c: Int, d: Int): Int = a * b / c + d

    /**
     * Reads aggregateChildKindSet from the head node of the layout node's node chain.
     */
    @JvmStatic
    internal fun getAggregateChildKinds(node: androidx.compose.ui.node.LayoutNode): Int = node.nodes.head.aggregateChildKindSet

    /**
     * Chains defineSdkError, msg and solution on prefix, so reason lands in the solution field,
     * then builds the ErrorCode.
     */
    @JvmStatic
    fun buildSdkError(prefix: ErrorDefine, code: String, message: String, reason: String): ErrorCode =
        prefix.defineSdkError(code).msg(message).solution(reason).build()

    @JvmStatic
    fun buildStringFieldBuilder(tag: Int, builder: FieldDescriptor.Builder, fieldName: String): FieldDescriptor.Builder {
        val propertyBuilder = zzay()
        propertyBuilder.zza(tag)
        builder.withProperty(propertyBuilder.zzb()).build()
        return FieldDescriptor.builder(fieldName)
    }

    @JvmStatic
    fun encodeStringField(tag: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
        val propertyBuilder = zzay()
        propertyBuilder.zza(tag)
        return builder.withProperty(propertyBuilder.zzb()).build()
    }

    /**
     * offset counts back from the end: 1 removes the last element, and with size 5 an offset of 2
     * removes index 3. An offset of 0, or one above size, falls outside the list's indices.
     */
    @JvmStatic
    fun removeAtFromEnd(list: MutableVector<Any?>, offset: Int): Any? = list.removeAt(list.size - offset)

    /**
     * Uses the same indexing as removeAtFromEnd but only reads; an index outside the list throws
     * IndexOutOfBoundsException.
     */
    @JvmStatic
    fun getFromEnd(list: ArrayList<Any?>, offset: Int): Any? = list[list.size - offset]

    /**
     * The prefix comes first: value 42 with prefix "id=" gives "id=42".
     */
    @JvmStatic
    fun concatLongAndString(value: Long, prefix: String): String = "$prefix$value"

    /**
     * Returns the builder's whole text, so anything already in builder comes before value and
     * middle.
     */
    @JvmStatic
    fun appendLongAndString(value: Long, middle: String, builder: StringBuilder): String =
        builder.append(value).append(middle).toString()

    /**
     * Appends the RecyclerView's exception label and returns the builder's full text.
     */
    @JvmStatic
    fun appendExceptionLabel(target: androidx.recyclerview.widget.RecyclerView, builder: StringBuilder): String =
        builder.append(target.exceptionLabel()).toString()

    /**
     * The Fragment is rendered through its toString between prefix and suffix.
     */
    @JvmStatic
    fun concatFragment(prefix: String, middle: Fragment, suffix: String): String = "$prefix$middle$suffix"

    /**
     * The return line runs only if throwIllegalStateExceptionForNullCheck returns. Handing back an
     * exception lets a caller write throw around this call as an expression.
     */
    @JvmStatic
    internal fun throwNullCheckFailure(message: String): KotlinNothingValueException {
        throwIllegalStateExceptionForNullCheck(message)
        return KotlinNothingValueException()
    }

    /**
     * Wraps a MutablePropertyReference1Impl for the named member of value and obtains a
     * KMutableProperty1 for it through Reflection.
     */
    @JvmStatic
    fun mutableProperty1Of(value: Class<*>, name: String, signature: String, flags: Int): KMutableProperty1<*, *> =
        Reflection.mutableProperty1(MutablePropertyReference1Impl(value, name, signature, flags))

    /**
     * restoreToCount pops every save made after the one that returned saveCount.
     */
    @JvmStatic
    fun restoreCanvasToCount(start: Int, canvas: Canvas, saveCount: Int, end: Int) {
        canvas.restoreToCount(saveCount)
    }

    /**
     * Pops one canvas save, then resets the draw size from size, which Size unpacks from its
     * packed Long form.
     */
    @JvmStatic
    fun restoreDrawContext(start: Int, drawContext: DrawContext, size: Long, end: Int) {
        drawContext.canvas.restore()
        drawContext.size = Size(size)
    }

    /**
     * Takes the same steps as encodeStringField, but the built descriptor is not returned.
     */
    @JvmStatic
    fun addIntProperty(tag: Int, builder: FieldDescriptor.Builder) {
        val propertyBuilder = zzay()
        propertyBuilder.zza(tag)
        builder.withProperty(propertyBuilder.zzb()).build()
    }

    /**
     * tag is the log tag, and the message is prefix followed by value.
     */
    @JvmStatic
    fun logDebugWithValue(value: Int, prefix: String, tag: String) {
        Log.d(tag, "$prefix$value")
    }

    /**
     * Inserts in order, so if firstKey equals secondKey the map keeps secondValue.
     */
    @JvmStatic
    fun putTwoEntries(firstValue: Int, targetMap: HashMap<String, Int>, firstKey: String, secondValue: Int, secondKey: String) {
        targetMap.put(firstKey, firstValue)
        targetMap.put(secondKey, secondValue)
    }

    /**
     * Releases the argument according to the first type it matches. A null argument matches none
     * of them and ends in IllegalArgumentException.
     */
    @JvmStatic
    fun closeQuietly(closeable: AutoCloseable?) {
        if (closeable is AutoCloseable) {
            closeable.close()
            return
        }
        if (closeable is ExecutorService) {
            val executor = closeable
            // The shared common pool is never shut down.
            if (executor === ForkJoinPool.commonPool()) {
                return
            }
            // An executor that has already terminated needs no waiting.
            if (executor.isTerminated) {
                return
            }
            // Wait for termination; the interrupt flag is restored once waiting is done.
            executor.shutdown()
            // Records whether an interrupt arrived, so that shutdownNow runs at most once while
            // the waiting goes on.
            var interrupted = false
            while (true) {
                try {
                    // Waits a day at a time and loops until termination is reported.
                    if (executor.awaitTermination(1L, TimeUnit.DAYS)) {
                        break
                    }
                } catch (e: InterruptedException) {
                    if (!interrupted) {
                        executor.shutdownNow()
                        interrupted = true
                    }
                }
            }
            // Sets the interrupt flag again, because catching InterruptedException cleared it, so
            // the caller still sees the interrupt.
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
            return
        }
        // A TypedArray is released with recycle.
        if (closeable is TypedArray) {
            closeable.recycle()
            return
        }
        if (closeable is MediaMetadataRetriever) {
            closeable.release()
            return
        }
        throw IllegalArgumentException()
    }

    /**
     * The message is suffix followed by middle, logged as a warning through the media3 Log class.
     */
    @JvmStatic
    fun logWarning(suffix: String, middle: String, tag: String) {
        androidx.media3.common.util.Log.w(tag, "$suffix$middle")
    }

    /**
     * Does the same as buildIntFieldBuilder, with zzfa as the property builder.
     */
    @JvmStatic
    fun buildLongFieldBuilder(tag: Int, builder: FieldDescriptor.Builder, fieldName: String): FieldDescriptor.Builder {
        val propertyBuilder = zzfa()
        propertyBuilder.zza(tag)
        builder.withProperty(propertyBuilder.zzb()).build()
        return FieldDescriptor.builder(fieldName)
    }

    @JvmStatic
    fun encodeLongField(tag: Int, builder: FieldDescriptor.Builder): FieldDescriptor {
        val propertyBuilder = zzfa()
        propertyBuilder.zza(tag)
        return builder.withProperty(propertyBuilder.zzb()).build()
    }

    /**
     * Follows the same pattern as throwNullCheckFailure, for keyOrValueNotFoundError.
     */
    @JvmStatic
    internal fun throwKeyNotFound(message: String): KotlinNothingValueException {
        keyOrValueNotFoundError(message)
        return KotlinNothingValueException()
    }

    /**
     * Takes the same steps as encodeLongField, but the built descriptor is not returned.
     */
    @JvmStatic
    fun addLongProperty(tag: Int, builder: FieldDescriptor.Builder) {
        val propertyBuilder = zzfa()
        propertyBuilder.zza(tag)
        builder.withProperty(propertyBuilder.zzb()).build()
    }

    /**
     * Logs a warning through the media3 Log class, with the message prefix followed by value.
     */
    @JvmStatic
    fun logWarningWithValue(value: Int, prefix: String, tag: String) {
        androidx.media3.common.util.Log.w(tag, "$prefix$value")
    }
}
