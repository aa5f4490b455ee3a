/*
 * Value holder pairing the title and subtitle resource ids for the preview swipe hint; two holders
 * are equal when both ids match.
 */
package app.camera6;

// 预览滑动提示
// 文案
public final class PreviewSwipeHintCopy {
    public final int titleResId;
    public final int subtitleResId;

    public PreviewSwipeHintCopy(int titleResId, int subtitleResId)

    {
        this.titleResId = titleResId;
        this.subtitleResId = subtitleResId;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof PreviewSwipeHintCopy)) {
            return false;
        } else {
            PreviewSwipeHintCopy other = (PreviewSwipeHintCopy) o;
            if (this.titleResId != other.titleResId) {
                return false;
            } else {
                return this.subtitleResId == other.subtitleResId;
            }
        }
    }

    /**
     * Combines both ids with the 31 multiplier over the same fields equals compares, so equal
     * copies hash alike.
     */
    public int hashCode() {
        int result = Integer.hashCode(this.titleResId);
        result = result * 31 + Integer.hashCode(this.subtitleResId);
        return result;
    }

    public String toString() {
        return "MainPagePreviewSwipeHintCopy(titleResId=" + this.titleResId + ", subtitleResId=" + this.subtitleResId + ')';
    }
}
