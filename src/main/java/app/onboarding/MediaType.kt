/*
 * Names the two media kinds, IMAGE and VIDEO; nothing else.
 */
package app.onboarding

enum class MediaType { IMAGE, VIDEO }
