/*
 * Defines the experiment definitions once, at class load; each has an id, a status and weighted
 * variant allocations. All of them are gathered into allExperiments. The static initializer
 * refuses duplicate ids, so a clash makes class initialization fail and any later access to this
 * class fails too.
 */
package app.experiment;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsExtKt;
import kotlin.collections.CollectionsKt;

import app.abtest.ExperimentAllocation;
import app.abtest.ExperimentDefinition;
import app.abtest.ExperimentStatus;

public abstract class ExperimentConfigs {
    public static final ExperimentDefinition onboardingExperiment;
    public static final ExperimentDefinition filterExperiment;
    public static final ExperimentDefinition futureExperiment;
    public static final List allExperiments;

    static {
        // The two variant weights sum to 100.
        List listOf = CollectionsKt.listOf(new ExperimentAllocation[]{new ExperimentAllocation(OnboardingVariant.IMMERSIVE, 50), new ExperimentAllocation(OnboardingVariant.HOME_EMBEDDED, 50)});
        ExperimentStatus experimentStatus = ExperimentStatus.ACTIVE;
        ExperimentDefinition experimentDefinition = new ExperimentDefinition("onboarding_flow", experimentStatus, listOf);
        onboardingExperiment = experimentDefinition;
        // Weights 34+33+33 sum to 100; the odd point goes to the first variant.
        ExperimentDefinition experimentDefinition2 = new ExperimentDefinition("filter_test", experimentStatus, CollectionsKt.listOf(new ExperimentAllocation[]{new ExperimentAllocation(BrandVariant.FUJI, 34), new ExperimentAllocation(BrandVariant.MUSE, 33), new ExperimentAllocation(BrandVariant.HAPPY, 33)}));
        filterExperiment = experimentDefinition2;
        // Marked INACTIVE but still placed in allExperiments, so consumers must check the status
        // themselves.
        ExperimentDefinition experimentDefinition3 = new ExperimentDefinition("future_exp_example_v1", ExperimentStatus.INACTIVE, CollectionsKt.listOf(new ExperimentAllocation[]{new ExperimentAllocation(VariantGroup.A, 50), new ExperimentAllocation(VariantGroup.B, 30), new ExperimentAllocation(VariantGroup.C, 20)}));
        futureExperiment = experimentDefinition3;
        // List order is future, onboarding, filter, and allExperiments keeps it.
        List listOf2 = CollectionsKt.listOf(new ExperimentDefinition[]{experimentDefinition3, experimentDefinition, experimentDefinition2});
        Iterable<ExperimentDefinition> iterable = (Iterable) listOf2;
        ArrayList arrayList = new ArrayList(CollectionsExtKt.j(iterable));
        for (ExperimentDefinition experimentDefinition4 : iterable) {
            arrayList.add(experimentDefinition4.getId());
        }
        // Compares the number of distinct ids with the number of definitions. If two definitions
        // shared an id, 2 distinct ids against 3 definitions would throw here.
        if (CollectionsKt.distinct(arrayList).size() != listOf2.size()) {
            throw new IllegalArgumentException("Experiment IDs must be unique.");
        }
        allExperiments = listOf2;
    }
}
