package gpu.raw;

/** The points of a style render at which a stage listener receives a bitmap. */
public enum EffectStage {
    StylePreLut,
    PostLut,
    PostEffects
}
