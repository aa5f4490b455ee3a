/*
 * Exposes one shared, read-only list of three VariantOverrideGate entries, built once when the
 * class is first initialized.
 */
package app.model2;

import app.camera3.DeferredValueSupplier;

import app.experiment.ExperimentConfigs;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class DefaultItems {
    public static final List items;

    static {
        // Each entry pairs an experiment config with a DeferredValueSupplier and an a_2 value, in
        // the order future, onboarding, filter.
        items = CollectionsKt.listOf((Object[]) new VariantOverrideGate[]{new VariantOverrideGate(ExperimentConfigs.futureExperiment, new DeferredValueSupplier(13), new kotlinx.serialization.descriptors.a_2(5)), new VariantOverrideGate(ExperimentConfigs.onboardingExperiment, new DeferredValueSupplier(14), new kotlinx.serialization.descriptors.a_2(6)), new VariantOverrideGate(ExperimentConfigs.filterExperiment, new DeferredValueSupplier(15), new kotlinx.serialization.descriptors.a_2(7))});
    }
}
