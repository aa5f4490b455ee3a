package app.model;

import ai.ellalin.network.camera.CameraApiEndpoints;
import ai.ellalin.network.camera.CameraApiErrorType;
import ai.ellalin.network.camera.CameraApiException;
import ai.ellalin.network.camera.CameraPersonalInfoGuidePolicyResponse;

import android.content.Context;

import app.lumaq.support.LumaUtils;
import app.prefs.SharedPrefsCache;
import app.relight.debug.CameraApiClients;
import app.util.Logger;

/**
 * Loads, persists and fetches the personal information protection guide policy.
 *
 * <p>{@link #getPolicyOrDefault} prefers the persisted policy and falls back to
 * the bundled default.
 */
public abstract class PersonalInfoPolicyStore {

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Returns the persisted policy, or the bundled default when none is stored.
     */
    public static CacheEntry getPolicyOrDefault() {
        // The stored policy wins only when loadCachedPolicy finds a matching id, a non-empty
        // config version and a positive version number. Otherwise the bundled values below are
        // returned.
        CacheEntry result = loadCachedPolicy();
        if (result != null) {
            return result;
        }
        // Bundled default policy
        return new CacheEntry(
                "personal_info_protection_guide",
                "\u4e2a\u4eba\u4fe1\u606f\u4fdd\u62a4\u6307\u5f15",
                "20260623174341",
                22,
                null);
    }

    /**
     * Persists the given entry and, once all values are committed, promotes it
     * to the remote snapshot if needed.
     */
    public static void cacheImmediately(CacheEntry entry) {
        // The && chain short-circuits, so the first failed commit stops the later writes. A
        // failure can therefore leave earlier keys updated and later keys stale. A null url is
        // stored as an empty string.
        boolean committed = SharedPrefsCache.putStringAndCommit(
                "ai.lm.startup_personal_info_guide", "policy_id", (String) entry.policyId)
                && SharedPrefsCache.putStringAndCommit(
                "ai.lm.startup_personal_info_guide", "policy_title", (String) entry.title)
                && SharedPrefsCache.putStringAndCommit(
                "ai.lm.startup_personal_info_guide", "policy_config_version", (String) entry.configVersion)
                && SharedPrefsCache.putIntAndCommit(
                entry.versionNo, "ai.lm.startup_personal_info_guide", "policy_version_no")
                && SharedPrefsCache.putStringAndCommit(
                "ai.lm.startup_personal_info_guide", "policy_url",
                entry.url != null ? (String) entry.url : "");

        // After a partial write, a later loadCachedPolicy can still accept the mix of old and new
        // values if the id, config version and version number are all valid.
        if (!committed) {
            Logger.warn("StartupInfoPolicy", "cacheImmediately: failed to persist remote policy cache.");
            return;
        }

        // This branch only logs and writes nothing further.
        if (LumaUtils.shouldShowPersonalInfoGuide(entry)) {
            Logger.info("StartupInfoPolicy", "cacheImmediately: promoted accepted bundled policy to remote snapshot.");
        }
    }

    /**
     * Fetches the latest policy from the remote API synchronously.
     */
    public static CacheEntry fetchPolicy(Context context) throws CameraApiException {
        CameraPersonalInfoGuidePolicyResponse envelope =
                CameraApiClients.getClient(context)
                        .executeEnvelope(
                                CameraApiEndpoints.personalInfoGuidePolicy(CameraApiClients.getEndpointParam(context)),
                                CameraPersonalInfoGuidePolicyResponse.class);

        CameraPersonalInfoGuidePolicyResponse.Policy data = envelope.policy;
        // Both the response type and the policy id must name the guide
        if ("personal_info_protection_guide".equals(envelope.type)
                && data != null
                && "personal_info_protection_guide".equals(data.id != null ? data.id : "")) {
            String safeUrl = data.url != null ? data.url : "";
            String trimmedUrl = safeUrl.trim();
            // Only https URLs are kept
            if (!trimmedUrl.startsWith("https://")) {
                trimmedUrl = null;
            }
            // A blank title or config version falls back to the bundled default, and a versionNo
            // of 0 or less falls back to 22. The id is already known to equal the guide id here.
            return new CacheEntry(
                    data.id != null ? data.id : "",
                    (data.title != null ? data.title : "").trim().isEmpty()
                            ? "\u4e2a\u4eba\u4fe1\u606f\u4fdd\u62a4\u6307\u5f15"
                            : (data.title != null ? data.title : "").trim(),
                    (envelope.configVersion != null ? envelope.configVersion : "").trim().isEmpty()
                            ? "20260623174341"
                            : (envelope.configVersion != null ? envelope.configVersion : "").trim(),
                    data.versionNo > 0 ? data.versionNo : 22,
                    trimmedUrl);
        }
        // Reached for a wrong envelope type, a missing policy or a mismatched id.
        throw CameraApiException.of(CameraApiErrorType.BUSINESS_ERROR, "Invalid personal info guide policy.");
    }

    // -------------------------------------------------------------------------
    // Persisted policy
    // -------------------------------------------------------------------------

    public static CacheEntry loadCachedPolicy() {
        // Returns null unless the stored id matches, the config version is non-empty and the
        // version number is positive. An empty stored url is restored as a null url.
        String policyId = SharedPrefsCache.getString(
                "ai.lm.startup_personal_info_guide", "policy_id", "");
        String configVersion = SharedPrefsCache.getString(
                "ai.lm.startup_personal_info_guide", "policy_config_version", "");
        int versionNo = SharedPrefsCache.getInt(
                0, "ai.lm.startup_personal_info_guide", "policy_version_no");

        if (!"personal_info_protection_guide".equals(policyId)
                || configVersion.isEmpty()
                || versionNo <= 0) {
            return null;
        }

        // Title is read only after validation, and a missing title falls back to the bundled
        // default.
        String title = SharedPrefsCache.getString(
                "ai.lm.startup_personal_info_guide", "policy_title", "\u4e2a\u4eba\u4fe1\u606f\u4fdd\u62a4\u6307\u5f15");
        String storedUrl = SharedPrefsCache.getString(
                "ai.lm.startup_personal_info_guide", "policy_url", "");
        return new CacheEntry(policyId, title, configVersion, versionNo,
                storedUrl.isEmpty() ? null : storedUrl);
    }


}
