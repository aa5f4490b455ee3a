/*
 * Holds optional hand and face detectors plus a delegate string.
 */
package app.vision

data class RuntimePair(val hand: HandTracker?, val face: FaceLandmarkDetector?, val delegate: String)
