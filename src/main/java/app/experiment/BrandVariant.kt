/*
 * Three brand variants, each giving VariantInfo its lowercase string id.
 */
package app.experiment

import app.abtest.VariantInfo

enum class BrandVariant(override val id: String) : VariantInfo {
    FUJI("fuji"),
    MUSE("muse"),
    HAPPY("happy"),
}
