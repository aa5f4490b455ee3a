/*
 * An immutable push statistics record: every field is final and set by the eight-argument
 * constructor, which the two-argument form delegates to.
 */
package message;

/** A statistics record about a received push message, reported back to the push service. */
public final class ForwardMessage {
    public final int messageType;
    public final String appPackage;
    public final String globalId;
    public final String taskId;
    public final String eventId;
    public final String property;
    public final String statisticsExtra;
    public final String dataExtra;

    /**
     * The short form keeps only appPackage and eventId; messageType becomes 0 and every other id,
     * property and extra stays null.
     */
    public ForwardMessage(String appPackage, String eventId) {
        this(0, appPackage, null, null, eventId, null, null, null);
    }

    public ForwardMessage(int messageType, String appPackage, String globalId, String taskId, String eventId,
                          String property, String statisticsExtra, String dataExtra) {
        this.messageType = messageType;
        this.appPackage = appPackage;
        this.globalId = globalId;
        this.taskId = taskId;
        this.eventId = eventId;
        this.property = property;
        this.statisticsExtra = statisticsExtra;
        this.dataExtra = dataExtra;
    }

    @Override
    public final String toString() {
        // property, statisticsExtra and dataExtra are left out of the text form, so two records
        // can print alike while differing there.
        return "ForwardMessage{messageType=" + messageType + ", appPackage='" + appPackage + "', globalId='" + globalId
                + "', taskId='" + taskId + "', eventId='" + eventId + "'}";
    }
}
