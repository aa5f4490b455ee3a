/*
 * Holds a value together with an index and a tag, and is immutable.
 */
package app.camera;

public final class TaggedValue {
    public final Object value;
    public final int index;
    public final int tag;

    public TaggedValue(Object value, int index, int tag) {
        // Unwraps a TaggedValue argument, so the stored value is never itself a TaggedValue. For
        // example, new TaggedValue(new TaggedValue(x, 1, 2), 3, 4) holds x with index 3 and tag 4.
        this.value = value instanceof TaggedValue ? ((TaggedValue) value).value : value;
        this.index = index;
        this.tag = tag;
    }
}
