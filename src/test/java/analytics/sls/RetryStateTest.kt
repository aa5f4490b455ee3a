/*
 * Checks RetryState.restoreFrom, which takes the current time, a base delay and a saved
 * "attempt:savedAt:delay" string and sets attempt and nextRetryMillis. Each case starts from
 * attempt 9 and nextRetryMillis -1, so any field left untouched stays visible.
 */
package analytics.sls

import org.junit.Assert.assertEquals
import org.junit.Test

/** After a restart the analytics upload resumes its backoff from the saved "attempt:savedAt:delay". */
class RetryStateTest {
    private fun restored(now: Long, saved: String) = RetryState().apply { attempt = 9; nextRetryMillis = -1; restoreFrom(now, 1_000, saved) }

    @Test
    fun restoresRemainingDelayAndFallsBackOnBadInput() {
        // Saved at 100000 with a 60000 delay, at 120000 the remaining 40000 plus the 1000 base
        // gives 41000; once the delay has passed, only the base is left.
        restored(120_000, "3:100000:60000").let { assertEquals(3, it.attempt); assertEquals(41_000, it.nextRetryMillis) }
        assertEquals(1_000, restored(200_000, "3:100000:60000").nextRetryMillis)
        // A clock before savedAt, or more than 604_800_000 ms (seven days) after it, gets the full
        // delay plus the base, 61000.
        assertEquals(61_000, restored(90_000, "3:100000:60000").nextRetryMillis)
        assertEquals(61_000, restored(100_000 + 604_800_001, "3:100000:60000").nextRetryMillis)
        // Attempt 31 and a delay of 360000 are still accepted.
        assertEquals(361_000, restored(0, "31:0:360000").nextRetryMillis)
        // An empty string leaves the state unchanged.
        restored(0, "").let { assertEquals(9, it.attempt); assertEquals(-1, it.nextRetryMillis) }
        // An out-of-range or malformed entry resets to attempt 1 with the 360000 delay plus the
        // base, 361000.
        for (bad in listOf("32:0:1000", "-1:0:1000", "1:0:360001", "1:0:-5", "1:0", "1:0:5:7", "x:0:1", "1:0:1e3")) {
            restored(0, bad).let { assertEquals(bad, 1, it.attempt); assertEquals(bad, 361_000, it.nextRetryMillis) }
        }
    }
}
