package app.gesture

/**
 * Scroll model of the [ThumbnailStrip]. [spring] holds the fractional index at the strip centre;
 * [itemSprings] hold how far each thumbnail is expanded, from 0 to 1.
 */
class ScrollState {
    var count = 0
    var phase = ScrollPhase.IDLE
    var spring = OverscrollSpring(0f)
    val itemSprings = mutableMapOf<Int, OverscrollSpring>()
    var targetIndex = 0
    var stiffness = SETTLE_STIFFNESS
    /** Bumped when a drag starts, so a selection computed before it is not reported. */
    var generation = 0L
    var notifyOnSettle = false

    val isMoving: Boolean get() = phase != ScrollPhase.IDLE

    /** Rests on [targetIndex] with that thumbnail fully expanded, or on the first item with none. */
    fun reset(count: Int, targetIndex: Int?) {
        this.count = count
        phase = ScrollPhase.IDLE
        notifyOnSettle = false
        stiffness = SETTLE_STIFFNESS
        this.targetIndex = targetIndex ?: 0
        spring = OverscrollSpring(this.targetIndex.toFloat())
        itemSprings.clear()
        if (targetIndex != null) itemSprings[targetIndex] = OverscrollSpring(1f)
    }

    /**
     * Scrolls to [targetIndex] from the current position with [velocity] in indices per second;
     * [selectExpanded] reports the index once it comes to rest.
     */
    fun settle(velocity: Float, selectExpanded: Boolean, targetIndex: Int) {
        this.targetIndex = targetIndex
        phase = ScrollPhase.SETTLING
        notifyOnSettle = selectExpanded
        stiffness = SETTLE_STIFFNESS
        spring.velocity = velocity
    }

    /** Expansion of every thumbnail that is not fully collapsed, clamped to 0..1. */
    fun sizeSnapshot(): Map<Int, Float> = itemSprings.mapValues { it.value.position.coerceIn(0f, 1f) }

    private companion object {
        const val SETTLE_STIFFNESS = 24f
    }
}
