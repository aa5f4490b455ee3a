/*
 * Static analytics front end. initialize records the application context, gets the manager, starts
 * providers once the current personal-info policy is accepted or consent is given, and then starts
 * session tracking. Each track call first emits a trace event, ignoring any failure. If the
 * manager is ready, it then builds an attribute map of module and page names plus filtered caller
 * properties and hands it to dispatch. dispatch merges in common properties and sends the event
 * through the manager. Key and value rules cap each event at 100 attributes, keys at 128 UTF-8
 * bytes and string values at 256 UTF-8 bytes. Until initialize has run, events are dropped.
 */
package app.analytics;

import ai.ellalin.lumaq.diagnostics.DynamicColorMapper;
import ai.ellalin.lumaq.diagnostics.AnalyticsSanitizer;
import ai.ellalin.lumaq.diagnostics.MapSupplier;

import android.content.Context;

import app.album.CameraUtils;
import app.album2.DeferredActionRunnable;
import app.camera.SequenceCounter;
import app.camera.creative.CleanupRunnable;
import app.camera3.RelightWebClient;
import app.consent.ConsentGate;
import app.devicemodel.RelightSyncHelper;
import app.image.NativeBridgeHandler;
import app.model.PersonalInfoPolicyStore;
import app.onboarding.EventAttributeSupplier;
import app.onboarding.TelemetryPayloadSupplier;
import app.platform.InsetsPaddingListener;
import app.prefs.SharedPrefsCache;
import app.util.Logger;

import diagnostics.AbTestEvent;
import diagnostics.Tracer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

// LumaQ analytics event facade.
public abstract class AnalyticsTracker {
    public static final Object lock = new Object();
    /**
     * A key must start with a letter or underscore, and may go on with letters, digits,
     * underscore, plus or hyphen. For example photo-count passes and 1st_open fails.
     */
    public static final Pattern keyPattern = Pattern.compile("[A-Za-z_][A-Za-z0-9_+\\-]*");
    /**
     * Keys in this set are never copied from caller properties by copyFiltered.
     */
    public static final Set reservedKeys;
    /**
     * Excluded from caller properties in trackPageLeave, because that method sets these four keys
     * itself.
     */
    public static final Set pageKeys;
    /**
     * Excluded from caller properties in buildH5Event, which sets these six keys itself, except
     * trigger when the config carries none.
     */
    public static final Set pageLayerKeys;
    public static final NativeBridgeHandler eventFactory = new NativeBridgeHandler(new SequenceCounter(1), new EventAttributeSupplier(15), new InsetsPaddingListener(9), new CleanupRunnable(14));
    /**
     * Volatile so that track calls read it without the lock. It is null until initialize runs,
     * which makes isInitialized false.
     */
    public static volatile AnalyticsManager instance;
    public static Context appContext; // guarded by lock

