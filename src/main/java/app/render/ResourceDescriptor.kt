/*
 * Describes one mode resource: its id and kind, an optional path and sampler, checksums, uuid and
 * version, and optional domain bounds given either as lists or as scalar floats, plus a sample
 * count. Every field after kind may be null.
 */
package app.render

data class ResourceDescriptor(
    val id: String,
    val kind: String,
    val path: String?,
    val sampler: String?,
    val canonicalSha256: String?,
    val fileSha256: String?,
    val resourceUuid: String?,
    val resourceVersion: Long?,
    val domainMin: List<Any?>?,
    val domainMax: List<Any?>?,
    val sampleCount: Int?,
    val scalarDomainMin: Float?,
    val scalarDomainMax: Float?,
) {
    override fun toString(): String =
        "Resource(id=$id, kind=$kind, path=$path, sampler=$sampler, canonicalSha256=$canonicalSha256, " +
            "fileSha256=$fileSha256, resourceUuid=$resourceUuid, resourceVersion=$resourceVersion, " +
            "domainMin=$domainMin, domainMax=$domainMax, sampleCount=$sampleCount, " +
            "scalarDomainMin=$scalarDomainMin, scalarDomainMax=$scalarDomainMax)"
}
