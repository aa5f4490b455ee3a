/*
 * Two categories, Classic and Raw; their declaration order fixes their ordinals, 0 and 1.
 */
package app.camera6

enum class CameraCategory {
    Classic,
    Raw,
}
