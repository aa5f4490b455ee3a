/*
 * Runs the callbacks for account deletion and logout on a login activity, and encrypts or decrypts
 * account session values with AES-GCM. The mode passed to a constructor picks the behaviour: the
 * activity constructor stores the given mode with the activity as target, and the no-argument
 * constructor fixes mode 2 with an AlignmentBackend as target. That backend supplies the session
 * key. Encrypted values travel as a versioned text envelope with two Base64 parts.
 */
package app.relight.debug

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQLoginActivity
import ai.ellalin.network.camera.CameraApiException
import android.content.Context
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsTracker
import app.onboarding.AlignmentBackend
import app.ui.common.NetworkUtils
import app.util.ToastUtils
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Mode 0: delete-account callback, mode 1: logout callback,
 * mode 2: encryption of account session values.
 */
class AccountActionCallback : AuthCallback {
    /**
     * Only 0 is tested in the when blocks; every other value takes the logout branch.
     */
    val mode: Int
    /**
     * Either the login activity or the key backend, so each use casts it to the type its mode
     * implies.
     */
    val target: Any

    constructor(activity: LumaQLoginActivity, mode: Int) {
        this.mode = mode
        target = activity
    }

    constructor() {
        mode = 2
        target = AlignmentBackend(25)
    }

    override fun onError(exception: CameraApiException) {
        when (mode) {
            0 -> {
                val context: Context = target as LumaQLoginActivity
                AnalyticsTracker.track(
                    AnalyticsEvent.DELETE_ACCOUNT_RESULT,
                    AnalyticsTracker.paramsOf("result", "fail", "error_code", exception.type, "error_msg", exception.message),
                )
                // The result is used only to decide whether the generic delete-failed toast is
                // still needed.
                if (!NetworkUtils.handleNetworkError(context, exception, true)) {
                    ToastUtils.showToast(context, context.getString(R.string.login_cancel_account_failed), 0)
                }
            }
            else -> {
                // Any mode other than 0 ends here and shows the logout-failed toast.
                val context: Context = target as LumaQLoginActivity
                if (!NetworkUtils.handleNetworkError(context, exception, true)) {
                    ToastUtils.showToast(context, context.getString(R.string.login_logout_failed), 0)
                }
            }
        }
    }

    override fun onSuccess() {
        when (mode) {
            0 -> {
                val activity = target as LumaQLoginActivity
                AnalyticsTracker.track(AnalyticsEvent.DELETE_ACCOUNT_RESULT, AnalyticsTracker.paramsOf("result", "success"))
                // Both success paths end in onSignedOut; only deletion also sends the analytics
                // result.
                activity.onSignedOut()
            }
            else -> {
                val activity = target as LumaQLoginActivity
                activity.onSignedOut()
            }
        }
    }

    /** Expects "lumaq-secure-v1:<iv>:<ciphertext>" with unpadded Base64 parts. */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun decrypt(associatedData: String, value: String): String {
        if (!value.startsWith("lumaq-secure-v1:")) {
            throw GeneralSecurityException("Account session value is not encrypted")
        }
        // 16 is the length of the prefix. Base64 never contains ':', so a well-formed value splits
        // into exactly the IV and the ciphertext.
        val parts = value.substring(16).split(":")
        if (parts.size != 2) {
            throw GeneralSecurityException("Account session ciphertext format is invalid")
        }
        try {
            val iv = Base64.getDecoder().decode(parts[0])
            val cipherText = Base64.getDecoder().decode(parts[1])
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The 128-bit tag length must match what encryption produced, or doFinal rejects the
            // data.
            cipher.init(Cipher.DECRYPT_MODE, (target as AlignmentBackend).getOrCreateSessionKey(), GCMParameterSpec(128, iv))
            val charset = StandardCharsets.UTF_8
            // The associated data must match the encrypt call byte for byte, or doFinal throws an
            // AEADBadTagException, which is a GeneralSecurityException.
            cipher.updateAAD(associatedData.toByteArray(charset))
            return String(cipher.doFinal(cipherText), charset)
        } catch (e: IllegalArgumentException) {
            // Bad Base64 is reported with the same exception type as the format errors above, so
            // callers catch one type.
            throw GeneralSecurityException("Account session ciphertext encoding is invalid", e)
        }
    }

    @Throws(IOException::class, GeneralSecurityException::class)
    fun encrypt(associatedData: String, value: String): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates a fresh one for this call and it is read back
        // below through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, (target as AlignmentBackend).getOrCreateSessionKey())
        val charset = StandardCharsets.UTF_8
        cipher.updateAAD(associatedData.toByteArray(charset))
        val cipherText = cipher.doFinal(value.toByteArray(charset))
        // Output is the prefix, then the IV, a colon and the ciphertext with its tag, in the
        // layout decrypt parses.
        return "lumaq-secure-v1:" + Base64.getEncoder().withoutPadding().encodeToString(cipher.iv) + ":" +
            Base64.getEncoder().withoutPadding().encodeToString(cipherText)
    }

    companion object {
        @JvmField
        val LOCK = Any()
    }
}
