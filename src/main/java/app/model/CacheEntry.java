package app.model;

/**
 * One version of the personal information protection guide policy. The key joins id, config
 * version and version number, e.g. "personal_info_protection_guide|20260623174341|22"; it is the
 * value stored as the accepted policy.
 */
public final class CacheEntry {
    public final String policyId;
    public final String title;
    public final String configVersion;
    public final int versionNo;
    public final String url;

    public CacheEntry(String policyId, String title, String configVersion, int versionNo, String url) {
        this.policyId = policyId;
        this.title = title;
        this.configVersion = configVersion;
        this.versionNo = versionNo;
        this.url = url;
    }

    public final String key() {
        return policyId + "|" + configVersion + "|" + versionNo;
    }
}
