package app.relight

/**
 * Per-variant relight settings; every variant currently uses the defaults.
 */
class RelightVariantConfig
