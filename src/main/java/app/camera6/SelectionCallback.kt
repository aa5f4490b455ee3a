package app.camera6

/** Handed with a mode selection's terminal decision to CameraCaptureActivity.handleModeSelection. */
interface SelectionCallback
