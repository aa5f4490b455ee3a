/*
 * Paints the star collage. A band of the given colour runs across the top of the drawing area with
 * fifteen star shapes cut out of it, and then filled stars are laid out around up to four finger
 * groups and removed where they meet an avoidance region. Inputs arrive as fractions of the
 * drawing area and are scaled to pixels inside drawCollage. starRadius sets the band height,
 * starSpecs the cut-outs, and starPath the outline shared by cut-outs and free stars.
 */
package app.postcard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import app.camera.KeyedComparator
import app.collage.AvoidanceRegion
import app.collage.CollagePoint
import app.collage.FingerGroup
import app.collage.NormalizedStar
import app.collage.PointsShifter
import app.collage.StarCollageRenderedStar
import app.collage.Side
import app.collage.StarCollageLayout
import app.collage.StarSize
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

internal object StarCollageRenderer {
    /**
     * width and height describe the upright drawing area in canvas units, which may be a rotated
     * frame. Finger points and regions are fractions of it, with x relative to width and y
     * relative to height.
     */
    fun drawCollage(
        canvas: Canvas,
        width: Float,
        height: Float,
        color: Int,
        normalizedFingerGroups: List<List<PointF>>,
        normalizedAvoidanceRegions: ArrayList<NormalizedAvoidanceRegion>,
    ) {
        // Nothing is drawn for an empty or inverted area or a fully transparent colour, so the
        // later divisions by width only ever see a positive value.
        if (width <= 0f || height <= 0f || Color.alpha(color) == 0) {
            return
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
        }
        val radius = starRadius(width, height)
        val maxSide = maxOf(width, height)
        // An area within 0.1% of square draws its band stars at half size. For example, 1000 by
        // 999 counts as square, since 1/1000 is not above 0.001.
        val starSizeScale = if (maxSide > 0f && abs(width - height) / maxSide <= 0.001f) 0.5f else 1f

        // With even-odd filling, any part of a star that overlaps the band is covered twice and
        // left unpainted, which gives star-shaped holes. Any part of a star below the band is
        // painted.
        val coloredPath = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width, radius, Path.Direction.CW)
            // A spec's x is a fraction of the width, but its y is a fraction of the band height.
            // The diameter is factor / 400 of the width, so a factor of 40 at width 1000 gives 100
            // px, or 50 px on a square area.
            for (star in starSpecs) {
                addPath(
                    starPath(
                        centerX = star.x * width,
                        centerY = star.y * radius,
                        diameter = star.size.factor / 400f * width * starSizeScale,
                        rotation = 0f,
                    ),
                )
            }
        }
        canvas.drawPath(coloredPath, paint)

        val fingerGroups = normalizedFingerGroups.map { group ->
            FingerGroup(
                points = group.map { point ->
                    CollagePoint(point.x * width, point.y * height)
                },
            )
        }
        // Radii are scaled per axis, so a region with equal normalized radii becomes an ellipse on
        // a non-square area.
        val avoidanceRegions = normalizedAvoidanceRegions.map { region ->
            AvoidanceRegion(
                center = CollagePoint(region.centerX * width, region.centerY * height),
                radiusX = region.radiusX * width,
                radiusY = region.radiusY * height,
            )
        }
        // Places extra stars around the finger groups and drops those overlapping an avoidance region.
        val stars: List<StarCollageRenderedStar> =
            if (width.isFinite() && height.isFinite() && width > 0f && height > 0f) {
                // The band height also serves as the upper limit for free stars. If the band
                // covered the whole height, no free stars would be placed.
                val heroHeight = radius.coerceIn(0f, height)
                if (heroHeight >= height) {
                    emptyList()
                } else {
                    // Empty groups are dropped and at most four remain. These are shifted by
                    // PointsShifter and ordered by KeyedComparator before placement.
                    val activeGroups = fingerGroups.asSequence()
                        .filter { group -> group.points.isNotEmpty() }
                        .take(4)
                        .map(PointsShifter(width, height, heroHeight))
                        .sortedWith(KeyedComparator(7))
                        .toList()
                    val candidates = if (activeGroups.isEmpty()) {
                        StarCollageLayout.buildStars(width, height, heroHeight, null)
                    } else {
                        // A group belongs to the left side when its centroid lies left of the
                        // middle; at width 1000, a centroid at x = 500 goes right.
                        val groupsBySide = activeGroups.groupBy { group ->
                            if (group.centroid().x / width < 0.5f) Side.LEFT else Side.RIGHT
                        }
                        Side.entries.flatMap { side ->
                            val sideGroups = groupsBySide[side].orEmpty()
                            if (sideGroups.isEmpty()) {
                                StarCollageLayout.buildStars(width, height, heroHeight, side)
                            } else {
                                val defaults = StarCollageLayout.buildStars(width, height, heroHeight, side)
                                // On a side with groups, only the second and last default stars
                                // stay in place; the other stars are replaced by ones placed
                                // around each group.
                                val keptStars = defaults.filterIndexed { index, _ ->
                                    index == 1 || index == defaults.size - 1
                                }
                                // Each group on this side tries every slot of the side except its
                                // second and last, so two groups can each yield a star for the
                                // same slot. slotIndex keeps the slot's position in the full slot
                                // list.
                                val placedStars = sideGroups.flatMap { group ->
                                    val sideSlots = StarCollageLayout.slots.withIndex().filter { (_, slot) ->
                                        (if (slot.x < 0.5f) Side.LEFT else Side.RIGHT) == side
                                    }
                                    val movableSlots = sideSlots.filterIndexed { index, _ ->
                                        index != 1 && index != sideSlots.size - 1
                                    }
                                    movableSlots.mapIndexedNotNull { index, (slotIndex, slot) ->
                                        val diameter = slot.size.factor / 400f * width
                                        // Base angles spread evenly from -π/2, so six movable
                                        // slots step by π/3. Rings 0, 1 and 2 repeat every three
                                        // slots and push stars 0.025, 0.055 or 0.085 of the width
                                        // from the group, which is 25, 55 or 85 px at width 1000.
                                        val ring = index % 3
                                        val baseAngle = index * 2f * 3.1415927f /
                                            movableSlots.size.coerceAtLeast(1) - 1.5707964f
                                        val halfDiameter = diameter / 2f
                                        val anchor = group.centroid()
                                        val distance = (ring * 0.03f + 0.025f) * width
                                        val margin = width * 0.025f
                                        // Tries angles on both sides of the base angle until a free spot is found.
                                        var position: CollagePoint? = null
                                        // Step 0 tries only the base angle. Each later step tries
                                        // the base plus, then the base minus, step times
                                        // rotationStep, so up to 49 angles are tested and the
                                        // first one that passes isInside and hasRoomFor wins.
                                        for (step in 0 until 25) {
                                            val offset = step * StarCollageLayout.rotationStep
                                            position = StarCollageLayout.rotatePointToEdge(
                                                group,
                                                anchor,
                                                offset + baseAngle,
                                                distance,
                                                halfDiameter,
                                            )?.takeIf {
                                                StarCollageLayout.isInside(it, halfDiameter, width, height, heroHeight) &&
                                                    StarCollageLayout.hasRoomFor(it, halfDiameter, activeGroups, margin)
                                            }
                                            if (position != null) {
                                                break
                                            }
                                            if (step != 0) {
                                                position = StarCollageLayout.rotatePointToEdge(
                                                    group,
                                                    anchor,
                                                    baseAngle - offset,
                                                    distance,
                                                    halfDiameter,
                                                )?.takeIf {
                                                    StarCollageLayout.isInside(it, halfDiameter, width, height, heroHeight) &&
                                                        StarCollageLayout.hasRoomFor(it, halfDiameter, activeGroups, margin)
                                                }
                                                if (position != null) {
                                                    break
                                                }
                                            }
                                        }
                                        // A slot with no accepted spot yields no star. Rotation
                                        // depends only on slotIndex mod 5, giving 0 to 4 steps of
                                        // π/25, at most about 0.50 radians.
                                        position?.let {
                                            StarCollageRenderedStar(it, diameter, slotIndex % 5 * 3.1415927f / 25f)
                                        }
                                    }
                                }
                                // Kept default stars come first, followed by those placed around
                                // groups.
                                keptStars + placedStars
                            }
                        }
                    }
                    candidates.filter { star ->
                        avoidanceRegions.none { region ->
                            val centerX = region.center.x
                            val radiusY = region.radiusY
                            val radiusX = region.radiusX
                            val centerY = region.center.y
                            // A region with a non-finite centre or radius, or a radius not above
                            // zero, removes nothing.
                            if (centerX.isFinite() && centerY.isFinite() && radiusX.isFinite() &&
                                radiusY.isFinite() && radiusX > 0f && radiusY > 0f
                            ) {
                                // Ellipse test with the region grown by the star's half diameter.
                                val halfDiameter = star.diameter / 2f
                                // For example, take a region at (100, 100) with radii 50 by 30 and
                                // a star 20 wide. At (150, 100), dx = 50 / 60 gives 0.69 ≤ 1, so
                                // the star is dropped; at (165, 100) it is kept.
                                val dx = (star.center.x - centerX) / (radiusX + halfDiameter)
                                val dy = (star.center.y - centerY) / (radiusY + halfDiameter)
                                dy * dy + dx * dx <= 1f
                            } else {
                                false
                            }
                        }
                    }
                }
            } else {
                emptyList()
            }
        // Free stars use the same paint and are drawn after the band, so they sit on top of it.
        for (star in stars) {
            canvas.drawPath(
                starPath(
                    centerX = star.center.x,
                    centerY = star.center.y,
                    diameter = star.diameter,
                    rotation = star.rotation,
                ),
                paint,
            )
        }
    }

    /**
     * Fifteen cut-out positions, with x as a fraction of the width and y as a fraction of the band
     * height; each StarSize factor sets the diameter.
     */
    val starSpecs = listOf(
        NormalizedStar(
            x = 0.0851f,
            y = 0.1021f,
            size = StarSize.SMALL,
        ),
        NormalizedStar(
            x = 0.2985f,
            y = 0.1091f,
            size = StarSize.MEDIUM,
        ),
        NormalizedStar(
            x = 0.8801f,
            y = 0.1096f,
            size = StarSize.MEDIUM,
        ),
        NormalizedStar(
            x = 0.4758f,
            y = 0.2276f,
            size = StarSize.EXTRA_SMALL,
        ),
        NormalizedStar(
            x = 0.7251f,
            y = 0.2414f,
            size = StarSize.LARGE,
        ),
        NormalizedStar(
            x = 0.1655f,
            y = 0.2832f,
            size = StarSize.EXTRA_SMALL,
        ),
        NormalizedStar(
            x = 0.8801f,
            y = 0.3731f,
            size = StarSize.EXTRA_SMALL,
        ),
        NormalizedStar(
            x = 0.3151f,
            y = 0.5674f,
            size = StarSize.MEDIUM,
        ),
        NormalizedStar(
            x = 0.9605f,
            y = 0.6303f,
            size = StarSize.SMALL,
        ),
        NormalizedStar(
            x = 0.8553f,
            y = 0.7483f,
            size = StarSize.LARGE,
        ),
        NormalizedStar(
            x = 0.0824f,
            y = 0.7898f,
            size = StarSize.EXTRA_LARGE,
        ),
        NormalizedStar(
            x = 0.4758f,
            y = 0.7971f,
            size = StarSize.EXTRA_SMALL,
        ),
        NormalizedStar(
            x = 0.6614f,
            y = 0.8178f,
            size = StarSize.SMALL,
        ),
        NormalizedStar(
            x = 0.2513f,
            y = 0.859f,
            size = StarSize.SMALL,
        ),
        NormalizedStar(
            x = 0.4204f,
            y = 0.9568f,
            size = StarSize.EXTRA_SMALL,
        ),
    )

    /**
     * The band height is half the height when the area is within 0.1% of square, and otherwise the
     * shorter side divided by 2.5069444. A 1000 by 1000 area gives 500 and a 1080 by 1920 area
     * gives about 430.8. Zero sides take the second branch.
     */
    fun starRadius(width: Float, height: Float): Float {
        val maxSide = maxOf(width, height)
        return if (maxSide > 0f && abs(width - height) / maxSide <= 0.001f) {
            height / 2f
        } else {
            minOf(width, height) / 2.5069444f
        }
    }

    /**
     * Ten vertices alternate between the outer radius and 52% of it, 36 degrees apart, starting
     * from -π/2 plus the rotation in radians. Because canvas y points down, the first tip sits
     * straight above the centre. For centre (0, 0) and diameter 100, the first points are (0, -50)
     * and about (15.3, -21.0).
     */
    fun starPath(centerX: Float, centerY: Float, diameter: Float, rotation: Float): Path {
        return Path().apply {
            val radius = diameter / 2f
            val innerRadius = radius * 0.52f
            for (index in 0 until 10) {
                val pointRadius = if (index % 2 == 0) radius else innerRadius
                val angle = -Math.PI / 2.0 + index * Math.PI / 5.0 + rotation
                val x = centerX + cos(angle).toFloat() * pointRadius
                val y = centerY + sin(angle).toFloat() * pointRadius
                if (index == 0) {
                    moveTo(x, y)
                } else {
                    lineTo(x, y)
                }
            }
            close()
        }
    }
}
