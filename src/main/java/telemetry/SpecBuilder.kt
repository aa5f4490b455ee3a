/*
 * Lets telemetry code refer to diagnostics.AbTestEvent under the name SpecBuilder.
 */
package telemetry

typealias SpecBuilder = diagnostics.AbTestEvent
