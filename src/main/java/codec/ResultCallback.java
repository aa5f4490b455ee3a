package codec;

/** Receives the answer of a method call: a result, an error, or no answer at all. */
public interface ResultCallback {
    void onSuccess(Object result);

    void onError(String code, String message, Object details);

    void onNoReply();
}
