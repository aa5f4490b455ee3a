/*
 * Supplies material content on demand: kinds 0 and 1 both load the postcard font, and any other
 * kind reads the fallback JSON asset as text, returning null if reading throws.
 */
package app.image

import android.content.Context

import app.postcard.CollageUtils

class MaterialsFallbackLoader(val context: Context, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> CollageUtils.loadPostcardFont(context)
        1 -> CollageUtils.loadPostcardFont(context)
        else -> try { context.assets.open("play_materials_android_fallback.json").bufferedReader().use { it.readText() } } catch (e: Throwable) { null }
    }
}
