package app.update

import ai.ellalin.network.camera.CameraAppVersionOffer

/**
 * A forced offer kept for the installation ("appVersion|build") that received it, so it can be
 * shown again when a later check fails. Stored under "force_reminder".
 */
class AppUpdateForceRecord(val versionKey: String, val offer: CameraAppVersionOffer)
