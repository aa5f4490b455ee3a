/*
 * Contract for turning a creative entry into JSON and back, which also exposes an integer tag and
 * a payload id.
 */
package animal.collage.snapshot;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistence contract for creative entries.
 */
public interface CreativeSerializer {

    int getTag();

    CreativeEffectId getPayload();

    JSONObject toJson(CreativeEntry sequencePoint) throws JSONException;

    CreativeEntry fromJson(JSONObject data);

}
