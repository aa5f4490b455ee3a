/*
 * Unchecked exception that carries an integer status code and no message.
 */
package app.relight.debug;

public final class StatusCodeException extends RuntimeException {
    public final int code;

    public StatusCodeException(int i) {
        this.code = i;
    }
}
