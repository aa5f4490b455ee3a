package io.flutter.plugin.editing

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import ai.ellalin.network.camera.CameraApiEndpoints
import android.util.AtomicFile
import app.analytics.AnalyticsEvent
import app.analytics.EventIdentifier
import app.camera6.PanelPosition
import app.camera6.PanelState
import app.camera6.PanelState2
import app.image.NativeBridgeHandler
import app.locale.LocaleHandler
import app.model.ModelEntry
import app.onboarding.ImmersiveContent
import app.relight.debug.CameraApiClients
import codec.MethodCallHandler
import codec.ResultCallback
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * A small stateful holder: [b_4] is the held value (a store, an owner or a state) and [kind]
 * tells what it is for. The methods act on the holder of their kind.
 */
class a_2(@JvmField var b_4: Any?, @JvmField val kind: Int) : MethodCallHandler {
    /** A holder that starts empty, e.g. a panel state or a sampling gate. */
    constructor(kind: Int, @Suppress("UNUSED_PARAMETER") empty: Boolean) : this(null, kind)

    /** The store of one JSON file, written atomically. */
    constructor(file: File) : this(AtomicFile(file), 0)

    /** A holder that only serves lookups. */
    constructor(kind: Int) : this(null, kind)

    /**
     * The more-settings panel toggle: a hidden panel starts opening (OPEN), an opening or open one
     * starts dismissing (CLOSE). A dismissing panel is left as it is.
     */
    fun D(): PanelPosition = when (b_4 as PanelState) {
        PanelState.HIDDEN -> {
            b_4 = PanelState.OPENING
            PanelPosition.OPEN
        }
        PanelState.OPENING, PanelState.OPEN -> {
            b_4 = PanelState.DISMISSING
            PanelPosition.CLOSE
        }
        else -> PanelPosition.CLOSE
    }

    /** Ends the mode sheet's running transition: presenting becomes expanded, dismissing collapsed. */
    fun u() {
        b_4 = when (b_4 as PanelState2) {
            PanelState2.PRESENTING -> PanelState2.EXPANDED
            PanelState2.DISMISSING -> PanelState2.COLLAPSED
            else -> b_4
        }
    }

    /**
     * Resolves a campaign id to its page through the backend's deep link lookup
     * (/v1/deeplinks/resolve with route "/event/{id}"); the answer's data holds contentUrl and
     * optionally fallbackUrl, ttlSeconds and tracking {event, module, page}.
     */
    fun A(campaignId: String): ModelEntry {
        val data = JSONObject(
            CameraApiClients.getInstance().executeEnvelopeDataJson(CameraApiEndpoints.campaignResolve("/event/$campaignId")),
        )
        val tracking = data.optJSONObject("tracking")?.let {
            EventIdentifier(it.optString("event"), it.optString("module"), it.optString("page"))
        }
        return ModelEntry(
            campaignId,
            data.getString("contentUrl"),
            data.optString("fallbackUrl").takeIf { it.isNotEmpty() },
            data.optInt("ttlSeconds", 0),
            tracking,
        )
    }

    /** The onboarding "direct capture" link: the skip is tracked and onboarding closes. */
    fun onDirectCapture(content: ImmersiveContent, pageIndex: Int) {
        val activity = b_4 as LumaQOnboardingImmersiveActivity
        activity.trackPageView(AnalyticsEvent.ONBOARDING_SKIP_CLICK, content.getPageContext(pageIndex))
        activity.finishWithTransition()
    }

    /**
     * The localization channel: Localization.getStringResource answers the app's string resource
     * of the given key, in the given locale when one is named; null when there is none.
     */
    override fun handleCall(call: NativeBridgeHandler, result: ResultCallback) {
        val context = (b_4 as LocaleHandler).context
        if (call.primary != "Localization.getStringResource") {
            result.onNoReply()
            return
        }
        val arguments = call.secondary as Map<*, *>
        val key = arguments["key"] as String
        val localeTag = arguments["locale"] as String?
        val resources = if (localeTag == null) {
            context.resources
        } else {
            val configuration = android.content.res.Configuration(context.resources.configuration)
            configuration.setLocale(LocaleHandler.parseLocale(localeTag))
            context.createConfigurationContext(configuration).resources
        }
        val id = resources.getIdentifier(key, "string", context.packageName)
        result.onSuccess(if (id != 0) resources.getString(id) else null)
    }
}
