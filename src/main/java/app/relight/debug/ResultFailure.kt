/*
 * LoginResult case wrapping an exception, with a custom toString.
 */
package app.relight.debug

data class ResultFailure(val exception: Exception) : LoginResult() {
    override fun toString(): String = "Failure(exception=$exception)"
}
