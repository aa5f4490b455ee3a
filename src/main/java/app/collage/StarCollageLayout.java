/*
 * Static geometry helpers for placing stars in a collage around groups of points. buildStars
 * scales a fixed table of normalized slots to pixel space, optionally keeping one half of the
 * width. isInside tests whether a circle fits a band. rotatePointToEdge and hasRoomFor project a
 * group's points onto a direction to measure how far the group reaches that way.
 */
package app.collage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public abstract class StarCollageLayout {
    /**
     * One twelfth of pi radians, that is 15 degrees.
     */
    public static final float rotationStep = ((float) Math.PI) / 12.0f;

    /**
     * x is a fraction of the width and y a fraction of the height between top and bottom; list
     * order matters because buildStars derives each rotation from the slot's index.
     */
    public static final List<NormalizedStar> slots = CollectionsKt.listOf(
        new NormalizedStar(0.10f, 0.08f, StarSize.EXTRA_LARGE),
        new NormalizedStar(0.32f, 0.18f, StarSize.SMALL),
            new NormalizedStar(0.58f, 0.86f, StarSize.EXTRA_LARGE),
            new NormalizedStar(0.86f, 0.20f, StarSize.MEDIUM),
            new NormalizedStar(0.20f, 0.12f, StarSize.EXTRA_SMALL),
            new NormalizedStar(0.46f, 0.30f, StarSize.MEDIUM),
            new NormalizedStar(0.76f, 0.38f, StarSize.SMALL),
            new NormalizedStar(0.92f, 0.48f, StarSize.EXTRA_SMALL),
            new NormalizedStar(0.11f, 0.42f, StarSize.MEDIUM),
            new NormalizedStar(0.35f, 0.34f, StarSize.EXTRA_SMALL),
            new NormalizedStar(0.63f, 0.06f, StarSize.MEDIUM),
            new NormalizedStar(0.83f, 0.66f, StarSize.SMALL),
        new NormalizedStar(0.24f, 0.72f, StarSize.MEDIUM),
        new NormalizedStar(0.51f, 0.62f, StarSize.SMALL),
        new NormalizedStar(0.74f, 0.74f, StarSize.MEDIUM),
        new NormalizedStar(0.09f, 0.82f, StarSize.EXTRA_SMALL),
        new NormalizedStar(0.38f, 0.92f, StarSize.MEDIUM),
        new NormalizedStar(0.62f, 0.58f, StarSize.EXTRA_SMALL),
        new NormalizedStar(0.90f, 0.96f, StarSize.SMALL)
    );

    /**
     * True when a circle of this radius around center lies within x from 0 to width and y from top
     * to bottom, touching allowed; for example, radius 10 and width 100 accept x from 10 to 90.
     */
    public static boolean isInside(CollagePoint center, float radius, float width, float bottom, float top) {
        float f = center.x;
        if (radius <= f && f <= width - radius) {
            float f2 = center.y;
            if (top + radius <= f2 && f2 <= bottom - radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the group's largest projection onto the angle's direction, adds padding and spoke, and
     * returns the point that far from origin along that direction. An empty group throws
     * NoSuchElementException. Example: angle 0, point x-offsets 5 and 20, padding 4, spoke 6 gives
     * origin.x + 30.
     */
    public static CollagePoint rotatePointToEdge(FingerGroup group, CollagePoint origin, float angle, float padding, float spoke) {
        float cosA = (float) Math.cos(angle);
        float sinA = (float) Math.sin(angle);

        // Non-finite directions (including NaN) give no point
        if (!(Math.abs(cosA) <= Float.MAX_VALUE) || !(Math.abs(sinA) <= Float.MAX_VALUE)) {
            return null;
        }

        Iterator it = group.points.iterator();
        if (!it.hasNext()) {
            throw new NoSuchElementException();
        }
        CollagePoint p = (CollagePoint) it.next();
        // Dot product of the point's offset from origin with the unit direction, giving its signed
        // distance along the angle.
        float maxDist = ((p.y - origin.y) * sinA + (p.x - origin.x) * cosA);
        while (it.hasNext()) {
            p = (CollagePoint) it.next();
            float dist = ((p.y - origin.y) * sinA + (p.x - origin.x) * cosA);
            maxDist = Math.max(maxDist, dist);
        }

        float r = maxDist + padding + spoke;
        return new CollagePoint(
            origin.x + cosA * r,
            origin.y + sinA * r
        );
    }

    /**
     * True only if, for each group, a circle of maxRadius around target keeps at least padding
     * beyond the group's reach toward target. Reach is the largest projection of the group's
     * points on the unit vector from its centroid to target. An empty groups list gives true, and
     * an empty group throws.
     */
    public static boolean hasRoomFor(CollagePoint target, float maxRadius, List<FingerGroup> groups, float padding) {
        for (FingerGroup group : groups) {
            CollagePoint origin = group.centroid();
            float dx = target.x - origin.x;
            float dy = target.y - origin.y;
            float dist = (float) Math.hypot(dx, dy);

            float safe;
            // A target within 0.001 of the centroid, or a non-finite distance, has no usable
            // direction, so clearance becomes negative infinity and the check fails.
            if (!(Math.abs(dist) <= Float.MAX_VALUE) || dist <= 0.001f) {
                safe = Float.NEGATIVE_INFINITY;
            } else {
                float ux = dx / dist;
                float uy = dy / dist;
                Iterator it = group.points.iterator();
                if (!it.hasNext()) {
                    throw new NoSuchElementException();
                }
                CollagePoint p = (CollagePoint) it.next();
                float maxDist = ((p.y - origin.y) * uy + (p.x - origin.x) * ux);
                while (it.hasNext()) {
                    p = (CollagePoint) it.next();
                    float dist2 = ((p.y - origin.y) * uy + (p.x - origin.x) * ux);
                    maxDist = Math.max(maxDist, dist2);
                }
                // For example, distance 100, reach 30 and radius 20 leave a clearance of 50, which
                // passes any padding up to about 50.
                safe = dist - maxDist - maxRadius;
            }

            // The 0.001 slack lets a clearance equal to padding pass despite float rounding.
            if (!(safe + 0.001f >= padding)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Size is factor/400 of width, and the center is x·width by top + y·(bottom − top). The center
     * is then clamped so the star's square stays inside. A non-null side keeps only slots in that
     * half, with x < 0.5 counting as LEFT. Stars come back in slot order.
     */
    public static ArrayList<StarCollageRenderedStar> buildStars(
        float width, float bottom, float top, Side side) {
        float usableHeight = bottom - top;
        List<NormalizedStar> normSlots = StarCollageLayout.slots;
        ArrayList<StarCollageRenderedStar> result = new ArrayList<>();
        int index = 0;
        for (NormalizedStar star : normSlots) {
            int currentIndex = index++;
            if (currentIndex < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            StarCollageRenderedStar rendered;
            if (side != null && (star.x < 0.5f ? Side.LEFT : Side.RIGHT) != side) {
                rendered = null;
            } else {
                float size = (star.size.factor / 400.0f) * width;
                float centerX = star.x * width;
                float centerY = top + (star.y * usableHeight);
                float halfSize = size / 2.0f;
                // When the star is wider than the area, the upper bound falls back to halfSize, so
                // coerceIn gets a valid range instead of throwing and the star pins to halfSize.
                float maxX = Math.max(halfSize, width - halfSize);
                float maxY = Math.max(top + halfSize, bottom - halfSize);
                CollagePoint center = new CollagePoint(
                    RangesKt.coerceIn(centerX, halfSize, maxX),
                    RangesKt.coerceIn(centerY, top + halfSize, maxY)
                );
                // Rotation cycles through five steps of pi/25: index 7 gets 2·pi/25, and index 5
                // wraps back to 0.
                float rotation = currentIndex % 5 * (float) Math.PI / 25.0f;
                rendered = new StarCollageRenderedStar(center, size, rotation);
            }
            if (rendered != null) {
                result.add(rendered);
            }
        }
        return result;
    }
}
