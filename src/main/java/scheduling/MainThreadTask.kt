package scheduling

/** A step queued on the main thread; removing it from the queue before it runs drops it. */
class MainThreadTask(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
