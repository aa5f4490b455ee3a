package preview

import common.RelightAvailability

/** The photo passed the precheck: relight can start. */
object PrecheckPassed : RelightAvailability
