/*
 * A horizontally scrolling strip of thumbnails that the user drags or flings, snapping to one item
 * and growing it, driven by a per-frame Choreographer callback. Touch input moves the fractional
 * index held in scrollState directly. On release, a predicted fling end picks a target index,
 * scrollState.settle starts the spring, and frameCallback integrates it until it rests, expands
 * the target and reports it through onThumbnailSelected. Each frame requests a layout, and
 * onLayout uses ExpandableRuler to bind, recycle and position only the indices near the viewport.
 * scrollState.generation and pendingSelectionKey stop a settle that a later gesture or selection
 * has overtaken from reporting.
 */
package app.gesture

import ai.ellalin.lumaq.R
import android.content.Context
import android.view.Choreographer
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.OverScroller
import app.filter.ImageKind
import app.filter.PhotoDisplayRequest
import app.filter.PolaroidRecord
import app.image.NativeBridgeHandler
import app.imaging.RelightSupport
import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

class ThumbnailStrip(context: Context) : ViewGroup(context) {
    /**
     * Converts between pixels and the dp units used by ruler offsets, drag deltas and fling
     * velocities.
     */
    private val density = resources.displayMetrics.density
    private val scrollState = ScrollState()
    /**
     * While secondary is non-null it holds the last nearest index seen during a tracked scroll,
     * and onLayout replies with each new one; the lambda casts its argument to Int and calls
     * selectIndex.
     */
    private val selectionTracker = NativeBridgeHandler({ index: Any? -> selectIndex(index as Int) }, null)
    private val scroller = OverScroller(context)
    private val viewConfiguration = ViewConfiguration.get(context)
    private var records: List<PolaroidRecord> = emptyList()
    /**
     * recordKeys parallels records and holds RelightSupport.contentKey of each record, so content
     * changes are detected by key rather than by list identity.
     */
    private var recordKeys: List<String> = emptyList()
    /**
     * Maps record id to position; if ids repeat, associateBy keeps the last index.
     */
    private var indexByKey = emptyMap<String, Int>()
    /**
     * Index-to-view map for the laid-out range only; views outside that range move to
     * recycledViews, which is capped at MaximumRecycledThumbnailViews.
     */
    private val thumbnailViews = linkedMapOf<Int, PolaroidImageView>()
    private val recycledViews = ArrayDeque<PolaroidImageView>()
    private var selectedKey: String? = null
    /**
     * Id of the record a settle is heading to; the frame callback reports only while it is
     * unchanged, and a drag or content change clears it.
     */
    private var pendingSelectionKey: String? = null
    /**
     * Stops frameCallback from being posted more than once per frame.
     */
    private var frameScheduled = false
    /**
     * Zero means the next frame runs with dt = 0, so springs don't jump after a pause.
     */
    private var lastFrameTime = 0L
    private var velocityTracker: VelocityTracker? = null
    private var touching = false
    private var dragging = false
    /**
     * Changed only through setUserOwnership, so onInteractionChanged fires once per real
     * transition.
     */
    private var userOwned = false
    /**
     * -1 means no pointer is being tracked.
     */
    private var activePointerId = -1
    var onThumbnailSelected: (String) -> Unit = {}
    var onInteractionChanged: (Boolean) -> Unit = {}

