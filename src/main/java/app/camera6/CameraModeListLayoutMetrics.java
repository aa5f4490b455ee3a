/*
 * Immutable pixel measurements for the horizontal camera mode list, with value equality, hashing
 * and a readable toString. itemOffsetPx turns an item index into the x position of its selection
 * border. The other sizes are carried for callers and do not enter that calculation.
 */
package app.camera6;

// 相机模式布局
public final class CameraModeListLayoutMetrics {
    public final int horizontalPaddingPx;
    public final int itemSpacingPx;
    public final int itemWidthPx;
    public final int itemHeightPx;
    public final int listHeightPx;
    /**
     * The distance from one item's start to the next. It is supplied directly, not computed here
     * from width and spacing.
     */
    public final int itemStridePx;
    /**
     * How far the selection border reaches left of its item; it is subtracted so the border begins
     * before the item's edge.
     */
    public final int selectionBorderHorizontalOutsetPx;
    public final int selectionBorderWidthPx;
    public final int selectionBorderHeightPx;

public CameraModeListLayoutMetrics(int horizontalPaddingPx, int itemSpacingPx, int itemWidthPx, int itemHeightPx, int listHeightPx, int itemStridePx, int selectionBorderHorizontalOutsetPx, int selectionBorderWidthPx, int selectionBorderHeightPx) {
    this.horizontalPaddingPx = horizontalPaddingPx;
    this.itemSpacingPx = itemSpacingPx;
    this.itemWidthPx = itemWidthPx;
    this.itemHeightPx = itemHeightPx;
    this.listHeightPx = listHeightPx;
    this.itemStridePx = itemStridePx;
    this.selectionBorderHorizontalOutsetPx = selectionBorderHorizontalOutsetPx;
    this.selectionBorderWidthPx = selectionBorderWidthPx;
    this.selectionBorderHeightPx = selectionBorderHeightPx;
}

    /**
     * Offset is padding plus index times stride, minus the border outset. For example, padding 16,
     * stride 72, outset 4 and index 2 give 16 + 144 - 4 = 156. A negative index throws
     * IllegalArgumentException.
     */
    public final int itemOffsetPx(int itemIndex) {
        if (itemIndex < 0) {
            throw new IllegalArgumentException("Item index must not be negative.");
        } else {
            return this.horizontalPaddingPx + itemIndex * this.itemStridePx - this.selectionBorderHorizontalOutsetPx;
        }
    }

/**
 * Compares all nine fields in declaration order and returns false at the first difference.
 */
public boolean equals(Object o) {
    if (this == o) {
        return true;
    } else if (!(o instanceof CameraModeListLayoutMetrics)) {
        return false;
    } else {
        CameraModeListLayoutMetrics other = (CameraModeListLayoutMetrics)o;
        if (this.horizontalPaddingPx != other.horizontalPaddingPx) {
            return false;
        } else if (this.itemSpacingPx != other.itemSpacingPx) {
            return false;
        } else if (this.itemWidthPx != other.itemWidthPx) {
            return false;
        } else if (this.itemHeightPx != other.itemHeightPx) {
            return false;
        } else if (this.listHeightPx != other.listHeightPx) {
            return false;
        } else if (this.itemStridePx != other.itemStridePx) {
            return false;
        } else if (this.selectionBorderHorizontalOutsetPx != other.selectionBorderHorizontalOutsetPx) {
            return false;
        } else if (this.selectionBorderWidthPx != other.selectionBorderWidthPx) {
            return false;
        } else {
            return this.selectionBorderHeightPx == other.selectionBorderHeightPx;
        }
    }
}

/**
 * A 31-multiplier chain over the same nine fields that equals compares, so equal metrics hash
 * alike.
 */
public int hashCode() {
    int result = Integer.hashCode(this.horizontalPaddingPx);
    result = result * 31 + Integer.hashCode(this.itemSpacingPx);
    result = result * 31 + Integer.hashCode(this.itemWidthPx);
    result = result * 31 + Integer.hashCode(this.itemHeightPx);
    result = result * 31 + Integer.hashCode(this.listHeightPx);
    result = result * 31 + Integer.hashCode(this.itemStridePx);
    result = result * 31 + Integer.hashCode(this.selectionBorderHorizontalOutsetPx);
    result = result * 31 + Integer.hashCode(this.selectionBorderWidthPx);
    result = result * 31 + Integer.hashCode(this.selectionBorderHeightPx);
    return result;
}

/**
 * Lists every field as name=value in declaration order.
 */
public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CameraModeListLayoutMetrics(horizontalPaddingPx=").append(this.horizontalPaddingPx);
    builder.append(", itemSpacingPx=").append(this.itemSpacingPx);
    builder.append(", itemWidthPx=").append(this.itemWidthPx);
    builder.append(", itemHeightPx=").append(this.itemHeightPx);
    builder.append(", listHeightPx=").append(this.listHeightPx);
    builder.append(", itemStridePx=").append(this.itemStridePx);
    builder.append(", selectionBorderHorizontalOutsetPx=").append(this.selectionBorderHorizontalOutsetPx);
    builder.append(", selectionBorderWidthPx=").append(this.selectionBorderWidthPx);
    builder.append(", selectionBorderHeightPx=").append(this.selectionBorderHeightPx);
    builder.append(')');
    return builder.toString();
}
}
