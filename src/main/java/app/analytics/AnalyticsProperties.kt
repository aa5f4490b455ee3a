/*
 * Assembles the common properties attached to analytics events from the clock, the persisted
 * session, account state, device and display info, connectivity, locale and active experiments.
 * buildCommonProperties fills a LinkedHashMap key by key. It then adds one ab_-prefixed entry per
 * resolvable active experiment through collectActiveExperiments. Finally it checks that the key
 * set and a few value types match the expected schema, throwing IllegalStateException if not. It
 * must only be called once analytics consent is granted and a session is active, since otherwise
 * it throws before returning anything.
 */
package app.analytics

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import app.abtest.ExperimentDefinition
import app.abtest.ExperimentStatus
import app.consent.ConsentGate
import app.experiment.ExperimentConfigs
import app.prefs.SharedPrefsCache
import app.relight.debug.CameraApiClients
import abtest.AbTestAssignments
import ai.ellalin.lumaq.diagnostics.EventAttributesSupplier
import diagnostics.Tracer
import locale.LocaleUtils
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object AnalyticsProperties {
    /**
     * The closing schema check requires the built map to hold exactly these keys plus the
     * experiment keys, so a new common property has to be added both here and in
     * buildCommonProperties.
     */
    val commonKeys: Set<String> = Collections.unmodifiableSet(LinkedHashSet(listOf("client_ts", "session_id", "event_uuid", "user_id", "region", "is_vip", "device_id", "device_type", "device_model", "platform", "os_version", "app_version", "screen_width", "screen_height", "network_type", "channel", "language", "timezone")))

    @JvmStatic
    fun buildCommonProperties(context: Context): LinkedHashMap<String, Any?> {
        val properties = LinkedHashMap<String, Any?>()
        properties["client_ts"] = System.currentTimeMillis()
        // Holding the SessionState class lock makes the consent check and the lazy creation of the
        // id one atomic step, so concurrent callers end up sharing a single session id.
        properties["session_id"] = synchronized(SessionState::class.java) {
            // A session id is only handed out once analytics consent has been granted.
            if (!ConsentGate.consentGiven.get() || !SessionState.active) {
                throw IllegalStateException("analytics_session_before_consent")
            }
            if (SessionState.sessionId == null) {
                val storedId = SharedPrefsCache.getString("analytics.session", "session_id", "")
                // Reuse the persisted id when it is well-formed, otherwise start a new one.
                val sessionId = if (storedId.matches(Regex("^s_[0-9a-f-]{36}$"))) {
                    storedId
                } else {
                    "s_" + UUID.randomUUID().toString().lowercase(Locale.ROOT)
                }
                SessionState.sessionId = sessionId
                // The id is written back only when it changed, so reusing a valid stored id costs
                // no preference write.
                if (sessionId != storedId) {
                    SharedPrefsCache.putString("analytics.session", "session_id", sessionId)
                }
            }
            SessionState.sessionId
        }
        // Unlike the session id, a new event id is generated on every call.
        properties["event_uuid"] = UUID.randomUUID().toString().lowercase(java.util.Locale.ROOT)
        val userId = CameraApiClients.userId
        val regionId = synchronized(CameraApiClients::class.java) { CameraApiClients.region }
        val defaultRegion = java.util.Locale.getDefault().country
        val hasUser = userId.isNotEmpty()
        properties["user_id"] = if (hasUser) userId else "unknown"
        // Region follows the account only when a user id is present; anonymous events use the
        // device locale's country, so a US locale gives "US". Either source being empty gives
        // "unknown".
        properties["region"] = if (hasUser) regionId.ifEmpty { "unknown" } else defaultRegion.ifEmpty { "unknown" }
        // Without the VIP flag, a membership tier counts as VIP unless it is blank or is "0",
        // "free", "none" or "unknown" after trimming and lowercasing, so " Free " gives false and
        // "gold" gives true.
        properties["is_vip"] = synchronized(CameraApiClients::class.java) {
            if (CameraApiClients.isVip) {
                true
            } else {
                val tier = CameraApiClients.membershipTier.trim().lowercase(Locale.ROOT)
                tier.isNotEmpty() && tier != "0" && tier != "free" && tier != "none" && tier != "unknown"
            }
        }
        properties["device_id"] = CameraApiClients.deviceId()
        // smallestScreenWidthDp does not change on rotation, so the tablet label does not flip
        // between portrait and landscape.
        properties["device_type"] = if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
        properties["device_model"] = Build.MODEL?.trim().orEmpty().ifEmpty { "unknown" }
        properties["platform"] = "android"
        properties["os_version"] = Build.VERSION.RELEASE?.trim().orEmpty().ifEmpty { "unknown" }
        properties["app_version"] = "1.5.9"
        val metrics = context.resources.displayMetrics
        properties["screen_width"] = metrics.widthPixels
        properties["screen_height"] = metrics.heightPixels
        // Wi-Fi is tested before cellular, so a network reporting both is labelled wifi. No
        // manager, no active network or no capabilities all give "none", while a RuntimeException
        // such as a missing permission gives "unknown".
        val networkType = try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val network = connectivityManager?.activeNetwork
            val capabilities = network?.let { connectivityManager?.getNetworkCapabilities(it) }
            when {
                capabilities == null -> "none"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: RuntimeException) {
            "unknown"
        }
        properties["network_type"] = networkType
        properties["channel"] = ChannelIdProvider.getChannelId(context)
        properties["language"] = LocaleUtils.languageTag()
        properties["timezone"] = TimeZone.getDefault().id

        // If the variant for one experiment cannot be resolved, the failure is reported through
        // Tracer and that experiment is left out, rather than failing the whole build.
        val experimentProperties = collectActiveExperiments(
            experiments = (ExperimentConfigs.allExperiments as List<ExperimentDefinition>).filter { it.status == ExperimentStatus.ACTIVE },
            variantIdProvider = ExperimentAssignment::getEffectiveValue,
            failureReporter = { Tracer.event(AbTestAssignments.assignmentEvent, EventAttributesSupplier(it, 3)).emit("assignment_resolution_failed") },
        )
        properties.putAll(experimentProperties)

        // Experiment keys all start with "ab_", so they never collide with a common key; an extra
        // or missing key makes check throw IllegalStateException.
        val expectedKeys = LinkedHashSet(commonKeys).apply { addAll(experimentProperties.keys) }
        check(properties.keys == expectedKeys) { "invalid_analytics_common_property_schema" }
        check(properties["is_vip"] is Boolean) { "invalid_analytics_common_property_schema" }
        check(properties["screen_width"] is Int && properties["screen_height"] is Int) { "invalid_analytics_common_property_schema" }
        return properties
    }

    /**
     * Maps each ACTIVE experiment to "ab_<id>" holding its variant, so id "x" with variant 2
     * yields "ab_x" -> 2, and a repeated id keeps the last value. A RuntimeException from the
     * provider skips that experiment and passes its id to failureReporter. A RuntimeException from
     * the reporter is swallowed, so the loop goes on.
     */
    internal inline fun collectActiveExperiments(
        experiments: Iterable<ExperimentDefinition>,
        variantIdProvider: (ExperimentDefinition) -> Any?,
        failureReporter: (String) -> Unit,
    ): Map<String, Any?> {
        val output = mutableMapOf<String, Any?>()
        experiments
            .filter { it.status == ExperimentStatus.ACTIVE }
            .forEach { experiment ->
            try {
                output["ab_${experiment.id}"] = variantIdProvider(experiment)
            } catch (e: RuntimeException) {
                try {
                    failureReporter(experiment.id)
                } catch (ignored: RuntimeException) {
                }
            }
        }
        return output
    }
}
