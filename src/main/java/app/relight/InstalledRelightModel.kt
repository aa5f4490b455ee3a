/*
 * Pairs an installed model's directory with its envelope and descriptor.
 */
package app.relight

import java.io.File

data class InstalledRelightModel(
    @JvmField val directory: File,
    val envelope: RelightModelEnvelope,
    val model: RelightModelDescriptor
)
