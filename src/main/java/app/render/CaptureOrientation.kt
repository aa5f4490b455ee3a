package app.render

/**
 * Device orientation at capture. The ordinal picks the output rotation: LandscapeLeft turns -90°,
 * LandscapeRight 90° and PortraitUpsideDown 180°.
 */
enum class CaptureOrientation {
    Portrait,
    LandscapeLeft,
    LandscapeRight,
    PortraitUpsideDown,
}
