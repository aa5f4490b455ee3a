package app.camera2

/** The creative effect of the V4 bridge contract; [raw] is its wire value. */
enum class CameraCreativeEffectV4(val raw: Int) {
  NONE(0),
  ANIMAL(1),
  POSTCARD(2),
  RETRO_SPARKLE(3),
  STAR_COLLAGE(4);
}
