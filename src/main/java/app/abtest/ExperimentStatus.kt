/*
 * Names the two statuses an experiment can have: active or inactive.
 */
package app.abtest

enum class ExperimentStatus {
    ACTIVE,
    INACTIVE,
}
