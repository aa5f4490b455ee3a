// Stand-in for the app's own backend (the service behind ai.ellalin.network.camera): what that
// service holds. Published settings (policies, filters, play materials, relight switch and models,
// operation position, app release, campaigns, captcha settings) and what clients have posted
// (client credentials, log upload credentials, SMS requests, accounts and sessions, feedback, push
// devices). Fields are public so a test can publish content before a screen asks for it and read
// what was posted.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BackendStore {
    /** Policy entries: id, title, type (about_lumaq_policies or personal_info_protection_guide),
     *  url (https; when absent it is made from the request's host), versionNo, showInAbout,
     *  displayOrder, htmlResourceName. */
    public final List<JsonObject> policies = new CopyOnWriteArrayList<>();
    /** Filter entries as CameraFilterConfig reads them (filterId, filterName, filterIsEnabled...). */
    public final JsonArray filters = new JsonArray();
    /** Plays as the gallery's catalog reads them (playId, playName, versionNo, categories...). */
    public final JsonArray plays = new JsonArray();
    public volatile boolean relightEnabled = true;
    /** Published relight models by chipset (trimmed, upper case), as ModelEnvelopes reads data.model. */
    public final Map<String, JsonObject> relightModels = new ConcurrentHashMap<>();
    /** The operation position (configId, title, effectiveTime, jumpLink); null when none is set. */
    public volatile JsonObject operationPosition;
    /** The latest release: appVersion, buildNumber, title, releaseNotes, storeUrl, and optionally
     *  minimumAppVersion (older versions must update), remindLaterHours, enabled. Null: none. */
    public volatile JsonObject release;
    /** Campaign pages by id: contentUrl, optional fallbackUrl, ttlSeconds, tracking. */
    public final Map<String, JsonObject> campaigns = new ConcurrentHashMap<>();
    /** Captcha settings merged into each challenge (captchaType, provider, prefix, sceneId...). */
    public final JsonObject captchaSettings = new JsonObject();

    /** Issued client credentials by key id: keyId, secret, deviceId, expiresAt (ms). */
    public final Map<String, JsonObject> credentials = new ConcurrentHashMap<>();
    /** Issued log upload credentials by access key id, as answered. */
    public final Map<String, JsonObject> logCredentials = new ConcurrentHashMap<>();
    /** SMS code requests by request id: mobile, scene, expiresAt. */
    public final Map<String, JsonObject> smsRequests = new ConcurrentHashMap<>();
    /** Accounts by account uid, in the shape of the profile (plus entitlements). */
    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    /** Sessions by access token: accountUid, deviceId, expiresAt (ms). */
    public final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** Account cancellations: accountUid, reason, time. */
    public final List<JsonObject> cancellations = new CopyOnWriteArrayList<>();
    /** Feedback submissions: feedbackId, the text parts, submitTime, imageCount. */
    public final List<JsonObject> feedback = new CopyOnWriteArrayList<>();
    /** Feedback images by "feedbackId/index". */
    public final Map<String, StoredImage> feedbackImages = new ConcurrentHashMap<>();
    /** Push devices by push device id: the posted fields, accountUid when signed in, updatedAt. */
    public final Map<String, JsonObject> pushDevices = new ConcurrentHashMap<>();

    BackendStore() {
        policies.add(policy("user_agreement", "用户协议", "about_lumaq_policies", true, 1));
        policies.add(policy("privacy_policy", "隐私政策", "about_lumaq_policies", true, 2));
        policies.add(policy("personal_info_protection_guide", "个人信息保护指引",
                "personal_info_protection_guide", false, 3));
        captchaSettings.addProperty("captchaType", "aliyun");
        captchaSettings.addProperty("provider", "aliyun");
    }

    public static final class StoredImage {
        public final String mimeType;
        public final byte[] data;

        StoredImage(String mimeType, byte[] data) {
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    private static JsonObject policy(String id, String title, String type, boolean showInAbout, int order) {
        JsonObject policy = new JsonObject();
        policy.addProperty("id", id);
        policy.addProperty("title", title);
        policy.addProperty("type", type);
        policy.addProperty("versionNo", 1);
        policy.addProperty("showInAbout", showInAbout);
        policy.addProperty("displayOrder", order);
        return policy;
    }
}
