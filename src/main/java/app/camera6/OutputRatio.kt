package app.camera6

/** A photo output ratio: [id] as "4x3", [ratio] as the "4:3" form the settings store. */
enum class OutputRatio(val id: String, val ratio: String, val shortSide: Int, val longSide: Int) {
    FOUR_BY_THREE("4x3", "4:3", 3, 4),
    ONE_BY_ONE("1x1", "1:1", 1, 1),
    SIXTEEN_BY_NINE("16x9", "16:9", 9, 16);

    val label: String get() = ratio

    val displayName: String get() = ratio
}
