package app.update

/** "Later" on the update popup. */
class DismissHandler(val changedFlags: Int, val controller: UpdatePopupController) : () -> Unit {
    override fun invoke() {
        controller.dismissOptional()
    }
}
