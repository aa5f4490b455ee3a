/*
 * Accumulates diagnostics for a single normal-map inference. It gathers wall-clock stage durations
 * from measure and GPU and native stage durations copied from timing objects. It also keeps the
 * peak Java and native heap seen at each sample point. Every recording path calls sampleMemory, so
 * the peaks reflect the moments stages finished. describe is meant to be called last: it takes one
 * more memory sample and renders the total, all stages in recording order and both peaks into one
 * log line.
 */
package app.relight

import android.os.Debug
import android.os.SystemClock

// Collects stage timings and memory peaks for one normal-map inference request.
internal class InferenceTrace(val dbId: Long) {
    /**
     * Baseline for the total in describe, so the total covers everything since construction and
     * not just the measured stages.
     */
    private val startElapsedMs = SystemClock.elapsedRealtime()
    /**
     * Kept in insertion order so describe lists stages in the order they were recorded; recording
     * the same name again replaces its value but keeps its original position.
     */
    private val timings = LinkedHashMap<String, Long>()
    private var inputSource = "unknown"
    private var inputFormat = "unknown"

    private var peakJavaHeapBytes = 0L
    private var peakNativeHeapBytes = 0L

    // Runs the block and records its duration under the given name.
    fun <T> measure(name: String, block: () -> T): T {
        val startMs = SystemClock.elapsedRealtime()
        // The duration is stored in finally, so a stage that throws still appears in the trace
        // before the exception propagates.
        try {
            return block()
        } finally {
            timings[name] = SystemClock.elapsedRealtime() - startMs
            sampleMemory()
        }
    }

    fun recordStageTimings(timing: GpuTiming?) {
        val durations = timing?.stageDurationsMs
        // With fewer than six entries nothing is recorded rather than a partial set; entries past
        // the sixth are ignored.
        if (durations == null || durations.size < 6) return
        for (index in 0 until 6) {
            putMetric(durations[index], NormalMapInference.gpuStageNames[index])
        }
    }

    fun recordCounters(timing: StageTiming?) {
        val durations = timing?.stageDurationsMs
        // Same rule as the GPU case, with three native stages.
        if (durations == null || durations.size < 3) return
        for (index in 0 until 3) {
            putMetric(durations[index], NormalMapInference.nativeStageNames[index])
        }
    }

    fun putMetric(value: Long, name: String) {
        timings[name] = value
        sampleMemory()
    }

    fun sampleMemory() {
        val runtime = Runtime.getRuntime()
        // Heap in use is total minus free, meaning memory the runtime has committed and handed
        // out, not its configured maximum.
        val javaHeapBytes = runtime.totalMemory() - runtime.freeMemory()
        val nativeHeapBytes = Debug.getNativeHeapAllocatedSize()
        peakJavaHeapBytes = maxOf(peakJavaHeapBytes, javaHeapBytes)
        peakNativeHeapBytes = maxOf(peakNativeHeapBytes, nativeHeapBytes)
    }

    fun setInput(source: String) {
        inputSource = source
    }

    fun describe(delegateName: String): String {
        sampleMemory()
        val totalMs = SystemClock.elapsedRealtime() - startElapsedMs
        val stageText = timings.entries.joinToString(",") { "${it.key}=${it.value}ms" }
        // Integer division truncates, e.g. 5,767,168 bytes (5.5 MiB) reports as 5.
        val javaHeapMb = peakJavaHeapBytes / 1024 / 1024
        val nativeHeapMb = peakNativeHeapBytes / 1024 / 1024
        return buildString {
            append("normal_inference dbId=$dbId")
            append(", input=$inputSource")
            append(", inputFormat=$inputFormat")
            append(", delegate=$delegateName")
            append(", total=$totalMs")
            append("")
            append(stageText)
            append(", javaHeap=${javaHeapMb}MB")
            append(", nativeHeap=$nativeHeapMb")
            append("")
        }
    }
}
