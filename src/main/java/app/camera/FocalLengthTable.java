/*
 * Indexes a fixed list of lens records by focal value, so a requested focal can be mapped to one
 * camera. The constructor copies the records, takes the minimum and maximum of baseFocal and
 * maxDigitalZoom over every record, and picks a wide anchor from the valid records. Lookups choose
 * a record whose range from base to max zoom covers the focal. Failing that, they fall back to an
 * edge record or to the nearest range below. Camera ids, ordered by compareCameraIds, decide
 * between equally placed records, and floats are compared with a 0.001 tolerance.
 * computeFocalLength is a separate static estimator that reconciles two focal estimates.
 */
package app.camera;

import app.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class FocalLengthTable {
    public final List<FocalLengthRecord> records;
    public final float minBase;
    public final float maxBase;
    public final float minDigitalZoom;
    public final float maxDigitalZoom;
    public final float anchorFocal;

    public FocalLengthTable(List<FocalLengthRecord> records) {
        Logger.info("FocalLengthTable", "constructor: records=" + records.size());
        // The list is copied before wrapping, so later changes to the caller's list do not reach
        // this table.
        this.records = Collections.unmodifiableList(new ArrayList<>(records));
        // On an empty list the extremes keep their seeds: minBase and minDigitalZoom stay at
        // Float.MAX_VALUE and the maxima at 0. Invalid records also count toward these extremes.
        float localMinBase = Float.MAX_VALUE;
        float localMaxBase = 0.0f;
        float localMinDigitalZoom = Float.MAX_VALUE;
        float localMaxDigitalZoom = 0.0f;
        for (FocalLengthRecord record : this.records) {
            if (record.baseFocal < localMinBase) {
                localMinBase = record.baseFocal;
            }
            if (record.baseFocal > localMaxBase) {
                localMaxBase = record.baseFocal;
            }
            if (record.maxDigitalZoom < localMinDigitalZoom) {
                localMinDigitalZoom = record.maxDigitalZoom;
            }
            if (record.maxDigitalZoom > localMaxDigitalZoom) {
                localMaxDigitalZoom = record.maxDigitalZoom;
            }
        }
        this.minBase = localMinBase;
        this.maxBase = localMaxBase;
        this.minDigitalZoom = localMinDigitalZoom;
        this.maxDigitalZoom = localMaxDigitalZoom;
        // The wide anchor is the valid record whose equivalent focal is closest to 26 mm.
        FocalLengthRecord bestBaseRecord = null;
        float minDiff = Float.MAX_VALUE;
        Iterator<FocalLengthRecord> it = this.records.iterator();
        while (true) {
            // record holds the best found so far. Each pass sets bestBaseRecord either to the
            // probe or back to record, so it always ends as the current best.
            FocalLengthRecord record = bestBaseRecord;
            if (!it.hasNext()) {
                Logger.info("FocalLengthTable", "ZOOM_INFER wideAnchor targetEquiv=" + 26.0f + "; record=" + bestBaseRecord + "; distance=" + minDiff);
                this.anchorFocal = bestBaseRecord != null ? bestBaseRecord.baseFocal : -1.0f;
                Logger.info("FocalLengthTable", "constructor: anchorFocal=" + this.anchorFocal + "; minBase=" + this.minBase + "; maxBase=" + this.maxBase + "; minDig=" + this.minDigitalZoom + "; maxDig" + this.maxDigitalZoom);
                Logger.info("FocalLengthTable", "ZOOM_INFER focalTable records=" + this.records.size() + "; anchor=" + this.anchorFocal + "; minBase=" + this.minBase + "; maxBase=" + this.maxBase + "; minDig=" + this.minDigitalZoom + "; maxDig=" + this.maxDigitalZoom);
                return;
            }
            FocalLengthRecord probe = it.next();
            // Records with a non-finite or non-positive baseFocal or equivFocal are skipped.
            // Example: valid equivFocal values 13, 24 and 77 give distances 13, 2 and 51, so the
            // 24 record wins and anchorFocal is its baseFocal. An equal distance keeps the earlier
            // record, and with no valid record anchorFocal stays -1.
            if (!Float.isFinite(probe.baseFocal) || !Float.isFinite(probe.equivFocal) || probe.baseFocal <= 0.0f || probe.equivFocal <= 0.0f) {
                bestBaseRecord = record;
            } else {
                float distance = Math.abs(probe.equivFocal - 26.0f);
                if (record == null || distance < minDiff) {
                    minDiff = distance;
                    bestBaseRecord = probe;
                } else {
                    bestBaseRecord = record;
                }
            }
        }
    }

    /**
     * Returns the record's equivFocal divided by that of the record closest to 26 mm. Here the
     * reference is chosen by equivFocal alone, without checking baseFocal. A reference of 26 and a
     * record of 78 give 3.0. The result is 1.0 when there is no valid reference or the record's
     * equivFocal is non-finite or not positive.
     */
    public final float baseRatio(FocalLengthRecord record) {
        FocalLengthRecord refRecord = null;
        float refEquiv = Float.MAX_VALUE;
        for (FocalLengthRecord candidate : this.records) {
            if (!Float.isFinite(candidate.equivFocal) || candidate.equivFocal <= 0.0f) {
                continue;
            } else {
                float distance = Math.abs(candidate.equivFocal - 26.0f);
                if (refRecord == null || distance < refEquiv) {
                    refEquiv = distance;
                    refRecord = candidate;
                }
            }
        }
        return (refRecord == null || !Float.isFinite(record.equivFocal) || record.equivFocal <= 0.0f || refRecord.equivFocal <= 0.0f) ? 1.0f : record.equivFocal / refRecord.equivFocal;
    }

    /**
     * Returns the record with the smallest finite positive equivFocal, or null if there is none. A
     * record replaces the current best only when it is more than 0.001 smaller, or within 0.001
     * and with a lower camera id.
     */
    public final FocalLengthRecord findMinBaseRecord() {
        FocalLengthRecord bestRecord = null;
        for (FocalLengthRecord record : this.records) {
            if (Float.isFinite(record.equivFocal) && record.equivFocal > 0.0f && (bestRecord == null || record.equivFocal < bestRecord.equivFocal - 0.001f || (Math.abs(record.equivFocal - bestRecord.equivFocal) < 0.001f && compareCameraIds(record.cameraId, bestRecord.cameraId) < 0))) {
                bestRecord = record;
            }
        }
        return bestRecord;
    }

    /** The counterpart of findMinBaseRecord: the largest valid equivFocal, ties to the lower camera id. */
    public final FocalLengthRecord findMaxBaseRecord() {
        FocalLengthRecord bestRecord = null;
        for (FocalLengthRecord record : this.records) {
            if (Float.isFinite(record.equivFocal) && record.equivFocal > 0.0f && (bestRecord == null || record.equivFocal > bestRecord.equivFocal + 0.001f || (Math.abs(record.equivFocal - bestRecord.equivFocal) < 0.001f && compareCameraIds(record.cameraId, bestRecord.cameraId) < 0))) {
                bestRecord = record;
            }
        }
        return bestRecord;
    }

    /**
     * Returns null on an empty table. A record covers the focal when baseFocal is at most focal
     * plus 0.001 and maxDigitalZoom is at least focal minus 0.001. Among covering records the
     * lowest camera id wins, and records with the same id prefer the larger baseFocal. For
     * example, with "0" covering 1 to 10 and "2" covering 3 to 30, focal 5 returns "0".
     */
    public final FocalLengthRecord getRecordByFocal(float focal) {
        Logger.info("FocalLengthTable", "getRecordByFocalValue: focal=" + focal + "; records=" + this.records.size());
        if (this.records.isEmpty()) {
            return null;
        }
        FocalLengthRecord bestCandidate = null;
        for (FocalLengthRecord record : this.records) {
            Logger.info("FocalLengthTable", "getRecordByFocalValue: record=" + record + "; focal=" + focal);
            if (record.baseFocal <= 0.001f + focal && record.maxDigitalZoom >= focal - 0.001f) {
                if (bestCandidate == null) {
                    Logger.info("FocalLengthTable", "getRecordByFocalValue: set bestCandidate to " + record);
                    bestCandidate = record;
                } else {
                    int compare = compareCameraIds(record.cameraId, bestCandidate.cameraId);
                    if (compare < 0) {
                        Logger.info("FocalLengthTable", "getRecordByFocalValue: set bestCandidate to " + record + "; for smaller cameraId");
                        bestCandidate = record;
                    } else if (compare == 0 && record.baseFocal > bestCandidate.baseFocal + 0.001f) {
                        Logger.info("FocalLengthTable", "getRecordByFocalValue: set bestCandidate to " + record + "; for larger baseFocal");
                        bestCandidate = record;
                    }
                }
            }
        }
        if (bestCandidate != null) {
            Logger.info("FocalLengthTable", "getRecordByFocalValue: return bestCandidate " + bestCandidate);
            return bestCandidate;
        }
        // Reached only when no record covers the focal. Below minBase, the lowest-id record whose
        // baseFocal is within 0.001 of minBase is returned.
        if (focal < this.minBase) {
            FocalLengthRecord atMinBase = null;
            for (FocalLengthRecord record : this.records) {
                if (Math.abs(record.baseFocal - this.minBase) < 0.001f && (atMinBase == null || compareCameraIds(record.cameraId, atMinBase.cameraId) < 0)) {
                    atMinBase = record;
                }
            }
            Logger.info("FocalLengthTable", ValueHelpers.buildFloatPair("getRecordByFocalValue: focal(", focal, ") is less than minBase(", this.minBase, "), return ").append(atMinBase).toString());
            return atMinBase;
        }
        // Above the largest maxDigitalZoom, the same rule picks the lowest-id record at that
        // maximum.
        if (focal > this.maxDigitalZoom) {
            FocalLengthRecord atMaxZoom = null;
            for (FocalLengthRecord record : this.records) {
                if (Math.abs(record.maxDigitalZoom - this.maxDigitalZoom) < 0.001f && (atMaxZoom == null || compareCameraIds(record.cameraId, atMaxZoom.cameraId) < 0)) {
                    atMaxZoom = record;
                }
            }
            Logger.info("FocalLengthTable", ValueHelpers.buildFloatPair("getRecordByFocalValue: focal(", focal, ") is greater than maxMaxDigitalZoom(", this.maxDigitalZoom, "), return ").append(atMaxZoom).toString());
            return atMaxZoom;
        }
        // The focal falls into a gap between records: take the one whose range ends closest below it.
        FocalLengthRecord bestGap = null;
        // Ranges that end within 0.001 of each other count as equal, and the lower camera id wins.
        // A NaN focal fails every comparison above and here, so it returns null.
        for (FocalLengthRecord record : this.records) {
            if (record.maxDigitalZoom < focal) {
                Logger.info("FocalLengthTable", "getRecordByFocalValue: gap case: r=" + record.maxDigitalZoom + "; focal=" + focal);
                if (bestGap == null) {
                    Logger.info("FocalLengthTable", "getRecordByFocalValue: set bestGap to " + record);
                    bestGap = record;
                } else if (record.maxDigitalZoom > bestGap.maxDigitalZoom + 0.001f) {
                    Logger.info("FocalLengthTable", "getRecordByFocalValue: set bestGap to " + record + "; for maxDigitalZoom");
                    bestGap = record;
                } else if (Math.abs(record.maxDigitalZoom - bestGap.maxDigitalZoom) < 0.001f && compareCameraIds(record.cameraId, bestGap.cameraId) < 0) {
                    Logger.info("FocalLengthTable", "getRecordByFocalValue: set bestGap to " + record + "; for cameraId");
                    bestGap = record;
                }
            }
        }
        return bestGap;
    }

    /**
     * When both ids parse, they are compared as integers, so "2" sorts before "10". If either
     * fails to parse, both are compared as plain strings, where "10" sorts before "2".
     */
    public static int compareCameraIds(String lhs, String rhs) {
        try {
            return Integer.compare(Integer.parseInt(lhs), Integer.parseInt(rhs));
        } catch (NumberFormatException e) {
            return lhs.compareTo(rhs);
        }
    }

    /**
     * Estimates the focal two ways. fromBase is 36 × focal35 / (divisor × pixelPitchMm) when those
     * inputs are finite and positive, and fromEquiv is 36 / fovRad. When only one estimate is
     * finite it is returned; when neither is, the result is NaN.
     */
    public static float computeFocalLength(float pixelPitchMm, float fovRad, float focal35, int divisor) {
        float fromBase;
        float fromEquiv;
        if (!Float.isFinite(pixelPitchMm) || !(pixelPitchMm > 0.0f) || divisor <= 0 || !Float.isFinite(focal35) || !(focal35 > 0.0f)) {
            fromBase = Float.NaN;
        } else {
            fromBase = (36.0f * focal35) / (divisor * pixelPitchMm);
        }
        if (!Float.isFinite(fovRad) || !(fovRad > 0.0f)) {
            fromEquiv = Float.NaN;
        } else {
            fromEquiv = 36.0f / fovRad;
        }
        if (Float.isFinite(fromBase) && Float.isFinite(fromEquiv)) {
            // Prefer the equivalent-based value when the two estimates differ by more than 25%.
            float sensorFromBase = pixelPitchMm * fromBase;
            float sensorFromEquiv = pixelPitchMm * fromEquiv;
            return (Math.abs(sensorFromBase - sensorFromEquiv) / Math.max(sensorFromBase, sensorFromEquiv) > 0.25f ? 1 : (Math.abs(sensorFromBase - sensorFromEquiv) / Math.max(sensorFromBase, sensorFromEquiv) == 0.25f ? 0 : -1)) <= 0 ? fromBase : fromEquiv;
        } else if (!Float.isFinite(fromBase)) {
            return fromEquiv;
        } else {
            return fromBase;
        }
    }

    @Override
    public final String toString() {
        return Strings.appendStringFloat(new StringBuilder("FocalLengthTable{records=").append(this.records.size()).append("; anchor=").append(this.anchorFocal).append("; minBase=").append(this.minBase).append("; maxBase=").append(this.maxBase).append("; minDig=").append(this.minDigitalZoom).append("; maxDig="), "}", this.maxDigitalZoom);
    }
}
