/*
 * Groups the assigner, identity helper and override store that ABTestOverrides reads.
 */
package app.abtest

import app.devicemodel.RelightSyncHelper
import io.flutter.plugin.editing.a_2

internal data class ABTestRuntime(
    val manager: ExperimentAssigner,
    val identityProvider: RelightSyncHelper,
    val overrideStore: a_2,
)
