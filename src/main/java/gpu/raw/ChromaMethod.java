package gpu.raw;

/** Chroma handling of a GPU DNG develop; only the edge-aware plan runs the two chroma passes. */
public enum ChromaMethod {
    Simple,
    EdgeAwareChroma9x9
}
