package app.camera2

/** The creative effect of the V3 bridge contract; [raw] is its wire value. */
enum class CameraCreativeEffectV3(val raw: Int) {
  NONE(0),
  POSTCARD(1),
  RETRO_SPARKLE(2),
  STAR_COLLAGE(3);
}
