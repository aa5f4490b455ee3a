/*
 * Wraps an array of stage durations, in milliseconds, as a value.
 */
package app.relight

data class GpuTiming(val stageDurationsMs: LongArray)
