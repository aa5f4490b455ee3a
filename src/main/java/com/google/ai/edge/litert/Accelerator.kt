/*
 * Maps accelerator kinds to integer codes and back.
 */
package com.google.ai.edge.litert

enum class Accelerator(val value: Int) {
  NONE(0),
  CPU(1),
  GPU(2),
  NPU(3);

  companion object {
    /**
     * This is the inverse of value, and any code outside 0–3 throws.
     */
    internal fun of(value: Int) =
      when (value) {
        0 -> NONE
        1 -> CPU
        2 -> GPU
        3 -> NPU
        else -> throw IllegalArgumentException("Invalid accelerator value: $value")
      }
  }
}