    private val frameCallback = Choreographer.FrameCallback { frameTime ->
        frameScheduled = false
        val generation = scrollState.generation
        val selectionKey = pendingSelectionKey
        // Example: frame times 16,666,667 ns apart give dt ≈ 0.0167 s.
        val dt = if (lastFrameTime == 0L) 0f else (frameTime - lastFrameTime) / 1_000_000_000f
        lastFrameTime = frameTime
        // committed is the index to report; it becomes non-null only when SETTLING comes to rest
        // with notifyOnSettle set.
        val committed = if (scrollState.phase != ScrollPhase.IDLE && scrollState.count != 0) {
            // Grow the target thumbnail and shrink the rest; fully collapsed springs are dropped.
            val expandedSize = if (scrollState.phase == ScrollPhase.EXPANDING) 1f else 0f
            val iterator = scrollState.itemSprings.entries.iterator()
            while (iterator.hasNext()) {
                val (index, spring) = iterator.next()
                // Only the target spring aims at 1, and only while EXPANDING; in every other
                // phase, and for every other index, the spring collapses toward 0.
                val target = if (index == scrollState.targetIndex) expandedSize else 0f
                spring.integrate(target, scrollState.stiffness, dt)
                // A converged spring aiming at 1 is snapped to exactly 1 with zero velocity,
                // because the EXPANDING branch below tests those values with exact equality.
                if (abs(spring.position - target) <= 0.001f && abs(spring.velocity) <= 0.02f) {
                    if (target == 0f) {
                        iterator.remove()
                        continue
                    }
                    spring.position = 1f
                    spring.velocity = 0f
                }
            }
            when (scrollState.phase) {
                // While dragging, touch sets the position directly, so nothing is integrated.
                ScrollPhase.DRAGGING -> null
                ScrollPhase.SETTLING -> {
                    scrollState.spring.integrate(scrollState.targetIndex.toFloat(), scrollState.stiffness, dt)
                    // span is the dp width per index at the current position; dividing the dp
                    // tolerances by it turns them into index units, e.g. span 40 gives 0.0025
                    // index and 0.05 index/s.
                    val span = ExpandableRuler(scrollState.count, 0f, scrollState.sizeSnapshot())
                        .itemSpanAt(scrollState.spring.position)
                    // Expansion waits until every other item spring has collapsed and been
                    // removed.
                    if (scrollState.itemSprings.isEmpty()) {
                        val position = scrollState.spring
                        val target = scrollState.targetIndex.toFloat()
                        // Once the scroll has come to rest on the target, start expanding it.
                        if (abs(position.position - target) <= 0.1f / span && abs(position.velocity) <= 2f / span) {
                            val index = scrollState.targetIndex
                            // The scroll spring is replaced by one placed exactly on the index, so
                            // the IDLE check in selectKey can match with equality.
                            scrollState.spring = OverscrollSpring(index.toFloat())
                            scrollState.phase = ScrollPhase.EXPANDING
                            scrollState.itemSprings[index] = OverscrollSpring(0f)
                            // notifyOnSettle is consumed here, so a settle reports at most once.
                            val notify = scrollState.notifyOnSettle
                            scrollState.notifyOnSettle = false
                            if (notify) scrollState.targetIndex else null
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
                else -> {
                    // EXPANDING ends once the target spring has been snapped to exactly 1 with
                    // zero velocity.
                    val targetSpring = scrollState.itemSprings[scrollState.targetIndex]
                    if (targetSpring?.position == 1f && targetSpring.velocity == 0f) {
                        scrollState.phase = ScrollPhase.IDLE
                    }
                    null
                }
            }
        } else {
            null
        }
        // onLayout reads the new spring values, so every frame needs a layout pass.
        requestLayout()
        // Both the generation and the awaited key captured at the start of the frame must still
        // hold, or the report is stale.
        if (committed != null && generation == scrollState.generation && selectionKey == pendingSelectionKey) {
            val selected = records.getOrNull(committed)
            // The record now at that index must still carry the awaited id; the generation is
            // checked again because the listener may have started something new.
            if (selected?.id == selectionKey) {
                onThumbnailSelected(records[committed].id)
                if (generation == scrollState.generation) setUserOwnership(false)
            }
        }
        // Keep ticking while anything moves; otherwise reset the dt origin and release ownership
        // unless a finger is still down.
        if (scrollState.isMoving) scheduleFrame() else {
            lastFrameTime = 0L
            if (!touching) setUserOwnership(false)
        }
    }

    init {
        clipChildren = true
        clipToPadding = true
        isClickable = true
        // The strip itself is hidden from accessibility; each thumbnail gets its own content
        // description in onLayout.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setRecords(
        selectedKey: String?,
        nextRecords: List<PolaroidRecord>,
    ) {
        // Passing the same list instance reuses the cached keys instead of recomputing them.
        val nextKeys = if (nextRecords === records) recordKeys else nextRecords.map { RelightSupport.contentKey(it) }
        val contentChanged = recordKeys != nextKeys
        val previousSelectedKey = this.selectedKey
        this.selectedKey = selectedKey
        // New content tears down any frame, gesture and bound views, then rests the strip on the
        // selected index.
        if (contentChanged) {
            selectionTracker.secondary = null
            Choreographer.getInstance().removeFrameCallback(frameCallback)
            frameScheduled = false
            lastFrameTime = 0L
            velocityTracker?.recycle()
            velocityTracker = null
            activePointerId = -1
            touching = false
            dragging = false
            this.records = nextRecords
            recordKeys = nextKeys
            indexByKey = records.indices.associateBy { records[it].id }
            pendingSelectionKey = null
            removeAllThumbnails()
            scrollState.reset(records.size, indexByKey[selectedKey])
            setUserOwnership(false)
            requestLayout()
        } else if (
            !userOwned && !touching &&
            !(selectedKey == pendingSelectionKey && scrollState.isMoving) &&
            !(selectedKey == previousSelectedKey && childCount != 0)
        ) {
            // scheduleFrame does nothing while detached, so a detached strip jumps straight to the
            // index.
            if (!isAttachedToWindow) {
                scrollState.reset(records.size, indexByKey[selectedKey])
                requestLayout()
            }
            else selectKey(selectedKey, animate = false)
        }
        // Refreshes selection flags on views that stay bound.
        thumbnailViews.forEach { (index, view) -> view.isSelected = this.records[index].id == this.selectedKey }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        selectionTracker.secondary = null
        // Detaching clears the scroll state, so attaching rebuilds it from the current selection.
        scrollState.reset(records.size, indexByKey[selectedKey])
        requestLayout()
    }

    override fun onDetachedFromWindow() {
        selectionTracker.secondary = null
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        frameScheduled = false
        lastFrameTime = 0L
        velocityTracker?.recycle()
        velocityTracker = null
        activePointerId = -1
        touching = false
        dragging = false
        setUserOwnership(false)
        pendingSelectionKey = null
        scrollState.reset(records.size, indexByKey[selectedKey])
        // Releases every thumbnail image while detached; super is called last, after the strip's
        // own teardown.
        removeAllThumbnails()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the full offered width; height asks for 72dp (144px at density 2) and is resolved
        // against the parent's spec.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize((72f * density).roundToInt(), heightMeasureSpec),
        )
    }

    /**
     * Every touch is taken by the strip; taps on thumbnails are found by hit-testing in
     * onGestureEnd and then performClick.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Drops the rest of any gesture whose DOWN didn't start tracking here, for example after
        // setRecords reset touching mid-gesture.
        if (records.isEmpty() || (!touching && event.actionMasked != MotionEvent.ACTION_DOWN)) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Starts nearest-index tracking so onLayout replies as the drag passes each
                // thumbnail.
                selectionTracker.secondary = if (records.isNotEmpty()) {
                    scrollState.spring.position.roundToInt().coerceIn(0, records.size - 1)
                } else {
                    null
                }
                // A touch stops any running animation; the spring keeps its current position.
                Choreographer.getInstance().removeFrameCallback(frameCallback)
                frameScheduled = false
                lastFrameTime = 0L
                velocityTracker?.recycle()
                velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
                touching = true
                dragging = false
                activePointerId = event.getPointerId(0)
                touchStartX = event.x
                touchStartY = event.y
                lastPointerX = event.x
                setUserOwnership(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(activePointerId)
                if (index < 0) return true
                velocityTracker?.addMovement(event)
                val x = event.getX(index)
                // A drag begins only after horizontal travel passes the touch slop; a release
                // before that counts as a tap.
                if (!dragging && abs(x - touchStartX) > viewConfiguration.scaledTouchSlop) {
                    dragging = true
                    pendingSelectionKey = null
                    // Bumping the generation cancels the report of any settle already in flight.
                    scrollState.generation += 1L
                    if (scrollState.count != 0) {
                        scrollState.phase = ScrollPhase.DRAGGING
                        scrollState.notifyOnSettle = false
                        scrollState.spring.velocity = 0f
                        scrollState.stiffness = 40f
                        scrollState.itemSprings.values.forEach { it.clampToBounds(1f, scrollState.stiffness) }
                    }
                    // Keeps ancestors from taking over the gesture once a horizontal drag has
                    // started.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    // In dp, and positive when the finger moves left, which advances toward higher
                    // indices; e.g. lastPointerX 300, x 280 at density 2 gives +10dp.
                    val delta = (lastPointerX - x) / density
                    if (scrollState.phase == ScrollPhase.DRAGGING) {
                        val count = scrollState.count
                        if (count != 0) {
                            val ruler = ExpandableRuler(count, 0f, scrollState.sizeSnapshot())
                            val position = scrollState.spring
                            val maxOffset = if (count > 0) ruler.itemOffset(count - 1) else 0f
                            // Converts the index to a dp offset, adds the delta, clamps it between
                            // the first and last items and converts back, so the drag tracks the
                            // finger even though item widths vary.
                            position.position = ruler.fractionalIndexAt(
                                (ruler.fractionalOffset(position.position) + delta).coerceIn(0f, maxOffset),
                            )
                        }
                    }
                    requestLayout()
                    scheduleFrame()
                }
                lastPointerX = x
                return true
            }
            MotionEvent.ACTION_UP -> {
                onGestureEnd(event, cancelled = false)
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                onGestureEnd(event, cancelled = true)
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val pointer = activePointerId
                // When the tracked pointer lifts, hand off to index 0, or to 1 if 0 is the one
                // leaving, and restart the slop origin and velocity so the switch causes no jump.
                if (event.getPointerId(event.actionIndex) == pointer) {
                    val replacement = if (event.actionIndex == 0) 1 else 0
                    activePointerId = event.getPointerId(replacement)
                    lastPointerX = event.getX(replacement)
                    touchStartX = lastPointerX
                    velocityTracker?.clear()
                }
                return true
            }
            else -> velocityTracker?.addMovement(event)
        }
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (records.isEmpty() || width <= 0) return
        val count = records.size
        val density = density
        val widthDp = width / density
        // Thumbnails are 44dp tall and centred vertically.
        val heightPx = (44f * density).roundToInt()
        val top = (height - heightPx) / 2
        val sizes = scrollState.sizeSnapshot()
        val ruler = ExpandableRuler(count, widthDp, sizes)
        // center is the dp offset of the current fractional scroll position, and each view is
        // placed relative to it.
        val center = ruler.fractionalOffset(scrollState.spring.position)
        // The bound range covers the viewport from the ruler's index lookup plus one extra index
        // on each side, clamped to valid indices.
        val first = (floor(ruler.fractionalIndexAt(center - widthDp / 2f)).toInt() - 1).coerceIn(0, records.lastIndex)
        val last = (ceil(ruler.fractionalIndexAt(widthDp / 2f + center)).toInt() + 1).coerceIn(first, records.lastIndex)

        // Views whose index has left the range are detached, their images cleared, and kept for
        // reuse while under the cap.
        val visibleIndices = thumbnailViews.keys.filterNot { it in first..last }
        visibleIndices.forEach { index ->
            thumbnailViews.remove(index)?.let { view ->
                removeViewInLayout(view)
                view.clearImage()
                if (recycledViews.size < MaximumRecycledThumbnailViews) recycledViews.addLast(view)
            }
        }
        for (index in first..last) {
            val view = thumbnailViews.getOrPut(index) {
                (recycledViews.removeFirstOrNull() ?: PolaroidImageView(context)).also { thumbnail ->
                    val record = records[index]
                    val contentKey = RelightSupport.contentKey(record)
                    // Only reload the image when the bound content differs.
                    if (thumbnail.boundKey != contentKey) {
                        thumbnail.loader.cancel(thumbnail.loadHandle)
                        thumbnail.boundKey = contentKey
                        // hashCode keeps the consumer id distinct per view instance.
                        val consumerId = "album-thumbnail-" + thumbnail.hashCode()
                        // The preview file is passed only if the path is non-blank and names an
                        // existing regular file; otherwise null goes to the request.
                        val file = record.previewImagePath.takeUnless { it.isBlank() }?.let { File(it) }?.takeIf { it.isFile }
                        thumbnail.loadHandle = thumbnail.loader.load(
                            thumbnail,
                            PhotoDisplayRequest(
                                record.id, record.modifiedAtMillis, file, false, ImageKind.THUMBNAIL, 128, 128, consumerId,
                            ),
                        )
                    }
                    thumbnail.contentDescription =
                        context.getString(R.string.polaroid_album_thumbnail_accessibility, index + 1)
                    // The listener captures the index at bind time; reuse goes through getOrPut
                    // again, which binds a fresh listener.
                    thumbnail.setOnClickListener { selectIndex(index) }
                    addViewInLayout(thumbnail, -1, LayoutParams(LayoutParams.WRAP_CONTENT, heightPx), true)
                }
            }
            // Width grows with expansion from 32dp at 0 to 44dp at 1; e.g. 0.5 gives 38dp, which
            // is 114px at density 3.
            val size = (((sizes[index] ?: 0f) * 12f + 32f) * density).roundToInt()
            val logicalLeft = (ruler.itemOffset(index) - center) * density - size / 2f
            // The view is laid out on a whole pixel and translationX carries the fraction; e.g.
            // -3.4 gives left -4 and translation 0.6.
            val exactLeft = floor(logicalLeft).toInt()
            view.measure(
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY),
            )
            view.layout(exactLeft, top, exactLeft + size, top + heightPx)
            view.translationX = logicalLeft - exactLeft
            view.selectionProgress = sizes[index] ?: 0f
            view.isSelected = records[index].id == selectedKey
        }
        // While a selection is being tracked, report each change of the nearest thumbnail.
        val current = selectionTracker.secondary as Int?
        if (current != null) {
            val nearest = if (records.isNotEmpty()) {
                scrollState.spring.position.roundToInt().coerceIn(0, records.size - 1)
            } else {
                null
            }
            if (nearest == null) {
                selectionTracker.secondary = null
            } else if (nearest != current) {
                selectionTracker.secondary = nearest
                selectionTracker.reply(nearest)
            }
        }
        // Tracking stops once the strip is idle and untouched.
        if (!touching && scrollState.phase == ScrollPhase.IDLE) selectionTracker.secondary = null
        invalidate()
    }

    private fun selectIndex(index: Int) {
        // Indices outside records are ignored.
        val key = records.getOrNull(index)?.id ?: return
        if (!indexByKey.containsKey(key)) return
        pendingSelectionKey = key
        setUserOwnership(false)
        // The listener hears of the choice before the animation starts, and may replace the
        // records, so the key is checked again before scrolling.
        onThumbnailSelected(key)
        if (indexByKey.containsKey(key)) selectKey(key, animate = true)
    }

    private fun selectKey(key: String?, animate: Boolean) {
        // Nearest-index tracking runs only for animated selections.
        selectionTracker.secondary = if (animate && records.isNotEmpty()) {
            scrollState.spring.position.roundToInt().coerceIn(0, records.size - 1)
        } else {
            null
        }
        val index = indexByKey[key]
        // An unknown or null key resets the strip with no target.
        if (index == null) {
            scrollState.reset(records.size, targetIndex = null)
            pendingSelectionKey = null
            requestLayout()
            return
        }
        pendingSelectionKey = key
        // Already resting on the index: settle again only if its thumbnail isn't fully expanded.
        if (scrollState.phase == ScrollPhase.IDLE && scrollState.spring.position == index.toFloat()) {
            if (scrollState.itemSprings[index]?.position != 1f) {
                scrollState.settle(scrollState.spring.velocity, selectExpanded = false, targetIndex = index)
            }
        } else scrollState.settle(scrollState.spring.velocity, selectExpanded = false, targetIndex = index)
        scheduleFrame()
    }

    private fun onGestureEnd(event: MotionEvent, cancelled: Boolean) {
        velocityTracker?.addMovement(event)
        // Velocity in px/s, capped at the platform's maximum fling speed.
        velocityTracker?.computeCurrentVelocity(1000, viewConfiguration.scaledMaximumFlingVelocity.toFloat())
        // Negated so that positive means toward higher indices, matching the drag delta.
        val velocity = -(velocityTracker?.getXVelocity(activePointerId) ?: 0f)
        touching = false
        parent?.requestDisallowInterceptTouchEvent(false)
        if (cancelled) {
            setUserOwnership(false)
            // Cancel returns the strip to the current selection without tracking.
            selectKey(selectedKey, animate = false)
        } else if (!dragging) {
            // A tap is matched against child bounds at the DOWN position; getX includes
            // translationX, so the sub-pixel shift is taken into account.
            val hit = thumbnailViews.values.firstOrNull {
                touchStartX in it.x..(it.x + it.width) &&
                    touchStartY in it.y..(it.y + it.height)
            }
            if (hit != null) hit.performClick()
            else {
                setUserOwnership(false)
                selectKey(selectedKey, animate = false)
            }
        } else {
            val count = records.size
            val viewportDp = width / density
            val ruler = ExpandableRuler(count, viewportDp, scrollState.sizeSnapshot())
            val current = ruler.fractionalOffset(scrollState.spring.position)
            // The largest scroll offset: the last item's offset minus half the viewport.
            val end = if (count > 0) ruler.itemOffset(count - 1) - viewportDp / 2f else 0f
            // The scroller only predicts where the fling would end; the strip settles itself.
            scroller.fling(
                (current * density).roundToInt(), 0,
                velocity.roundToInt(), 0,
                0, (end * density).roundToInt(),
                0, 0,
            )
            // Predicted end offset, converted from pixels to dp.
            val predicted = scroller.finalX / density
            val targetIndex = targetIndexForFinalX(ruler, predicted, velocity / density)

            scroller.forceFinished(true)
            targetIndex?.let { target ->
                pendingSelectionKey = records[target].id
                // Velocity is converted from px/s to index/s; e.g. 1200 px/s at density 2 with
                // span 40 gives 15 index/s.
                scrollState.settle(
                    velocity = velocity / density /
                        ExpandableRuler(scrollState.count, 0f, scrollState.sizeSnapshot())
                            .itemSpanAt(scrollState.spring.position),
                    selectExpanded = true,
                    targetIndex = target,
                )
                scheduleFrame()
            }
        }
        velocityTracker?.recycle()
        velocityTracker = null
        activePointerId = -1
        dragging = false
    }

    /**
     * No-op when detached, already posted, or when nothing is moving.
     */
    private fun scheduleFrame() {
        if (!frameScheduled && isAttachedToWindow && scrollState.isMoving) {
            frameScheduled = true
            Choreographer.getInstance().postFrameCallback(frameCallback)
        }
    }

    /**
     * Images of both bound and recycled views are cleared before the views are dropped.
     */
    private fun removeAllThumbnails() {
        thumbnailViews.values.forEach { it.clearImage() }
        thumbnailViews.clear()
        recycledViews.forEach { it.clearImage() }
        recycledViews.clear()
        removeAllViewsInLayout()
    }

    /**
     * Example: velocity 400 dp/s, current index 3, prediction rounding to 3 gives target 4; a
     * prediction of 6 stays 6, and the end indices clamp the result.
     */
    private fun targetIndexForFinalX(ruler: ExpandableRuler, predictedOffset: Float, velocityDp: Float): Int? {
        if (records.isEmpty()) return null
        var target = ruler.fractionalIndexAt(predictedOffset).roundToInt().coerceIn(records.indices)
        // A fast fling always moves at least one thumbnail in its direction.
        if (abs(velocityDp) > 250f) {
            val currentTarget = scrollState.spring.position.roundToInt().coerceIn(records.indices)
            target = if (velocityDp > 0f) maxOf(target, (currentTarget + 1).coerceAtMost(records.lastIndex))
            else minOf(target, (currentTarget - 1).coerceAtLeast(0))
        }
        return target
    }

    private var touchStartX = 0f
    private var touchStartY = 0f
    private var lastPointerX = 0f

    private fun setUserOwnership(value: Boolean) {
        if (userOwned != value) {
            userOwned = value
            onInteractionChanged(value)
        }
    }

    private companion object {
        /**
         * Caps how many detached thumbnails are kept for reuse.
         */
        private const val MaximumRecycledThumbnailViews = 24
    }
}
