package codec;

/** The error answer of a method call: its code, message and details. */
public final class RemoteCallException extends RuntimeException {
    public final String code;
    public final Object details;

    public RemoteCallException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
