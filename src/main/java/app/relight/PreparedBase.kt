/*
 * Holds prepared image bytes and whether to render the creative effect; equals compares the array
 * by reference.
 */
package app.relight

data class PreparedBase(val bytes: ByteArray, val renderCreativeEffect: Boolean)
