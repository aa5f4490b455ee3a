/*
 * Declares the states a step can be in; PENDING is its only value.
 */
package app.relight

enum class StepState {
    PENDING,
}
