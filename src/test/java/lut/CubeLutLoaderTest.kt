/*
 * Runs CubeLutLoader on a bundled 64-point identity cube and on inline .cube text, and
 * ScalarLutAssetLoader on a small float asset. load reads the asset, checks its canonical SHA-256,
 * and compares its domain with the caller's expected min and max. Parsing reports each malformed
 * input as an IOException, and the test matches its message prefix. toHaldBitmap then lays a
 * parsed cube out as one image. The scalar loader checks byte count and file hash before it
 * returns values.
 */
package lut

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import android.app.Application
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner
import java.io.IOException

/** The camera modes' film looks load their .cube and scalar LUT assets through these rules. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CubeLutLoaderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val cube = "camera_resources/identity_64.cube"
    private val cubeSha = "19846536dbe0490bffcb3354db30c459d627f1a2305d77e0d8d91ce73973f1c2"
    private val zero = floatArrayOf(0f, 0f, 0f)
    /**
     * Expected domain corners; swapping them or passing only two components makes load throw.
     */
    private val one = floatArrayOf(1f, 1f, 1f)

    /**
     * Each row defaults to the same RGB triple; a custom transform receives the row index.
     */
    private fun rows(n: Int, row: (Int) -> String = { "0.5 0.25 0" }) = (0 until n).joinToString("\n", transform = row)
    private fun parse(text: String) = CubeLutLoader.parseCube(text.reader().buffered(), "t.cube")
    /**
     * Only the message prefix is compared, so text after it may vary.
     */
    private fun fails(text: String, message: String) =
        assertTrue(message, assertThrows(IOException::class.java) { parse(text) }.message!!.startsWith(message))

    @Test
    fun bundledCubeLoadsAndRejectsABadExpectedDomain() {
        val lut = CubeLutLoader.load(context, cube, cubeSha, zero, one)
        assertEquals(64, lut.size)
        assertEquals(cubeSha, lut.canonicalSha256)
        // data is flat RGB triples, so index 3 is the second entry's red, exactly 0.016 here
        // rather than 1/63.
        assertEquals(0.016f, lut.data[3], 0f)
        assertThrows(IOException::class.java) { CubeLutLoader.load(context, cube, cubeSha, one, zero) }
        assertThrows(IOException::class.java) { CubeLutLoader.load(context, cube, cubeSha, zero, floatArrayOf(1f, 1f)) }
    }

    @Test
    fun bundledCubeIsRejectedWhenItsHashOrDomainDiffersFromTheExpected() {
        assertTrue(assertThrows(IOException::class.java) { CubeLutLoader.load(context, cube, "0".repeat(64), zero, one) }
            .message!!.startsWith("Canonical SHA-256 mismatch"))
        // An expected max of 2 per channel fails as a domain mismatch while 1 passes, so the
        // domain is compared with the expectation.
        assertTrue(assertThrows(IOException::class.java) { CubeLutLoader.load(context, cube, cubeSha, zero, floatArrayOf(2f, 2f, 2f)) }
            .message!!.startsWith("LUT domain mismatch"))
    }

    @Test
    fun parsesHeadersAndRejectsMalformedCubes() {
        val n = 64 * 64 * 64
        // Comments, TITLE, a lower-case domain_max and trailing blank lines are all accepted.
        val ok = parse("# c\nTITLE \"Warm\"\nDOMAIN_MIN 0 0 0\ndomain_max 1 1 2\nLUT_3D_SIZE 64\n" + rows(n) + "\n\n")
        assertEquals("Warm", ok.title)
        assertEquals(2f, ok.domainMax[2], 0f)
        // n * 3 - 2 is the green value of the last entry, 0.25.
        assertEquals(0.25f, ok.data[n * 3 - 2], 0f)
        // The canonical hash ignores title, comments and domain headers, so the bare data hashes
        // the same.
        assertEquals(parse("LUT_3D_SIZE 64\n" + rows(n)).canonicalSha256, ok.canonicalSha256)
        // Only size 64 is accepted. Size must come before data, rows must number exactly 64³ =
        // 262144, each row holds exactly three finite floats, and any other directive fails.
        fails("LUT_3D_SIZE 32\n" + rows(32 * 32 * 32), "Camera LUT size must be 64")
        fails("LUT_1D_SIZE 64\n", "1D LUT is unsupported")
        fails("0 0 0\nLUT_3D_SIZE 64\n", "RGB data precedes LUT_3D_SIZE")
        fails("LUT_3D_SIZE 64\n" + rows(n - 1), "Expected")
        fails("LUT_3D_SIZE 64\n" + rows(n + 1), "Too many RGB values")
        fails("LUT_3D_SIZE 64\n0 0 0 0\n", "RGB row has extra values")
        fails("LUT_3D_SIZE 64\n0 NaN 0\n", "Non-finite RGB value")
        fails("LUT_3D_SIZE 64\n0 x 0\n", "Invalid float")
        fails("LUT_3D_SIZE 64\nLUT_STYLE warm\n", "Unknown directive")
        // A header with too few values fails on the missing value, and a file with no size header
        // fails at the end.
        fails("DOMAIN_MIN 0 0\n", "Missing RGB value")
        fails("# only a comment\n", "Missing LUT_3D_SIZE")
    }

    @Test
    fun haldAtlasPlacesEachBlueSliceOnAnEightByEightGrid() {
        val n = 64 * 64 * 64
        // Red changes fastest, then green, then blue, so blue is i / 4096 = i / 64². One entry, at
        // r=1, g=2, b=9, is set out of range.
        val lut = parse("LUT_3D_SIZE 64\n" + rows(n) { i ->
            val r = i % 64; val g = i / 64 % 64; val b = i / 4096
            if (r == 1 && g == 2 && b == 9) "0.5 -0.2 1.4" else "${r / 63f} ${g / 63f} ${b / 63f}"
        })
        val atlas = CubeLutLoader.toHaldBitmap(lut)
        // 64 blue slices of 64×64 fill an 8×8 grid, giving 512×512.
        assertEquals(512, atlas.width); assertEquals(512, atlas.height)
        // Blue 9 sits at column 9 % 8 = 1 and row 9 / 8 = 1, so its slice starts at (64, 64);
        // within a slice x is red and y is green. 0.5 rounds to 128, and -0.2 and 1.4 clamp to 0
        // and 255.
        assertEquals(Color.rgb(128, 0, 255), atlas.getPixel(64 + 1, 64 + 2))
        // Blue 63 fills the last cell, starting at (448, 448), and its far corner is white.
        assertEquals(Color.rgb(255, 255, 255), atlas.getPixel(7 * 64 + 63, 7 * 64 + 63))
        // Column 2 and row 3 hold blue 3 × 8 + 2 = 26, and 26/63 × 255 ≈ 105; x = 0 gives red 0
        // and y = 63 gives green 255.
        assertEquals(Color.rgb(0, 255, 105), atlas.getPixel(2 * 64, 3 * 64 + 63))
    }

    @Test
    fun scalarLutChecksSizeAndFileHash() {
        val sha = "80b8fd6d60fa85fd14a38b5295cb92abd80dfec5ca406c9f969609a79d36809d"
        // The expected hash is given in upper case, yet it is accepted and fileSha256 comes back
        // in lower case, so the comparison ignores case.
        val lut = ScalarLutAssetLoader(context, "camera_resources/ones.f32", sha.uppercase(), 2, 0f, 2f)("aux")
        assertEquals(listOf(1f, 1f), lut.values.toList()); assertEquals(sha, lut.fileSha256); assertEquals(2f, lut.domainMax, 0f)
        // Expecting three values where the file holds two fails on byte count.
        assertTrue(assertThrows(IOException::class.java) {
            ScalarLutAssetLoader(context, "camera_resources/ones.f32", sha, 3, 0f, 2f)("aux")
        }.message!!.startsWith("Scalar LUT byte count mismatch"))
        assertTrue(assertThrows(IOException::class.java) {
            ScalarLutAssetLoader(context, "camera_resources/ones.f32", "0".repeat(64), 2, 0f, 2f)("aux")
        }.message!!.startsWith("File SHA-256 mismatch"))
    }
}
