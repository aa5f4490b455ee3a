/*
 * Outcome of a provider step, where a null error code means success.
 */
package app.analytics;

public final class InitResult {
    public static final InitResult SUCCESS = new InitResult(null);
    public final ResultCode error;

    public InitResult(ResultCode error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return this.error == null;
    }
}
