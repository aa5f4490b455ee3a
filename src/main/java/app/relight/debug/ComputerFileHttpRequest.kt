/*
 * Holds an HTTP request's method and target as plain strings.
 */
package app.relight.debug

internal data class ComputerFileHttpRequest(
    val method: String,
    val target: String,
)
