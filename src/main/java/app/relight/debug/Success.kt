/*
 * Holds a RunningInfo as the success case of LoginResult.
 */
package app.relight.debug

data class Success(val state: RunningInfo) : LoginResult()
