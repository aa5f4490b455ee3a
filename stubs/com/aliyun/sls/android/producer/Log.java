// Stand-in for the Aliyun SLS log producer's Log: one log entry, its fields as names and text
// values.
package com.aliyun.sls.android.producer;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    private final Map<String, String> content = new LinkedHashMap<>();

    /** Adds each top-level field of json, its value as text. */
    public void putContent(JSONObject json) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            content.put(key, json.optString(key));
        }
    }

    public Map<String, String> getContent() {
        return content;
    }
}