    public static void initialize(final Context context) {
        final Context applicationContext = context.getApplicationContext();
        // The manager is the object held in the cancellationSignal field of the runner singleton
        // for this application context.
        AnalyticsTracker.instance = (AnalyticsManager) RelightMaterialQnnRunner.getInstance(applicationContext).cancellationSignal;
        // The context is published under the lock that dispatch also takes to read it, and
        // dispatch drops events while it is null.
        synchronized (AnalyticsTracker.lock) {
            AnalyticsTracker.appContext = applicationContext;
        }
        final AnalyticsManager manager = AnalyticsTracker.instance;
        // Breaking out of this block skips provider startup only. Session tracking below still
        // starts.
        startProviders:
        {
            // Providers start only once the current personal info policy was accepted or consent was granted.
            if (!PersonalInfoPolicyStore.getPolicyOrDefault().key().equals(SharedPrefsCache.getString("ai.lm.startup_personal_info_guide", "accepted_policy", ""))) {
                if (!ConsentGate.consentGiven.get()) {
                    break startProviders;
                }
            }
            final RelightWebClient client = manager.eventSink;
            // runSafely runs the action built on the event sink, with kind 5, before the providers
            // are prepared.
            AnalyticsManager.runSafely(new DeferredActionRunnable(client, 5));
            manager.prepareAll();
            // started is tested and set under the manager lock, so only the first call that gets
            // here runs the provider loop. Later calls leave the block at once.
            synchronized (manager.lock) {
                if (manager.started) {
                    break startProviders;
                }
                manager.started = true;
            }
            for (final ProviderSlot slot : (Collection<ProviderSlot>) manager.slots.values()) {
                // Slots whose last result was not a success are skipped and get no further startup
                // step.
                if (!slot.lastResult.isSuccess()) {
                    continue;
                }
                final ResultCode reason = ResultCode.PREPARATION_FAILED;
                final AnalyticsProvider adapter = slot.provider;
                // The provider call with kind 0 runs through createSafely, with PREPARATION_FAILED
                // given as the reason.
                final InitResult outcome = CameraUtils.createSafely(reason, new ProviderCall(adapter, 0));
                if (!outcome.isSuccess()) {
                    // On failure the slot is reported and the result is dispatched safely, with
                    // kind 1. The slot then gets no queued work.
                    manager.reportFailure(slot, outcome);
                    AnalyticsManager.runSafely(new ResultDispatch(manager, slot, outcome, 1));
                    continue;
                }
                // Providers with this one id are initialized directly. Every other provider gets a
                // DispatchTask queued under the manager lock, and its queue is then drained.
                if (slot.provider.provider() == ProviderId.UMENG) {
                    manager.initProvider(slot);
                    continue;
                }
                synchronized (manager.lock) {
                    slot.queue.add(new DispatchTask(manager, slot, 0));
                }
                slot.drain();
            }
            synchronized (manager.lock) {
                // ready turns true only after every slot has been handled, so events tracked
                // during startup are dropped by the isInitialized check.
                manager.ready = true;
            }
        }
        // Runs on every initialize call, whether or not providers started, and a RuntimeException
        // is only logged at level 5.
        try {
            app.analytics.SessionTracker.start(applicationContext);
        }
        catch (final RuntimeException ex) {
            Logger.log(5, "LumaQAnalytics", "initializeAfterConsent: session manager failed.", (Throwable)ex);
        }
    }

    /**
     * True only once initialize has set the manager and the manager reports itself ready.
     */
    public static boolean isInitialized() {
        final AnalyticsManager m = AnalyticsTracker.instance;
        return m != null && m.isReady();
    }

    /**
     * This overload and the next three are aliases that all end in trackWithProperties, with an
     * empty map when no properties are given.
     */
    public static void track(final AnalyticsEvent event) {
        trackWithProperties(event, Collections.EMPTY_MAP);
    }

    public static void track(final AnalyticsEvent event, final Map properties) {
        trackWithProperties(event, properties);
    }

    public static void trackWithParams(final AnalyticsEvent event, final Map properties) {
        trackWithProperties(event, properties);
    }

    public static void trackWithAttributes(final AnalyticsEvent event, final Map properties) {
        trackWithProperties(event, properties);
    }

    public static void trackWithProperties(final AnalyticsEvent event, final Map properties) {
        try {
            final String traceId = event.event;
            // Only event ids that match the sanitizer pattern are traced. Each id's trace event is
            // created once and then cached in traceEvents.
            if (AnalyticsSanitizer.eventIdPattern.matcher(traceId).matches()) {
                Tracer.emit((AbTestEvent) AnalyticsSanitizer.traceEvents.computeIfAbsent(traceId, new DynamicColorMapper(0)),
                        new MapSupplier(event, properties, 1));
            }
        }
        catch (final Throwable ignored) {
            // Tracing failures are ignored.
        }
        // Tracing above runs even before initialization, but the analytics event itself is dropped
        // until the manager is ready.
        if (!isInitialized()) {
            return;
        }
        final String m = event.module;
        final String n = event.event;
        final String p = event.page;
        final LinkedHashMap attributes = new LinkedHashMap();
        attributes.put("module_name", m);
        attributes.put("page_name", p);
        // The exclusion set is empty here, so a caller property named module_name or page_name
        // replaces the value set just above. trackPageLeave excludes those keys instead.
        copyFiltered(attributes, properties, Collections.EMPTY_SET);
        Logger.debug("LumaQAnalytics", "[mqf] analytics: event_id=" + n);
        dispatch(n, m, p, attributes);
    }

