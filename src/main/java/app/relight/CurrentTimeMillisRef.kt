/*
 * Exposes System.currentTimeMillis as a function value returning epoch milliseconds.
 */
package app.relight

val clock: () -> Long = System::currentTimeMillis
