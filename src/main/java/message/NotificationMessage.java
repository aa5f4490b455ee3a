/*
 * A mutable holder for a parsed push message: its public fields are set after construction, so any
 * field not yet set reads 0 or null.
 */
package message;

/** A notification or data message parsed from a push service intent. */
public final class NotificationMessage extends MessageBase {
    public int messageType;
    public String messageId;
    public String taskId;
    public String globalId;
    public String appPackage;
    public String appId;
    public String title;
    public String content;
    public String description;
    public int notifyId;
    public String eventId;
    public String statisticsExtra;
    public String dataExtra;
    public int command;
    public String balanceTime;
    public String startDate;
    public String endDate;
    public String timeRanges;
    public String rule;
    public String forcedDelivery;
    public String distinctByContent;

    @Override
    public final int getType() {
        // The type comes from whatever messageType holds, so this one class stands for several
        // MessageBase kinds; it reads 0 until set.
        return messageType;
    }

    @Override
    public final String toString() {
        // The description, schedule, rule, delivery, appId and extras fields are left out of the
        // text form.
        return "NotificationMessage{messageType=" + messageType + ", messageId='" + messageId + "', taskId='" + taskId
                + "', globalId='" + globalId + "', appPackage='" + appPackage + "', title='" + title + "', content='" + content
                + "', notifyId=" + notifyId + ", command=" + command + "}";
    }
}
