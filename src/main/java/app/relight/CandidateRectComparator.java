/*
 * Ranks DetectedFace candidates by a score, and the lower score sorts first. The score is the
 * centre distance to (targetX, targetY) divided by distanceScale, plus the mean of the relative
 * width and height mismatch against the target box.
 */
package app.relight;

import android.graphics.Rect;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.RangesKt;

// Orders faces by distance to the target centre plus their size mismatch with the target box.
public final class CandidateRectComparator implements Comparator {
    public final double targetX;
    public final double targetY;
    public final double distanceScale;
    public final double targetWidth;
    public final double targetHeight;

    public CandidateRectComparator(double d, double d2, double d3, double d4, double d5) {
        this.targetX = d;
        this.targetY = d2;
        this.distanceScale = d3;
        this.targetWidth = d4;
        this.targetHeight = d5;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        DetectedFace detectedFace = (DetectedFace) obj;
        double rectCenterX = LocalFaceParseAnalyzer.rectCenterX(detectedFace.bbox) - this.targetX;
        Rect bbox = detectedFace.bbox;
        double rectCenterY = LocalFaceParseAnalyzer.rectCenterY(bbox) - this.targetY;
        double sqrt = Math.sqrt((rectCenterY * rectCenterY) + (rectCenterX * rectCenterX));
        // Width and height are clamped to at least 1 before the mismatch is taken, so an empty box
        // is scored as a 1-pixel box.
        double width = RangesKt.coerceAtLeast(bbox.width(), 1);
        double widthMismatch = Math.abs(width - this.targetWidth) / this.targetWidth;
        int height = RangesKt.coerceAtLeast(bbox.height(), 1);
        // Worked example: the target is 100x100 centred at (0,0) with distanceScale 50, and a
        // 120x80 face is centred at (30,40). The distance is 50/50 = 1, each mismatch is 0.2,
        // their mean is 0.2, and the score is 1.2.
        Double firstScore = ((Math.abs(height - this.targetHeight) / this.targetHeight) + widthMismatch) * 0.5d + sqrt / this.distanceScale;
        DetectedFace detectedFace2 = (DetectedFace) obj2;
        double rectCenterX2 = LocalFaceParseAnalyzer.rectCenterX(detectedFace2.bbox) - this.targetX;
        Rect bbox2 = detectedFace2.bbox;
        double rectCenterY2 = LocalFaceParseAnalyzer.rectCenterY(bbox2) - this.targetY;
        double distance2 = Math.sqrt((rectCenterY2 * rectCenterY2) + (rectCenterX2 * rectCenterX2)) / this.distanceScale;
        double widthMismatch2 = Math.abs(RangesKt.coerceAtLeast(bbox2.width(), 1) - this.targetWidth) / this.targetWidth;
        // The second face is scored the same way inline. compareValues orders the two scores
        // ascending, so the best-fitting face comes first in a sorted list.
        return ComparisonsKt.compareValues(firstScore,
                ((Math.abs(RangesKt.coerceAtLeast(bbox2.height(), 1) - this.targetHeight) / this.targetHeight) + widthMismatch2) * 0.5d + distance2);
    }
}
