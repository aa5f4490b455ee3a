/*
 * A horizontal swipe's direction, either toward the left or the right.
 */
package app.camera6

enum class SwipeDirection {
    LEFT,
    RIGHT,
}
