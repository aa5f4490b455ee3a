/*
 * Immutable outcome of one overlay session: the dismiss reason code and whether the dismiss action
 * ran before the session ended.
 */
package app.camera6;

// 关闭结果
public final class DismissResult {
    public final int reason;
    public final boolean actionRan;

    public DismissResult(int reason, boolean actionRan) {
        this.reason = reason;
        this.actionRan = actionRan;
    }
}
