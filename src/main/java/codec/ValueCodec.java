package codec;

import io.flutter.plugin.common.StandardMessageCodec;

/**
 * The standard value codec (null, booleans, numbers, strings, lists and maps) shared by the
 * envelope codec.
 */
public final class ValueCodec extends StandardMessageCodec {
    public static final ValueCodec INSTANCE = new ValueCodec();
}
