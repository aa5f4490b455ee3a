/*
 * Describes one offline render of DNG bytes under a camera mode state, with the source filename
 * and the diagnostics and artifact options.
 */
package app.render

import app.camera6.CameraModeRuntimeState

internal data class RawOfflineRenderRequest(
    val dngBytes: ByteArray,
    val modeState: CameraModeRuntimeState,
    val sourceFilename: String,
    val diagnosticsEnabled: Boolean = false,
    val artifactSink: RawRenderArtifactSink? = null,
    val artifactPreviewsEnabled: Boolean = true,
) {
    /**
     * The default data-class equality compares ByteArray by reference; this version treats two
     * requests with the same DNG contents and equal other fields as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RawOfflineRenderRequest) return false
        return dngBytes.contentEquals(other.dngBytes) &&
            modeState == other.modeState &&
            sourceFilename == other.sourceFilename &&
            diagnosticsEnabled == other.diagnosticsEnabled &&
            artifactSink == other.artifactSink &&
            artifactPreviewsEnabled == other.artifactPreviewsEnabled
    }

    /**
     * Hashes the same fields as equals, each folded in with 31, so equal requests hash alike.
     */
    override fun hashCode(): Int {
        var result = dngBytes.contentHashCode()
        result = 31 * result + modeState.hashCode()
        result = 31 * result + sourceFilename.hashCode()
        result = 31 * result + diagnosticsEnabled.hashCode()
        // A null sink contributes 0.
        result = 31 * result + (artifactSink?.hashCode() ?: 0)
        result = 31 * result + artifactPreviewsEnabled.hashCode()
        return result
    }
}
