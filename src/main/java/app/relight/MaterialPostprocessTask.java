/*
 * Runs CPU post-processing for six outputs in parallel, writing one file per output. It is
 * bracketed by cancellation checks on the session's signal. invoke takes the resize metadata and
 * output transform from relightParams. It shares the mask values, settings and geometry across all
 * six tasks built by NormalMapInference.floatOutputTask. The tasks go to
 * NormalMapInference.runParallel, and the list it returns is this function's result.
 */
package app.relight;

import ai.ellalin.lumaq.relight.RelightCancellationSignal;

import java.io.File;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class MaterialPostprocessTask implements Function0<List> {
    public final NormalMapInference relightSession;
    public final float[] maskValues;
    public final MaterialFloatOutputMetadata settings;
    public final PreparedFloatArrayInput relightParams;
    public final ModelGeometry geometry;
    public final File sourceFile;
    public final File maskFile;
    public final File normalFile;
    public final File albedoFile;
    public final File roughnessFile;
    public final File metallicFile;

    public MaterialPostprocessTask(NormalMapInference relightSession, float[] maskValues, MaterialFloatOutputMetadata settings, PreparedFloatArrayInput relightParams, ModelGeometry geometry, File sourceFile, File maskFile, File normalFile, File albedoFile, File roughnessFile, File metallicFile) {
        this.relightSession = relightSession;
        this.maskValues = maskValues;
        this.settings = settings;
        this.relightParams = relightParams;
        this.geometry = geometry;
        this.sourceFile = sourceFile;
        this.maskFile = maskFile;
        this.normalFile = normalFile;
        this.albedoFile = albedoFile;
        this.roughnessFile = roughnessFile;
        this.metallicFile = metallicFile;
    }

    @Override
    public List invoke() {
        final ResizeMeta meta = this.relightParams.meta;
        final OutputTransform outputTransform = this.relightParams.outputTransform;
        NormalMapInference normalMapInference = this.relightSession;
        RelightCancellationSignal cancellationSignal = normalMapInference.cancellationSignal;
        // Checked before any task is built, so a cancelled session throws here without doing any
        // post-processing.
        cancellationSignal.throwIfCancelled("postprocess_cpu_material_start");
        final float[] maskValues = this.maskValues;
        final MaterialFloatOutputMetadata settings = this.settings;
        // Each output index, 0 to 5, is paired with one file below: 4 source, 5 mask, 0 normal, 1
        // albedo, 2 roughness, 3 metallic. Changing a pairing sends that output to a different
        // file.
        final ModelGeometry geometry = this.geometry;
        // Each task post-processes one output; the last argument selects the output index.
        List results = NormalMapInference.runParallel(CollectionsKt.listOf(new Function0[]{normalMapInference.floatOutputTask(maskValues, settings, meta, geometry, outputTransform, this.sourceFile
                , 4), normalMapInference.floatOutputTask(maskValues, settings, meta, geometry, outputTransform, this.maskFile, 5), normalMapInference.floatOutputTask(maskValues, settings, meta, geometry, outputTransform, this.normalFile, 0), normalMapInference.floatOutputTask(maskValues, settings, meta, geometry, outputTransform, this.albedoFile, 1), normalMapInference.floatOutputTask(maskValues, settings, meta, geometry, outputTransform, this.roughnessFile, 2), normalMapInference.floatOutputTask(maskValues, settings, meta, geometry, outputTransform, this.metallicFile, 3)}));
        // A second check after all tasks finish, so a cancellation raised during the parallel work
        // surfaces here instead of returning results.
        cancellationSignal.throwIfCancelled("postprocess_cpu_material_complete");
        return results;
    }

}
