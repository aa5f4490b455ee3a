package app.relight.debug

/** State of the computer file download server: stopped, starting, or running (RunningInfo). */
sealed class RunningBase

object ServerStopped : RunningBase() {
    override fun toString(): String = "Stopped"
}

object ServerStarting : RunningBase() {
    override fun toString(): String = "Starting"
}

/** Outcome of starting the server: Success, ResultFailure, or no usable network address. */
sealed class LoginResult

object NoNetworkAddress : LoginResult() {
    override fun toString(): String = "NoNetworkAddress"
}
