package message;

/** An enhanced data message (type 4117) parsed from a push service intent. */
public final class EnhancedDataMessage extends MessageBase {
    public String messageId;
    public String appPackage;
    public String content;

    @Override
    public final int getType() {
        return 4117;
    }

    @Override
    public final String toString() {
        return "EnhancedDataMessage{messageId='" + messageId + "', appPackage='" + appPackage + "', content='" + content + "'}";
    }
}
