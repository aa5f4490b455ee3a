/*
 * Two kinds of lock: white balance and point-of-interest locking.
 */
package app.camera;

public enum LockMode {
    WHITE_BALANCE,
    POINT_OF_INTEREST_LOCKING
}
