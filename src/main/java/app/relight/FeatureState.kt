/*
 * A two-state switch, ENABLED or DISABLED, carrying no data.
 */
package app.relight

enum class FeatureState {
    ENABLED,
    DISABLED,
}
