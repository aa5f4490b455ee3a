/*
 * Wraps a raw text string as a value tagged with MarkerInterface.
 */
package app.relight.debug

data class JsonContent(val text: String) : MarkerInterface
