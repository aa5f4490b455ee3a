package app.render

/** State of a reported render stage. */
enum class StageStatus {
    Materialized,
}