    /**
     * moderation is the name the event is dispatched under, and identifier gives the module, page
     * and event ids.
     */
    public static void trackPageLeave(final String moderation, final EventIdentifier identifier, final String trigger, final LinkedHashMap properties) {
        if (!isInitialized()) {
            return;
        }
        try {
            // A page_exit trigger is traced and reported under the id page_leave. Any other
            // trigger uses identifier.eventId. For example, page_exit with eventId album_view
            // gives page_leave.
            final String traceId = "page_exit".equals(trigger) ? "page_leave" : identifier.eventId;
            final AbTestEvent traceEvent = (AbTestEvent) AnalyticsSanitizer.traceEvents.computeIfAbsent(traceId, new DynamicColorMapper(0));
            final Map traceAttributes = new LinkedHashMap();
            traceAttributes.put("event_id", identifier.eventId);
            traceAttributes.put("module_id", identifier.moduleId);
            traceAttributes.put("page_id", identifier.pageId);
            traceAttributes.put("action_kind", "page");
            // The trace records only page_exit or page_enter, while the analytics attributes below
            // keep the raw trigger string.
            traceAttributes.put("trigger", "page_exit".equals(trigger) ? "page_exit" : "page_enter");
            final Object result = properties.get("result");
            String allowedResult = null;
            if (result instanceof String) {
                final String resultName = (String) result;
                // result reaches the trace only as a String listed in ALLOWED_RESULTS. Anything
                // else is left out of the trace.
                if (AnalyticsSanitizer.ALLOWED_RESULTS.contains(resultName)) {
                    allowedResult = resultName;
                }
            }
            if (allowedResult != null) {
                traceAttributes.put("result", allowedResult);
            }
            Tracer.emit(traceEvent, new TelemetryPayloadSupplier(traceAttributes, 5));
        }
        catch (final Throwable ignored) {
            // Tracing failures are ignored.
        }
        final LinkedHashMap attributes = new LinkedHashMap();
        final String m = identifier.moduleId;
        final String p = identifier.pageId;
        attributes.put("module_name", m);
        attributes.put("page_name", p);
        attributes.put("event_id", "page_exit".equals(trigger) ? "page_leave" : identifier.eventId);
        attributes.put("trigger", trigger);
        // pageKeys are excluded, so caller properties cannot replace the four attributes set
        // above.
        copyFiltered(attributes, properties, pageKeys);
        dispatch(moderation, m, p, attributes);
    }

    /**
     * Builds the attribute map for an event that comes from an H5 page and returns it without
     * dispatching it. The caller has to send it.
     */
    public static LinkedHashMap buildH5Event(final RelightSyncHelper config) {
        final EventIdentifier eventIdentifier = (EventIdentifier)config.identifier;
        final LinkedHashMap attributes = new LinkedHashMap();
        attributes.put("event_id", eventIdentifier.eventId);
        attributes.put("module_name", eventIdentifier.moduleId);
        attributes.put("page_name", eventIdentifier.pageId);
        final String normalizedTrigger = (String)config.trigger;
        if (normalizedTrigger != null) {
            // The trigger is added only when present, and is normalized, which truncates it to 256
            // UTF-8 bytes.
            attributes.put("trigger", normalizeValue(normalizedTrigger));
        }
        attributes.put("page_layer", "h5_route");
        attributes.put("event_origin", "h5");
        final Map inputs = (Map)config.properties;
        copyFiltered(attributes, inputs, pageLayerKeys);
        return attributes;
    }

