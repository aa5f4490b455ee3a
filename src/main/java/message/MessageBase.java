package message;

/** A message delivered by the push service; its type tells the kinds apart. */
public abstract class MessageBase {
    public abstract int getType();
}
