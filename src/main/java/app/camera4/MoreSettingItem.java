/*
 * Holds one more-settings entry: a fixed id and title plus a changeable icon and selected flag.
 */
package app.camera4;

public final class MoreSettingItem {
    public final int id;
    public int iconRes;
    public boolean selected;
    public final String title;

    public MoreSettingItem(int id, String title, int iconRes, int unused) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
    }
}
