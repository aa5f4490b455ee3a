/*
 * Actions returned with each metering state snapshot for the caller to apply.
 */
package app.camera;

public enum MeteringAction {
    APPLY_CONTINUOUS,
    BEGIN_LOCK,
    APPLY_DEFAULT_CONTINUOUS,
    RESET_USER_EXPOSURE;
}
