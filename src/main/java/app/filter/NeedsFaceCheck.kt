package app.filter

/** Relight eligibility: no stored face result yet, so a face check must run first. */
object NeedsFaceCheck
