package animal.collage.snapshot

/** The camera a retro sparkle capture used; [raw] is its JSON value. */
enum class CameraPosition(val raw: String) {
    FRONT("front"),
    BACK("back"),
}
