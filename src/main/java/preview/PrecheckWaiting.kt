package preview

import common.RelightAvailability

/** Relight waits for a running face precheck or a queued render. */
object PrecheckWaiting : RelightAvailability
