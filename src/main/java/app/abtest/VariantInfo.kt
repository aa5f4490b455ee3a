package app.abtest

/** A variant of an experiment, known by its id. */
interface VariantInfo {
    val id: String
}
