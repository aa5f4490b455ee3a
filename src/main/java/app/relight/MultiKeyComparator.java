/*
 * One Comparator class serves six orderings over different element types, chosen by kind. They
 * are: descending MlKitFaceCluster union-box area, descending face box area, descending area times
 * score, ascending tfliteOutputOrder, newest scannedAt first, and ascending directory name for any
 * other kind. Descending orders come from passing the second argument first to compareValues. Each
 * kind casts its arguments to its own type, so mixing kind and element type fails with
 * ClassCastException.
 */
package app.relight;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Comparator family; kind selects the sort key.
public final class MultiKeyComparator implements Comparator {
    public final int kind;

    public MultiKeyComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int compareValues;
        switch (this.kind) {
            case 0:
                MlKitFaceCluster mlKitFaceCluster = (MlKitFaceCluster) obj2;
                compareValues = ComparisonsKt.compareValues(LocalFaceParseAnalyzer.rectArea(mlKitFaceCluster.unionBbox), LocalFaceParseAnalyzer.rectArea(((MlKitFaceCluster) obj).unionBbox));
                break;
            case 1: {
                DetectedFace second = (DetectedFace) obj2;
                Double secondArea = (double) second.bbox.width() * second.bbox.height();
                DetectedFace first = (DetectedFace) obj;
                compareValues = ComparisonsKt.compareValues(secondArea, (double) first.bbox.width() * first.bbox.height());
                break;
            }
            case 2: {
                DetectedFace second = (DetectedFace) obj2;
                // Worked example: a 100x100 face with score 0.5 weighs 5000, and an 80x80 face
                // with score 0.9 weighs 5760, so the smaller but more confident face sorts first.
                Double secondWeightedArea = (double) second.bbox.width() * second.bbox.height() * second.score;
                DetectedFace first = (DetectedFace) obj;
                compareValues = ComparisonsKt.compareValues(secondWeightedArea, (double) first.bbox.width() * first.bbox.height() * first.score);
                break;
            }
            case 3:
                compareValues = ComparisonsKt.compareValues(((MaterialIoTensor) obj).tfliteOutputOrder, ((MaterialIoTensor) obj2).tfliteOutputOrder);
                break;
            case 4:
                compareValues = ComparisonsKt.compareValues(((RelightDebugLocalEntry) obj2).scannedAt, ((RelightDebugLocalEntry) obj).scannedAt);
                break;
            default:
                // Every kind above 4 lands here. Names compare as Strings, so the order is
                // case-sensitive by character code.
                compareValues = ComparisonsKt.compareValues(((InstalledRelightModel) obj).directory.getName(), ((InstalledRelightModel) obj2).directory.getName());
                break;
        }
        return compareValues;
    }
}
