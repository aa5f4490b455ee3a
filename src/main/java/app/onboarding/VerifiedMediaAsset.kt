/*
 * Pairs an asset path with the hex SHA-256 its bytes must match.
 */
package app.onboarding

data class VerifiedMediaAsset(val path: String, val sha256: String)