    /**
     * The parameters are, in order, the event name, the module, the page and the attribute map.
     * The last three are used only for logging and merging.
     */
    public static void dispatch(final String eventName, final String moderation, final String normalizedTrigger, final LinkedHashMap triggerProperty) {
        final Context context;
        synchronized (AnalyticsTracker.lock) {
            context = AnalyticsTracker.appContext;
        }
        // A null context means initialize has not stored one yet. The event is then dropped with a
        // warning.
        if (context == null) {
            Logger.warn("LumaQAnalytics", "dispatch: application context unavailable.");
            return;
        }
        try {
            // Common properties are merged over the event attributes before the event is built and
            // sent to every provider through trackAll. A RuntimeException is logged and not
            // rethrown.
            final LinkedHashMap common = mergeProperties(triggerProperty, AnalyticsProperties.buildCommonProperties(context));
            final AnalyticsManager m = AnalyticsTracker.instance;
            m.trackAll(NativeBridgeHandler.createAnalyticsEvent(eventName, common));
            Logger.info("LumaQAnalytics", "dispatch: event_id=" + eventName + ", module=" + moderation + ", page=" + normalizedTrigger);
        }
        catch (final RuntimeException ex) {
            Logger.log(5, "LumaQAnalytics", "dispatch: event failed, event_id=" + eventName, (Throwable)ex);
        }
    }

    /**
     * Copies each entry of input into linkedHashMap after normalizing its value. It skips null
     * values, excluded, null or element_name keys, reserved keys, keys that fail keyPattern, and
     * keys over 128 UTF-8 bytes.
     */
    public static void copyFiltered(final LinkedHashMap linkedHashMap, final Map input, final Set normalizedTrigger) {
        for (final Map.Entry entry : (Set<Map.Entry>) input.entrySet()) {
            // A key that is not a String makes this cast throw ClassCastException. A null key
            // passes the cast and is skipped below.
            final String s = (String)entry.getKey();
            final Object normalized = entry.getValue();
            if (normalized == null) {
                continue;
            }
            if (normalizedTrigger.contains(s)) {
                continue;
            }
            if (s == null) {
                continue;
            }
            if ("element_name".equals(s)) {
                continue;
            }
            if (AnalyticsTracker.reservedKeys.contains(s)) {
                continue;
            }
            if (!AnalyticsTracker.keyPattern.matcher(s).matches()) {
                continue;
            }
            if (s.getBytes(StandardCharsets.UTF_8).length > 128) {
                continue;
            }
            // The cap counts entries already in the target. With module_name and page_name
            // present, at most 98 caller properties are added. Once the map holds 100 entries,
            // even a key already present is not updated.
            if (linkedHashMap.size() >= 100) {
                continue;
            }
            linkedHashMap.put(s, normalizeValue(normalized));
        }
    }

    /**
     * Merges event attributes (flushScope) with common properties (collection). Every common
     * property is kept after normalization, except element_name, and the event attributes fill the
     * remaining slots up to 100. Example: with 30 common properties, only the first 70 event
     * attributes are kept. With 100 or more, none are kept.
     */
    public static LinkedHashMap mergeProperties(final LinkedHashMap flushScope, final Map collection) {
        final LinkedHashMap linkedHashMap = new LinkedHashMap();
        final LinkedHashMap linkedHashMap2 = new LinkedHashMap();
        for (final Map.Entry entry : (Set<Map.Entry>) collection.entrySet()) {
            final String s = (String)entry.getKey();
            if ("element_name".equals(s)) {
                continue;
            }
            linkedHashMap2.put(s, normalizeValue(entry.getValue()));
        }
        final int max = Math.max(0, 100 - linkedHashMap2.size());
        for (final Map.Entry entry2 : (Set<Map.Entry>) flushScope.entrySet()) {
            if (linkedHashMap.size() >= max) {
                break;
            }
            final String s2 = (String)entry2.getKey();
            final Object normalizedCaller = entry2.getValue();
            linkedHashMap.put(s2, normalizedCaller);
        }
        // Common properties are added last, so where a name also appears among the event
        // attributes the common value wins. The entry keeps its earlier position in the map.
        linkedHashMap.putAll(linkedHashMap2);
        return linkedHashMap;
    }

