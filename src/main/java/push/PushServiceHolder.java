package push;

/** The process's one HeyTap push client. */
public final class PushServiceHolder {
    public static final PushService pushService = new PushService();

    private PushServiceHolder() {
    }
}
