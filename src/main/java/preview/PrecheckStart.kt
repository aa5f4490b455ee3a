package preview

import common.RelightAvailability

/** Relight needs a face precheck that has not started yet. */
object PrecheckStart : RelightAvailability
