package channels;

/** Receives the decoded answer to a message sent on a message channel. */
public interface ReplyCallback {
    void reply(Object reply);
}
