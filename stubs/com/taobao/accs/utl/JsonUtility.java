// Stand-in for the ACCS channel's JsonUtility: turns a JSON object into a map of its top-level
// names to their values as text.
package com.taobao.accs.utl;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonUtility {
    private JsonUtility() {
    }

    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
