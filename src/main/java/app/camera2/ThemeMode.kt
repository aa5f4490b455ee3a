package app.camera2

/** The app theme told to the Flutter side; [raw] is its wire value. */
enum class ThemeMode(val raw: Int) {
  LIGHT(0),
  DARK(1);
}
