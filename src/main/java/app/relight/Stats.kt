/*
 * Summary statistics (mean, median, 10th and 90th percentiles, sample and population counts), all
 * defaulting to zero; toJson writes each under its property name.
 */
package app.relight

import org.json.JSONObject

internal data class Stats(
    val mean: Double = 0.0,
    val median: Double = 0.0,
    val p10: Double = 0.0,
    val p90: Double = 0.0,
    val samples: Int = 0,
    val population: Int = 0,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
            .put("mean", mean)
            .put("median", median)
            .put("p10", p10)
            .put("p90", p90)
            .put("samples", samples)
            .put("population", population)
        return json
    }
}
