package app.relight.debug

import ai.ellalin.network.camera.CameraApiClient
import ai.ellalin.network.camera.CameraApiConfiguration
import ai.ellalin.network.camera.CameraApiPlatform
import ai.ellalin.network.camera.CameraApiRequestContext
import ai.ellalin.network.camera.CameraClientAuthBootstrapContext
import ai.ellalin.network.camera.CameraClientAuthTransport
import android.content.Context
import android.net.Uri
import app.analytics.ChannelIdProvider
import app.prefs.SharedPrefsCache
import java.util.Locale
import java.util.UUID

/**
 * The backend clients (one per runtime environment) and the signed-in account's profile as the
 * app keeps it in memory; AccountSessionStore holds the persisted, encrypted copy.
 */
object CameraApiClients {
    const val APP_VERSION = "1.5.9"
    const val BUILD_NUMBER = "83"

    private val clients = HashMap<Pair<RuntimeEnvironment, String?>, CameraApiClient>()

    @JvmField var userId: String = ""
    @JvmField var phoneNumber: String = ""
    @JvmField var nickname: String = ""
    @JvmField var region: String = ""
    @JvmField var accountDetail: String = ""
    @JvmField var isVip: Boolean = false
    @JvmField var membershipTier: String = ""

    /** Nicknames containing any of these (case-insensitive) are refused. */
    @JvmField
    val sensitiveWords = arrayOf(
        "admin", "administrator", "official", "system", "root", "support", "service", "lumaq",
        "官方", "客服", "管理员", "系统", "运营", "测试", "审核", "认证",
    )

    /** The client for the environment chosen in the Magic menu. */
    @JvmStatic
    fun getInstance(): CameraApiClient = clientForEnvironment(null, RuntimeEnvironment.current())

    @JvmStatic
    fun getClient(context: Context?): CameraApiClient = clientForEnvironment(context, RuntimeEnvironment.current())

    @JvmStatic
    @Synchronized
    fun clientForEnvironment(context: Context?, environment: RuntimeEnvironment): CameraApiClient =
        // A local backend host set in the Magic prefs (http://<host>:8080/api) wins over the environment's.
        SharedPrefsCache.getString("ai.lm.magic", "local_api_host", "").let { localHost -> clients.getOrPut(environment to localHost) {
            val configuration = if (!localHost.isNullOrEmpty()) CameraApiConfiguration.local(localHost)
                else if (environment == RuntimeEnvironment.DEV) CameraApiConfiguration.development() else CameraApiConfiguration.production()
            // The bootstrap identity is read when the transport first signs in, not now.
            CameraApiClient(
                CameraClientAuthTransport(configuration) {
                    CameraClientAuthBootstrapContext(
                        CameraApiPlatform.ANDROID.wireValue, deviceId(), APP_VERSION, BUILD_NUMBER, localeTag(),
                    )
                },
            )
        } }

    /** The client identity sent with the requests that take a request context. */
    @JvmStatic
    fun getEndpointParam(context: Context): CameraApiRequestContext =
        CameraApiRequestContext(1, CameraApiPlatform.ANDROID, APP_VERSION, BUILD_NUMBER, localeTag(), ChannelIdProvider.getChannelId(context))

    @JvmStatic
    fun localeTag(): String = Locale.getDefault().toLanguageTag()

    @JvmStatic
    fun appId(): String = "ai.ellalin.lumaq"

    /** A random id made on first use and kept in the app's preferences. */
    @JvmStatic
    @Synchronized
    fun deviceId(): String {
        val stored = SharedPrefsCache.getString("ai.lm.account", "device_id", "")
        if (!stored.isNullOrEmpty()) return stored
        val id = UUID.randomUUID().toString()
        SharedPrefsCache.putStringAndCommit("ai.lm.account", "device_id", id)
        return id
    }

    @JvmStatic
    fun isLoggedIn(): Boolean = userId.isNotEmpty()

    @JvmStatic
    @Synchronized
    fun saveSession(uid: String, mobile: String, nickname: String, region: String?, proAvailable: Boolean, vipLevel: String?) {
        userId = uid
        phoneNumber = mobile
        this.nickname = nickname
        this.region = region.orEmpty()
        isVip = proAvailable
        membershipTier = vipLevel.orEmpty()
    }

    /**
     * A mainland mobile number: 11 digits starting with 1, after dropping spaces, dashes and a
     * +86/86 prefix. Null when the value is not one.
     */
    @JvmStatic
    fun normalizeMobile(value: String?): String? {
        if (value == null) return null
        var digits = value.trim().replace(" ", "").replace("-", "")
        if (digits.startsWith("+86")) {
            digits = digits.substring(3)
        } else if (digits.length == 13 && digits.startsWith("86")) {
            digits = digits.substring(2)
        }
        return if (digits.length == 11 && digits[0] == '1' && digits.all { it in '0'..'9' }) digits else null
    }

    @JvmStatic
    fun isValidPhone(value: String?): Boolean = normalizeMobile(value) != null

    /** Web pages may only navigate to http(s) addresses with a host. */
    @JvmStatic
    fun isAllowedUrl(uri: Uri?): Boolean {
        if (uri == null || uri.host.isNullOrEmpty()) return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return scheme == "https" || scheme == "http"
    }
}
