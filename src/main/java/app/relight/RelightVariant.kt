package app.relight

/**
 * Material model builds, one per supported chipset plus the CPU float16 fallback, in the order of
 * ModelCatalog.
 */
enum class RelightVariant {
    CPU_FLOAT16,
    SM8550,
    SM8635,
    SM8650,
    SM8735,
    SM8750,
    SM8845,
    SM8850,
}
