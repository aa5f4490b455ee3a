package camera

/** The camera home's preview frame: 3:4, 1:1 or 9:16 (portrait). */
enum class AspectRatio {
    THREE_FOUR,
    ONE_ONE,
    SIXTEEN_NINE,
}
