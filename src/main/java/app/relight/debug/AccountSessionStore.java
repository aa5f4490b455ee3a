/*
 * Session values live in one private SharedPreferences file, and every read and write goes through
 * the cipher with the key name passed alongside the value. Construction first re-encrypts any
 * plain values left under the known keys. Any cipher or commit failure wipes the whole file
 * through logError, so one unreadable key loses the entire session; reads then return "", while
 * putEncryptedValues also throws.
 */
package app.relight.debug;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stores account session values in private SharedPreferences, each encrypted per key by
 * the AccountActionCallback session cipher. Reads return an empty string for absent or unreadable values.
 */
public final class AccountSessionStore {
    /**
     * Only these keys are checked by the migration; putEncryptedValues accepts any key.
     */
    public static final String[] KEYS = {"account_id", "account_uid", "nickname", "mobile", "access_token", "device_id", "region", "pro_available", "vip_level"};
    public final SharedPreferences prefs;
    public final AccountActionCallback cipher;

    public AccountSessionStore(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = applicationContext.getSharedPreferences("lumaq_account_session", 0);
        this.cipher = new AccountActionCallback();
        // Runs on every construction, so each new store repeats the scan.
        migrateLegacyPlaintextValues();
    }

    /**
     * Prefers a normalized str, then a normalized str2; only when neither normalizes does it fall
     * back to the trimmed raw str, then the trimmed raw str2, then "".
     */
    public static String resolveMobile(String str, String str2) {
        String normalized = CameraApiClients.normalizeMobile(str);
        if (normalized != null) {
            return normalized;
        }
        String normalizedFallback = CameraApiClients.normalizeMobile(str2);
        if (normalizedFallback != null) {
            return normalizedFallback;
        }
        return defaultValue(str, defaultValue(str2, ""));
    }

    /**
     * Trims str and returns it unless it is null or blank; e.g. " 42 " gives "42", while "   "
     * gives str2 unchanged.
     */
    public static String defaultValue(String str, String str2) {
        return (str == null || str.trim().isEmpty()) ? str2 : str.trim();
    }

    public final void logError(String str, Exception exception) {
        // Clears every key, not only the one that failed, and logs whether that clear was
        // committed.
        boolean commit = this.prefs.edit().clear().commit();
        Logger.error("AccountSessionStore", str + ": secure session unavailable; cleared=" + commit, exception);
    }

    // Encrypts values that are still stored in plain text.
    private void migrateLegacyPlaintextValues() {
        Map<String, ?> all = this.prefs.getAll();
        // Encrypted values are collected first and written in one editor commit, so a failure on
        // any key writes none of them.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        try {
            for (String str : KEYS) {
                if (all.containsKey(str)) {
                    Object obj = all.get(str);
                    // A non-String value under a known key aborts the migration and, through the
                    // catch, wipes the store.
                    if (!(obj instanceof String)) {
                        throw new GeneralSecurityException("Account session value has an invalid type");
                    }
                    String str2 = (String) obj;
                    // Values already carrying the prefix are left untouched, so a second run
                    // migrates nothing.
                    if (!str2.startsWith("lumaq-secure-v1:")) {
                        linkedHashMap.put(str, this.cipher.encrypt(str, str2));
                    }
                }
            }
            if (linkedHashMap.isEmpty()) {
                return;
            }
            SharedPreferences.Editor edit = this.prefs.edit();
            for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                edit.putString((String) entry.getKey(), (String) entry.getValue());
            }
            if (!edit.commit()) {
                throw new GeneralSecurityException("Account session migration commit failed");
            }
            Logger.info("AccountSessionStore", "migrateLegacyPlaintextValues: migrated=" + linkedHashMap.size());
        } catch (IOException | RuntimeException | GeneralSecurityException e) {
            logError("migrateLegacyPlaintextValues", (Exception) e);
        }
    }

    public final void clear() {
        if (!this.prefs.edit().clear().commit()) {
            Logger.warn("AccountSessionStore", "clear: account session preferences were not committed.");
        }
        // The in-memory profile in CameraApiClients is reset even when the commit fails.
        CameraApiClients.userId = "";
        CameraApiClients.phoneNumber = "";
        CameraApiClients.nickname = "";
        CameraApiClients.region = "";
        CameraApiClients.accountDetail = "";
        CameraApiClients.isVip = false;
        CameraApiClients.membershipTier = "";
    }

    public final String getString(String str) {
        String string = this.prefs.getString(str, "");
        // Absent and empty stored values both read as "" without touching the cipher.
        if (string == null || string.isEmpty()) {
            return "";
        }
        try {
            return this.cipher.decrypt(str, string);
        } catch (IOException | RuntimeException | GeneralSecurityException e) {
            logError("getString", (Exception) e);
            return "";
        }
    }

    public final void putEncryptedValues(LinkedHashMap linkedHashMap) {
        // Every value is encrypted before the editor opens, so nothing is half-written; on failure
        // logError clears the store and the IllegalStateException reaches the caller.
        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
        try {
            for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                linkedHashMap2.put((String) entry.getKey(), this.cipher.encrypt((String) entry.getKey(), (String) entry.getValue()));
            }
            SharedPreferences.Editor edit = this.prefs.edit();
            for (Map.Entry entry2 : (Set<Map.Entry>) linkedHashMap2.entrySet()) {
                edit.putString((String) entry2.getKey(), (String) entry2.getValue());
            }
            if (!edit.commit()) {
                throw new GeneralSecurityException("Account session encrypted commit failed");
            }
        } catch (IOException | RuntimeException | GeneralSecurityException e) {
            logError("putEncryptedValues", (Exception) e);
            throw new IllegalStateException("Secure account session storage is unavailable", e);
        }
    }
}
