package ai.ellalin.lumaq.diagnostics

import android.view.KeyEvent
import app.devicemodel.RelightSyncHelper

/**
 * The pending record of one key event that RelightSyncHelper.handleKeyEvent shares between the
 * responses of all its responders.
 */
class PendingKeyEvent(
    val owner: RelightSyncHelper,
    val event: KeyEvent,
)
