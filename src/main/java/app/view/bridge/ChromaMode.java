package app.view.bridge;

/** Where an overlay engine renders: a surface of its own or a texture inside the view tree. */
public enum ChromaMode {
    SURFACE,
    TEXTURE
}
