/*
 * Holds the six prediction output names in a fixed order, from index 0 "pred_normal" to index 5
 * "pred_alpha".
 */
package app.relight;

import java.util.List;

import kotlin.collections.CollectionsKt;

/* Names of the model's prediction outputs. */
public abstract class PredictionOutputNames {
    public static final List<String> OUTPUT_NAMES = CollectionsKt.listOf("pred_normal", "pred_albedo", "pred_roughness", "pred_metallic", "pred_specular", "pred_alpha");
}
