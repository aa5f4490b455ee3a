/*
 * Restarts Logger on the test application, writes entries, and idles Logger's own thread so the
 * writes land before the file is read. It then sets the tracked size just under 4 MiB while
 * holding Logger.lock, which triggers rotation without writing megabytes. Last, it plants extra
 * numbered files and calls init again to see which survive pruning. Teardown shuts Logger down so
 * its thread does not carry into the next test.
 */
package app.util

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The app's log files (sent with feedback): entry format, level filter, size cap, rotation and pruning. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoggerFileTest {
    @After fun tearDown() = Logger.shutdown()

    /**
     * Writes are queued to Logger's thread; idling its looper runs them before the test reads the
     * file.
     */
    private fun drain() = shadowOf(Logger.logThread.looper).idle()

    @Test
    fun writesFilteredEntriesRotatesAtFourMebibytesAndPrunesOldFiles() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Logger.shutdown()
        Logger.init(app)
        val dir = File(app.filesDir, "ellalin/logs")
        val live = File(dir, "log_file.txt")

        // An empty tag is written as NONE and debug entries are filtered out. An error writes its
        // message and then the exception line, and a long message is cut to 32 KiB, 32768
        // characters.
        Logger.info("", "hello")
        Logger.debug("Tag", "hidden")
        Logger.error("Err", "boom", IllegalStateException("bad"))
        Logger.warn("Long", "x".repeat(40_000))
        drain()
        // Only lines that start with a timestamp and two numbers count, so stack trace lines are
        // skipped.
        val stamp = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}\.\d{3} \d+ \d+ .*""")
        val lines = live.readLines().filter { stamp.matches(it) }
        assertEquals(lines.joinToString("\n").take(500), 4, lines.size)
        assertTrue(lines[0], lines[0].endsWith(" I NONE: hello"))
        assertTrue(lines[1], lines[1].endsWith(" E Err: boom"))
        assertTrue(lines[2], lines[2].contains(" E Err: java.lang.IllegalStateException: bad"))
        assertTrue(lines[3].endsWith(" W Long: " + "x".repeat(32 * 1024)))
        assertFalse(live.readText().contains("hidden"))

        // One byte under 4 MiB makes the next entry cross the cap. That entry still lands in the
        // file that becomes .01, and the live file starts empty.
        synchronized(Logger.lock) { Logger.logFileSize = 4 * 1024 * 1024 - 1 }
        Logger.info("Tag", "last before rotation")
        drain()
        assertTrue(File(dir, "log_file.txt.01").readText().endsWith("I Tag: last before rotation\n"))
        assertEquals(0L, live.length())
        Logger.info("Tag", "fresh")
        drain()
        assertTrue(live.readText().endsWith("I Tag: fresh\n"))

        // After init only .10 and .1a remain beside the live file and .01, while .11 and .FF are
        // removed.
        listOf("log_file.txt.10", "log_file.txt.11", "log_file.txt.FF", "log_file.txt.1a").forEach { File(dir, it).writeText("old") }
        Logger.init(app)
        drain()
        assertEquals(listOf("log_file.txt", "log_file.txt.01", "log_file.txt.10", "log_file.txt.1a"), dir.list()!!.sorted())
    }
}