    /**
     * Booleans become 1 or 0, and a Byte becomes an Integer. Integer, Long, Short, Float and
     * Double pass through unchanged. Any other Number, string-like value or enum becomes its
     * string form, cut to 256 UTF-8 bytes. Anything else goes through String.valueOf, so null
     * becomes the text null.
     */
    public static Object normalizeValue(final Object value) {
        if (value instanceof Boolean) {
            return ((boolean)value)? 1 : 0;
        }
        if (value instanceof Byte) {
            return ((Byte)value).intValue();
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Float || value instanceof Double) {
            return value;
        }
        if (value instanceof Number) {
            return truncateUtf8(value.toString());
        }
        if (value instanceof String) {
            return truncateUtf8((String)value);
        }
        if (value instanceof CharSequence || value instanceof Enum) {
            return truncateUtf8(value.toString());
        }
        return truncateUtf8(String.valueOf(value));
    }

    /**
     * Strings of up to 256 UTF-8 bytes are returned unchanged. Longer ones are rebuilt one whole
     * code point at a time, stopping before the byte count would pass 256, so no character or
     * surrogate pair is split. Example: 100 three-byte characters (300 bytes) keep the first 85
     * (255 bytes).
     */
    public static String truncateUtf8(final String candidate) {
        if (candidate.getBytes(StandardCharsets.UTF_8).length <= 256) {
            return candidate;
        }
        final StringBuilder builder = new StringBuilder();
        int written = 0;
        int offset = 0;
        while (offset < candidate.length()) {
            final int codePoint = candidate.codePointAt(offset);
            final String string = new String(Character.toChars(codePoint));
            written += string.getBytes(StandardCharsets.UTF_8).length;
            if (written > 256) {
                break;
            }
            builder.append(string);
            offset += Character.charCount(codePoint);
        }
        return builder.toString();
    }

    /**
     * This method and the next three are aliases for buildProperties.
     */
    public static LinkedHashMap<String, Object> params(Object... pairs) {
        return buildProperties(pairs);
    }

    public static LinkedHashMap<String, Object> properties(Object... pairs) {
        return buildProperties(pairs);
    }

    public static LinkedHashMap<String, Object> paramsOf(Object... pairs) {
        return buildProperties(pairs);
    }

    public static LinkedHashMap<String, Object> attributesOf(Object... pairs) {
        return buildProperties(pairs);
    }

    /**
     * Takes alternating keys and values. An odd count, or a key that is not a non-blank String,
     * throws IllegalArgumentException. Null values are dropped and the rest are normalized.
     * Example: ("a", true, "b", null) gives {a=1}. A repeated key replaces the earlier value but
     * keeps the first position.
     */
    public static LinkedHashMap<String, Object> buildProperties(Object... pairs) {
        final int n = pairs.length % 2;
        if (n != 0) {
            throw new IllegalArgumentException("Analytics properties require key/value pairs.");
        }
        final LinkedHashMap properties = new LinkedHashMap();
        int i = 0;
        while (i < pairs.length) {
            final Object key = pairs[i];
            if (!(key instanceof String)) {
                throw new IllegalArgumentException("Analytics property keys must be non-empty strings.");
            }
            if (((String)key).trim().isEmpty()) {
                throw new IllegalArgumentException("Analytics property keys must be non-empty strings.");
            }
            final Object value = pairs[i + 1];
            if (value != null) {
                properties.put((String)key, normalizeValue(value));
            }
            i += 2;
        }
        return properties;
    }

    static {
        reservedKeys = Collections.unmodifiableSet(new HashSet(Arrays.asList("id", "ts", "du", "ds", "duration", "pn", "token", "device_name", "device_model", "device_brand", "country", "city", "channel", "province", "appkey", "app_version", "access", "launch", "pre_app_version", "terminate", "no_first_pay", "is_newpayer", "first_pay_at", "first_pay_level", "first_pay_source", "first_pay_user_level", "first_pay_version", "type", "client_ts", "session_id", "event_uuid", "user_id", "region", "is_vip", "device_id", "device_type", "platform", "os_version", "screen_width", "screen_height", "network_type", "language", "timezone")));
        pageKeys = Collections.unmodifiableSet(new HashSet(Arrays.asList("module_name", "page_name", "event_id", "trigger")));
        pageLayerKeys = Collections.unmodifiableSet(new HashSet(Arrays.asList("module_name", "page_name", "event_id", "trigger", "page_layer", "event_origin")));
    }
}
