/*
 * Names the two backend environments, each with a stored key and a display label. It also reads
 * the selected environment from preferences.
 */
package app.relight.debug;

import app.prefs.SharedPrefsCache;

public enum RuntimeEnvironment {
    DEV("dev", "dev \u9884\u53d1\u73af\u5883"),
    PROD("prod", "prod \u7ebf\u4e0a\u73af\u5883");

    public final String key;
    public final String label;

    RuntimeEnvironment(String key, String label) {
        this.key = key;
        this.label = label;
    }

    /**
     * Any stored value parse cannot match, including a missing one, gives PROD.
     */
    public static RuntimeEnvironment current() {
        RuntimeEnvironment parse = parse(SharedPrefsCache.getString("ai.lm.magic", "runtime_environment", ""));
        return parse == null ? PROD : parse;
    }

    /**
     * Returns null for null or unmatched input so that current can apply its own default. Keys
     * match exactly and case-sensitively, so "DEV" gives null.
     */
    public static RuntimeEnvironment parse(String str) {
        if (str == null) {
            return null;
        }
        for (RuntimeEnvironment runtimeEnvironment : values()) {
            if (runtimeEnvironment.key.equals(str)) {
                return runtimeEnvironment;
            }
        }
        // Legacy environment names
        if ("prerelease".equals(str)) {
            return DEV;
        }
        if ("online".equals(str)) {
            return PROD;
        }
        return null;
    }
}
