package app.filter

/** Relight eligibility: a face was found and the negative exists, so the editor can open. */
object FaceReady
