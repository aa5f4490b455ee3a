package common

/**
 * Whether relight can start for a photo, as the photo preview decides it: blocked with a reason
 * (app.camera3.BlockedState), a face precheck to start or wait for (preview.PrecheckStart,
 * preview.PrecheckWaiting), or passed (preview.PrecheckPassed).
 */
interface RelightAvailability
