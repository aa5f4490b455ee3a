package preview

/** Runs a function as a Runnable (an animation's end action); every kind runs it alike. */
class FunctionRunnable(
    val function: () -> Unit,
    val kind: Int,
) : Runnable {
    override fun run() {
        function()
    }
}
