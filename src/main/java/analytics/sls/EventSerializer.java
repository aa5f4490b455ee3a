/*
 * Converts analytics events into validated records and back. buildRecord turns a
 * NativeBridgeHandler's attribute map into a CacheEntry and passes it to serialize, which checks
 * every field and then produces two forms: one newline-terminated JSON line for disk and a flat
 * string map with its estimated encoded size. deserialize parses a stored line and runs serialize
 * on the rebuilt entry, so stored and fresh records pass the same checks. Outcomes come back as
 * UploadResult, with code 1 for invalid input and 2 for oversize records.
 */
package analytics.sls;

import app.analytics.ElapsedTime;
import app.image.NativeBridgeHandler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class EventSerializer {

  /**
   * serializeNulls writes null attribute values and the null counter as explicit JSON nulls, which
   * deserialize requires for "counter"; disableHtmlEscaping leaves characters such as < and &
   * unescaped.
   */
  public static final Gson GSON =
      new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  /**
   * Written as each built record's build configuration, so output from buildRecord passes
   * serialize only when this is "debug" or "release".
   */
  public final String appId;

  public EventSerializer(String appId) {
    this.appId = appId;
  }

  /**
   * Reads one stored record line. Input over 65536 bytes, invalid UTF-8, a schemaVersion other
   * than 1, a counter that is absent or not JSON null, or any missing or mistyped field ends in
   * failure(1) through the catch. On success the value is the rebuilt CacheEntry, not the
   * StoredRecord that serialize produced.
   */
  public static UploadResult deserialize(byte[] payload) {
    try {
      if (payload.length > 65536) {
        throw new IllegalArgumentException();
      }
      // REPORT makes malformed byte sequences throw instead of being replaced with U+FFFD, so a
      // corrupt line is rejected rather than loaded with altered text.
      CharsetDecoder decoder =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT);
      JsonObject root =
          JsonParser.parseString(
                  decoder.decode(ByteBuffer.wrap(payload)).toString())
              .getAsJsonObject();
      if (root.get("schemaVersion").getAsInt() != 1 || !root.get("counter").isJsonNull()) {
        throw new IllegalArgumentException();
      }
      Map<String, ScalarValue> attributes = new LinkedHashMap<>();
      for (Map.Entry<String, JsonElement> entry :
          root.getAsJsonObject("attributes").entrySet()) {
        // Each attribute is an object holding "t", a type tag, and "v", a string or null; both go
        // back to ScalarValue.parse.
        JsonObject scalar = entry.getValue().getAsJsonObject();
        attributes.put(
            entry.getKey(),
            ScalarValue.parse(
                scalar.get("t").getAsString(),
                scalar.get("v").isJsonNull() ? null : scalar.get("v").getAsString()));
      }
      CacheEntry record =
          new CacheEntry(
              root.get("epoch").getAsLong(),
              root.get("acceptedAtMillis").getAsLong(),
              root.get("recordId").getAsString(),
              root.get("reportingEventId").getAsString(),
              root.get("buildConfiguration").getAsString(),
              attributes);
      // Re-serializing applies every validation and size check in serialize; its failure code is
      // kept, so an oversize stored record reports 2, not 1.
      UploadResult serialized = serialize(record);
      return serialized.isSuccess()
          ? UploadResult.success(record)
          : UploadResult.failure(serialized.code);
    } catch (Exception e) {
      return UploadResult.failure(1);
    }
  }

  /**
   * Validates an entry and builds its stored and uploadable forms. Any RuntimeException from a
   * check, the UUID parse or a cast becomes failure(1); a record line over 65536 bytes, or a log
   * item whose estimate plus 192 exceeds 65536, gives failure(2). On success the StoredRecord
   * carries the entry, the JSON bytes, the flat contents map and its estimated size.
   */
  public static UploadResult serialize(CacheEntry entry) {
    Gson gson = GSON;
    try {
      long epoch = entry.version;
      String recordId = entry.source;
      long acceptedAtMillis = entry.timestampMillis;
      String reportingEventId = entry.target;
      String buildDigest = entry.digest;
      // Epoch must be positive and acceptedAtMillis non-negative; the build configuration is
      // compared exactly, so "Release" or null fails.
      if (epoch <= 0
          || acceptedAtMillis < 0
          || !"debug".equals(buildDigest) && !"release".equals(buildDigest)) {
        throw new IllegalArgumentException();
      }
      requireValidString(reportingEventId);
      // Only the parse's exception matters: a recordId not in UUID text form throws
      // IllegalArgumentException, caught below as failure(1).
      UUID.fromString(recordId);
      LinkedHashMap<String, Object> contentAttributes = new LinkedHashMap();
      JsonObject schemaAttributes = new JsonObject();
      for (Map.Entry<String, ScalarValue> entry2 :
          entry.attributes.entrySet()) {
        // Keys and string values are checked for unpaired surrogates; without this,
        // getBytes(UTF_8) would silently turn them into '?' in the stored bytes and in the size
        // estimate.
        checkUtf16(entry2.getKey());
        Object value = entry2.getValue().value;
        if (value instanceof String) {
          checkUtf16((String) value);
        }
        // contentAttributes keeps the Java values themselves for the envelope JSON and the
        // required-field checks below, while schemaAttributes holds the tagged string form.
        contentAttributes.put(entry2.getKey(), value);
        JsonObject scalarAttribute = new JsonObject();
        String typeTag = null;
        // Type codes 1 to 9 map to fixed tags that deserialize hands back to ScalarValue.parse;
        // any other code aborts the whole record with failure(1).
        switch (entry2.getValue().type) {
          case 1:
            typeTag = "NULL";
            break;
          case 2:
            typeTag = "STRING";
            break;
          case 3:
            typeTag = "BOOLEAN";
            break;
          case 4:
            typeTag = "BYTE";
            break;
          case 5:
            typeTag = "SHORT";
            break;
          case 6:
            typeTag = "INT";
            break;
          case 7:
            typeTag = "LONG";
            break;
          case 8:
            typeTag = "FLOAT";
            break;
          case 9:
            typeTag = "DOUBLE";
            break;
          default:
            throw new IllegalArgumentException();
        }
        scalarAttribute.addProperty("t", typeTag);
        String scalarValue = null;
        // A non-null value is stored as its toString text, so Long 42 becomes "42" tagged LONG; a
        // null value becomes JSON null.
        if (value != null) {
          scalarValue = value.toString();
        }
        scalarAttribute.addProperty("v", scalarValue);
        schemaAttributes.add(entry2.getKey(), scalarAttribute);
      }
      // Mandatory attributes: event_uuid and session_id must be non-empty strings, and client_ts
      // must be a Byte, Short, Integer or Long, so a Float or Double timestamp, or a missing one,
      // is rejected.
      requireValidString(contentAttributes.get("event_uuid"));
      requireValidString(contentAttributes.get("session_id"));
      Object clientTs = contentAttributes.get("client_ts");
      if (!(clientTs instanceof Byte)
          && !(clientTs instanceof Short)
          && !(clientTs instanceof Integer)
          && !(clientTs instanceof Long)) {
        throw new IllegalArgumentException();
      }
      // Disk form: deserialize reads exactly these keys, and its counter check needs the explicit
      // null written here.
      JsonObject recordJson = new JsonObject();
      recordJson.addProperty("schemaVersion", 1);
      recordJson.addProperty("epoch", entry.version);
      recordJson.addProperty(
          "acceptedAtMillis", entry.timestampMillis);
      recordJson.addProperty("recordId", entry.source);
      recordJson.addProperty(
          "reportingEventId", entry.target);
      recordJson.addProperty(
          "buildConfiguration", entry.digest);
      recordJson.add("attributes", schemaAttributes);
      recordJson.add("counter", JsonNull.INSTANCE);
      // Envelope serialized into payload_json; unlike the disk form it holds attributes as plain
      // JSON values, without type tags.
      Map<String, Object> envelopeJson = new LinkedHashMap();
      envelopeJson.put("reporting_event_id", entry.target);
      envelopeJson.put("attributes", contentAttributes);
      envelopeJson.put("counter", null);
      // Flat string map for the uploaded log item, in insertion order: fixed header fields, then
      // the listed attributes that are present, then build_configuration last.
      LinkedHashMap<String, String> contentsForObj = new LinkedHashMap();
      contentsForObj.put("logType", "analytics");
      contentsForObj.put("analytics_schema_version", "1");
      contentsForObj.put(
          "reporting_event_id", entry.target);
      contentsForObj.put("payload_json", gson.toJson(envelopeJson));
      for (String attribute :
          new String[] {
            "event_uuid",
            "client_ts",
            "session_id",
            "user_id",
            "device_id",
            "utdid",
            "event_id",
            "module_name",
            "page_name",
            "event_origin"
          }) {
        // Absent or null attributes are left out rather than written as text; present ones are
        // stringified, so client_ts 123 becomes "123".
        if (contentAttributes.get(attribute) != null) {
          contentsForObj.put(
              attribute,
              contentAttributes.get(attribute).toString());
        }
      }
      contentsForObj.put("build_configuration", entry.digest);
      byte[] recordBytes =
          (gson.toJson(recordJson) + "\n")
              .getBytes(StandardCharsets.UTF_8);
      int logItemSize = estimateSize(contentsForObj);
      // Both limits are 65536 bytes, with 192 bytes reserved beyond the item estimate: an estimate
      // of 65400 gives 65592 and fails with code 2.
      if (recordBytes.length > 65536 || logItemSize + 192 > 65536) {
        return UploadResult.failure(2);
      }
      return UploadResult.success(
          new StoredRecord(entry, recordBytes, contentsForObj, logItemSize));
    } catch (RuntimeException e) {
      return UploadResult.failure(1);
    }
  }

  /**
   * Accepts only non-empty String instances without unpaired surrogates; null, other types and
   * empty strings throw IllegalArgumentException.
   */
  public static void requireValidString(Object value) {
    if (!(value instanceof String) || ((String) value).isEmpty()) {
      throw new IllegalArgumentException();
    }
    checkUtf16((String) value);
  }

  // Rejects strings that contain unpaired surrogates.
  public static void checkUtf16(String value) {
    if (value == null) {
      throw new IllegalArgumentException();
    }
    for (int index = 0; index < value.length(); index++) {
      char current = value.charAt(index);
      if (Character.isHighSurrogate(current)) {
        if (++index == value.length()
            || !Character.isLowSurrogate(value.charAt(index))) {
          throw new IllegalArgumentException();
        }
      } else if (Character.isLowSurrogate(current)) {
        throw new IllegalArgumentException();
      }
    }
  }

  // Estimated protobuf-encoded size of the log contents.
  public static int estimateSize(LinkedHashMap contents) {
    int size = 6;
    // Every key and value must be a String; anything else throws ClassCastException, which
    // serialize turns into failure(1).
    for (Object obj : contents.entrySet()) {
      int keyLength =
          ((String) ((Map.Entry) obj).getKey())
              .getBytes(StandardCharsets.UTF_8)
              .length;
      int valueLength =
          ((String) ((Map.Entry) obj).getValue())
              .getBytes(StandardCharsets.UTF_8)
              .length;
      // Each pair is modelled as two length-delimited fields, with 2 counting their one-byte tags
      // and each string adding its length varint and UTF-8 bytes; the pair is wrapped in one more
      // field of 1 tag byte plus a varint of pairSize. For "logType" and "analytics": 2+1+7=10,
      // then 10+1+9=20, so size grows by 1+1+20=22.
      int entrySize = 2 + varintSize(keyLength) + keyLength;
      int pairSize = entrySize + varintSize(valueLength) + valueLength;
      size += 1 + varintSize(pairSize) + pairSize;
    }
    // The whole message is length-prefixed as well: one tag byte plus a varint of the total.
    return varintSize(size) + 1 + size;
  }

  /**
   * Counts 7-bit groups using an unsigned shift: 0 to 127 take 1 byte, 128 takes 2, 16384 takes 3,
   * and any negative int takes 5, as for a 32-bit value read as unsigned.
   */
  public static int varintSize(int value) {
    int bytes = 1;
    while (true) {
      value >>>= 7;
      if (value == 0) {
        return bytes;
      }
      bytes++;
    }
  }

  /**
   * Builds a fresh record from a bridge command: secondary must be a Map with String keys, each
   * value wrapped by ScalarValue.of, and primary a String used as the reporting event id. A wrong
   * cast or a failing ScalarValue.of becomes failure(1).
   */
  public final UploadResult buildRecord(
      NativeBridgeHandler command, ElapsedTime payload, long acceptedAtMillis) {
    try {
      LinkedHashMap<String, ScalarValue> workingPath = new LinkedHashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) command.secondary).entrySet()) {
        workingPath.put((String) entry.getKey(), ScalarValue.of(entry.getValue()));
      }
      // payload.timestampMillis fills the slot that deserialize fills from "epoch", so it must be
      // positive; the new random UUID always passes the recordId check.
      return serialize(new CacheEntry(
          payload.timestampMillis,
          acceptedAtMillis,
          UUID.randomUUID().toString(),
          (String) command.primary,
          appId,
          workingPath));
    } catch (RuntimeException e) {
      return UploadResult.failure(1);
    }
  }
}
