package app.camera;

import app.util.Logger;

public final class LogHelper {
    public static void logWithInt(StringBuilder builder, String tag, int value) {
        Logger.info(tag, builder.append(value).toString());
    }
}
