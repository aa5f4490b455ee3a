/*
 * One Comparator class serves eleven listed kinds plus a default, each an ordering over a
 * different type. Any kind outside 0 through 10 falls to the ZoomPreset factor ordering. Passing
 * objects of the wrong type for a kind throws ClassCastException.
 */
package app.camera;

import android.graphics.RectF;
import android.util.Size;

import app.album2.AlbumInfo;
import app.camera3.CategoryStats;
import app.collage.FingerGroup;
import app.filter.PolaroidRecord;
import app.palette.Candidate;
import camera.ZoomPreset;

import java.io.File;
import java.net.InetAddress;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class KeyedComparator implements Comparator {
    public final int kind;

    public KeyedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o, Object o2) {
        switch (kind) {
            case 0:
                Size size = (Size) o;
                Size size2 = (Size) o2;
                // Areas are multiplied as long, and signum folds the difference back to -1, 0 or
                // 1. For example, 1920x1080 (2,073,600) against 1280x720 (921,600) gives 1, so
                // sizes sort smallest area first.
                return Long.signum((((long) size.getWidth()) * ((long) size.getHeight())) - (((long) size2.getWidth()) * ((long) size2.getHeight())));
            case 1:
                // The arguments are swapped, giving descending count; kinds 4 and 9 do the same
                // for score and count.
                return ComparisonsKt.compareValues(((CategoryStats) o2).getCount(), ((CategoryStats) o).getCount());
            case 2:
                return ComparisonsKt.compareValues(((PolaroidRecord) o).getCreatedAtMillis(), ((PolaroidRecord) o2).getCreatedAtMillis());
            case 3:
                PolaroidRecord polaroidRecord = (PolaroidRecord) o;
                PolaroidRecord polaroidRecord2 = (PolaroidRecord) o2;
                return ComparisonsKt.compareValues(polaroidRecord.getCreatedAtMillis(), polaroidRecord2.getCreatedAtMillis());
            case 4:
                return ComparisonsKt.compareValues(((Candidate) o2).score, ((Candidate) o).score);
            case 5:
                InetAddress inetAddress = (InetAddress) o;
                InetAddress inetAddress2 = (InetAddress) o2;
                // Four-byte IPv4 addresses map to 0 and all others to 1, so IPv4 sorts before
                // IPv6.
                return ComparisonsKt.compareValues(inetAddress.getAddress().length == 4 ? 0 : 1, inetAddress2.getAddress().length != 4 ? 1 : 0);
            case 6:
                // false sorts before true, so directories come first.
                return ComparisonsKt.compareValues(!((File) o).isDirectory(), !((File) o2).isDirectory());
            case 7:
                return ComparisonsKt.compareValues(((FingerGroup) o).centroid().x, ((FingerGroup) o2).centroid().x);
            case 8:
                return ComparisonsKt.compareValues(((RectF) o).centerX(), ((RectF) o2).centerX());
            case 9:
                return ComparisonsKt.compareValues(((AlbumInfo) o2).getCount(), ((AlbumInfo) o).getCount());
            case 10:
                return ComparisonsKt.compareValues(((FocalLengthRecord) o).baseFocal, ((FocalLengthRecord) o2).baseFocal);
            default:
                return ComparisonsKt.compareValues(((ZoomPreset) o).factor, ((ZoomPreset) o2).factor);
        }
    }

    /**
     * Whatever the argument, this constructor gives kind 0, the size-area ordering.
     */
    public KeyedComparator(boolean unused) {
        kind = 0;
    }
}
