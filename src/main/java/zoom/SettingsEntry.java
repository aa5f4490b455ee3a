package zoom;

/**
 * One zoom decision: its kind (read as type or operation too), the chosen lens record or nested
 * decision (read as value, target, payload, detail or lens), the crop plan or raw route (plan),
 * the match state (reason), whether it is a partial zoom below 1x that crosses a physical lens
 * boundary, and a final flag. The aliases hold the same values.
 */
public final class SettingsEntry {
    public final int kind;
    public final int type;
    public final int operation;
    public final Object value;
    public final Object target;
    public final Object payload;
    public final Object detail;
    public final Object lens;
    public final Object plan;
    public final int matchState;
    public final int reason;
    public final boolean partialZoom;
    public final boolean crossesPhysicalBoundary;
    public final boolean logicalUltraWide;
    public final int flags;

    public SettingsEntry(int kind, Object value, Object plan, int matchState, boolean partialZoom, int flags) {
        this.kind = kind;
        this.type = kind;
        this.operation = kind;
        this.value = value;
        this.target = value;
        this.payload = value;
        this.detail = value;
        this.lens = value;
        this.plan = plan;
        this.matchState = matchState;
        this.reason = matchState;
        this.partialZoom = partialZoom;
        this.crossesPhysicalBoundary = partialZoom;
        this.logicalUltraWide = partialZoom;
        this.flags = flags;
    }

    /**
     * The nested decision this entry wraps, or null when it holds a lens record instead.
     */
    public SettingsEntry route() {
        return value instanceof SettingsEntry ? (SettingsEntry) value : null;
    }
}
