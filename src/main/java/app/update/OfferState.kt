/*
 * Wraps a version offer with mutable shown, dismissed and acknowledged flags.
 */
package app.update

import ai.ellalin.network.camera.CameraAppVersionOffer

class OfferState(val offer: CameraAppVersionOffer) { var shown: Boolean = false; var dismissed: Boolean = false; var acknowledged: Boolean = false }
