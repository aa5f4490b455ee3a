/*
 * Picks a variant for an experiment by hashing the install ID with the experiment ID into a bucket
 * from 0 to 99. It then walks the allocations' cumulative percentages to find that bucket's
 * variant, unless the automatic provider returns a variant ID for the experiment. A stored
 * override then wins, but only if it names one of the experiment's variants. All three results
 * come back together as diagnostics.
 */
package app.abtest

import app.devicemodel.RelightSyncHelper
import app.prefs2.PreferenceStore
import app.relight.MappingFunction
import io.flutter.plugin.editing.a_2
import java.security.MessageDigest

class ExperimentAssigner(
    private val identityProvider: RelightSyncHelper,

    bucketCalculator: BucketCalculator,

    private val debugOverrideProvider: a_2,

    private val automaticVariantIdProvider: MappingFunction,
) {
    fun assign(experiment: ExperimentDefinition): ExperimentDiagnostics {
        val installId = identityProvider.getInstallId()
        val experimentId = experiment.id
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$installId:$experimentId".toByteArray(Charsets.UTF_8))
        // First 8 bytes of the digest, read big-endian as an unsigned long.
        var hashValue = 0UL
        for (index in 0 until 8) {
            hashValue = (hashValue shl 8) or digest[index].toUByte().toULong()
        }
        // Example: a hash value of 1234 gives bucket 34, and the same install and experiment
        // always give the same bucket.
        val bucket = (hashValue % 100UL).toInt()
        require(bucket in 0..99) { "Bucket must be between 0 and 99." }
        // A returned ID that matches no allocation throws rather than falling back to the hashed
        // bucket.
        val automaticVariantId = automaticVariantIdProvider.invoke(experimentId) as String?
        val calculatedVariant =
            automaticVariantId?.let { variantId ->
                experiment.allocations.firstOrNull { allocation ->
                    allocation.variant.id == variantId
                }?.variant
                    ?: throw IllegalArgumentException(
                        "Automatic variant must belong to the experiment.",
                    )
            }
                ?: run {
                    // With allocations 50 and 50, bucket 34 stops at the first (34 < 50) and
                    // bucket 72 at the second (72 < 100). Because ExperimentDefinition forces the
                    // total to 100, every bucket resolves.
                    var nextUpperBucket = 0
                    experiment.allocations.firstOrNull { allocation ->
                        nextUpperBucket += allocation.percentage
                        bucket < nextUpperBucket
                    }?.variant
                        ?: error("Validated experiment allocation did not resolve bucket $bucket.")
                }
        val store = debugOverrideProvider.b_4 as PreferenceStore
        val forcedVariantId =
            store.preferences.getString("abtest.override.$experimentId", null)
                ?.takeUnless { it.isBlank() }
        // An override naming an unknown variant resolves to null and is ignored, so the calculated
        // variant stays effective.
        val forcedVariant =
            forcedVariantId?.let { variantId ->
                experiment.allocations.firstOrNull { allocation ->
                    allocation.variant.id == variantId
                }?.variant
            }
        return ExperimentDiagnostics(
            experimentId = experiment.id,
            bucket = bucket,
            calculatedVariant = calculatedVariant,
            forcedVariant = forcedVariant,
            effectiveVariant = forcedVariant ?: calculatedVariant,
        )
    }
}
