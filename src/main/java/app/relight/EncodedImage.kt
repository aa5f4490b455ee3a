package app.relight

/** The encoded photo layer of relightPostcardLayer is the first commit's PreparedBase. */
typealias EncodedImage = PreparedBase
