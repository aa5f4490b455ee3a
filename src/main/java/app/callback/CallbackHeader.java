/*
 * Plain holder of a timestamp and a status code, with no behavior.
 */
package app.callback;

public final class CallbackHeader {
    public long timestamp;
    public int status;
}
