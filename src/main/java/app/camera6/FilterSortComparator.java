/*
 * Orders CameraFilterConfig objects by filterSort using Kotlin's compareValues, which ranks null
 * below any value; an argument of another type throws ClassCastException.
 */
package app.camera6;

import ai.ellalin.network.camera.CameraFilterConfig;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class FilterSortComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((CameraFilterConfig) first).filterSort, ((CameraFilterConfig) second).filterSort);
    }
}
