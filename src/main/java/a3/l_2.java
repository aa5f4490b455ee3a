package a3;

import java.util.HashMap;
import java.util.Map;

/** The process-wide cache of overlay engines by id; c is the shared instance, made on first use. */
public final class l_2 {
    public static l_2 c;

    public final Map<String, Object> a = new HashMap<>();
    public final int kind;

    public l_2(int kind) {
        this.kind = kind;
    }
}
