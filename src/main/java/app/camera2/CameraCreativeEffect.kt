package app.camera2

/** The creative effect of the unversioned bridge contract; [raw] is its wire value. */
enum class CameraCreativeEffect(val raw: Int) {
  NONE(0),
  RETRO_SPARKLE(1),
  STAR_COLLAGE(2);
}
