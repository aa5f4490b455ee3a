package app.camera2

/** Whether the user is signed in, as told to the Flutter side; [raw] is its wire value. */
enum class AuthState(val raw: Int) {
  GUEST(0),
  AUTHENTICATED(1);
}
