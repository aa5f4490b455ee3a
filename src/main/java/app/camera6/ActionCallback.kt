/*
 * A no-argument action with no result; being a fun interface, a Kotlin lambda can implement it.
 */
package app.camera6

fun interface ActionCallback {
    fun onAction()
}
