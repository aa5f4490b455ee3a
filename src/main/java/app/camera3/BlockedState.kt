package app.camera3

import common.RelightAvailability

/** Relight is blocked for a photo: [messageRes] is the toast shown, [reason] the analytics reason. */
class BlockedState(val messageRes: Int, val reason: String) : RelightAvailability
