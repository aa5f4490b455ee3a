/*
 * Loads and validates the JSON route table bundled as the app_route_mappings.json asset. parse
 * requires schemaVersion 1, a deepLinks array and a non-empty routes array. It turns each deep
 * link into a RouteEntry and each route into a HandlerRoute, rejecting malformed fields as
 * invalid_route_configuration and duplicate patterns as ambiguous_route_configuration. The
 * handlers map starts empty and is filled by the caller after parsing. findRoute then maps a
 * RouteTarget to exactly one configured route whose handler is registered, or returns null.
 */
package activity;

import ai.ellalin.lumaq.LumaQApp;
import ai.ellalin.lumaq.diagnostics.BinaryMessenger;
import app.image.NativeBridgeHandler;
import app.platform.ComposeNodeHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 应用路由配置。
 */
public final class RouteConfig {
    /**
     * A handler id is a lowercase letter followed by 1 to 63 lowercase letters, digits or
     * underscores, so its length is 2 to 64; campaign passes, a single letter does not.
     */
    public static final Pattern handlerIdPattern = Pattern.compile("^[a-z][a-z0-9_]{1,63}$");
    public static final Pattern identifierPattern = Pattern.compile("^[A-Za-z][A-Za-z0-9]{0,63}$");
    /**
     * Maps handler ids to handler objects; parse leaves it empty and RouteRuntime registers the
     * campaign dispatcher here afterwards.
     */
    public final LinkedHashMap handlers = new LinkedHashMap();
    public final List<RouteEntry> deepLinks;
    public final List routes;

    /**
     * The lists are stored as given; RouteRuntime passes the same empty list for both on its
     * fallback path.
     */
    public RouteConfig(List list, List list2) {
        this.deepLinks = list;
        this.routes = list2;
    }

    public static RouteConfig parse(String str) {
        JsonObject jsonObject;
        try {
            // Any Gson parse error, and a top-level value that is not an object, becomes
            // invalid_route_configuration.
            jsonObject = JsonParser.parseString(str).getAsJsonObject();
        } catch (RuntimeException e) {
            throw invalidConfiguration();
        }
        JsonElement schemaVersion = jsonObject.get("schemaVersion");
        // schemaVersion must be a JSON number; the string "1" is rejected.
        if (schemaVersion == null || !schemaVersion.isJsonPrimitive() || !schemaVersion.getAsJsonPrimitive().isNumber()) {
            throw invalidConfiguration();
        }
        String asString = schemaVersion.getAsString();
        // The number's text must be plain decimal digits with no leading zero. parseInt then
        // catches values too large for an int, and only the value 1 is accepted.
        if (!asString.matches("0|[1-9][0-9]*")) {
            throw invalidConfiguration();
        }
        int version;
        try {
            version = Integer.parseInt(asString);
        } catch (NumberFormatException e) {
            throw invalidConfiguration();
        }
        if (version != 1) {
            throw invalidConfiguration();
        }
        JsonElement jsonElement = jsonObject.get("deepLinks");
        if (jsonElement == null || !jsonElement.isJsonArray()) {
            throw invalidConfiguration();
        }
        JsonArray asJsonArray = jsonElement.getAsJsonArray();
        JsonElement jsonElement2 = jsonObject.get("routes");
        if (jsonElement2 == null || !jsonElement2.isJsonArray()) {
            throw invalidConfiguration();
        }
        JsonArray asJsonArray2 = jsonElement2.getAsJsonArray();
        // routes must be non-empty, while deepLinks may be an empty array.
        if (asJsonArray2.size() == 0) {
            throw invalidConfiguration();
        }
        ArrayList arrayList = new ArrayList();
        HashSet hashSet = new HashSet();
        Iterator<JsonElement> it = asJsonArray.iterator();
        while (it.hasNext()) {
            JsonElement next = it.next();
            if (!next.isJsonObject()) {
                throw invalidConfiguration();
            }
            JsonObject asJsonObject = next.getAsJsonObject();
            // All four fields must be non-blank strings, and both patterns are parsed before any
            // field is checked.
            String scheme = requireString(asJsonObject, "scheme");
            String host = requireString(asJsonObject, "host");
            BinaryMessenger pathPattern = BinaryMessenger.parse(requireString(asJsonObject, "pathPattern"));
            NativeBridgeHandler routeTemplate = NativeBridgeHandler.parseRelativeUri(requireString(asJsonObject, "routeTemplate"));
            BinaryMessenger templatePattern = (BinaryMessenger) routeTemplate.secondary;
            // The scheme must be exactly https, and the host must already be lowercase.
            if (!"https".equals(scheme) || !host.equals(host.toLowerCase(Locale.ROOT))) {
                throw invalidConfiguration();
            }
            String rawUserInfo;
            try {
                // The host must survive a round trip through URI unchanged, with no port; for
                // example user@h parses to host h, which differs from the input and is rejected.
                // The invalidConfiguration thrown inside the try is caught below and replaced by
                // an equal one.
                URI uri = new URI("https://" + host);
                if (!host.equals(uri.getHost()) || uri.getPort() != -1) {
                    throw invalidConfiguration();
                }
                rawUserInfo = uri.getRawUserInfo();
            } catch (Exception e2) {
                throw invalidConfiguration();
            }
            // Both the path pattern and the template must use exactly the single parameter id, and
            // the template may use no name missing from the path.
            if (rawUserInfo != null || !BinaryMessenger.parameterNames(pathPattern).containsAll(BinaryMessenger.parameterNames(templatePattern)) || !Collections.singleton("id").equals(BinaryMessenger.parameterNames(pathPattern)) || !Collections.singleton("id").equals(BinaryMessenger.parameterNames(templatePattern))) {
                throw invalidConfiguration();
            }
            // Entries that collide on scheme, host and the canonical form of the path pattern are
            // reported as ambiguous, distinct from invalid.
            if (!hashSet.add(scheme + "|" + host + "|" + BinaryMessenger.canonicalForm(pathPattern))) {
                throw new IllegalStateException("ambiguous_route_configuration");
            }
            arrayList.add(new RouteEntry(scheme, host, pathPattern, routeTemplate));
        }
        ArrayList arrayList2 = new ArrayList();
        HashSet hashSet2 = new HashSet();
        Iterator<JsonElement> it2 = asJsonArray2.iterator();
        while (it2.hasNext()) {
            JsonElement next2 = it2.next();
            if (!next2.isJsonObject()) {
                throw invalidConfiguration();
            }
            JsonObject asJsonObject2 = next2.getAsJsonObject();
            // The relative URI's primary part is used as the host and its secondary part as the
            // path pattern.
            NativeBridgeHandler uriPattern = NativeBridgeHandler.parseRelativeUri(requireString(asJsonObject2, "uriPattern"));
            BinaryMessenger routePattern = (BinaryMessenger) uriPattern.secondary;
            String routeHost = (String) uriPattern.primary;
            String handlerId = requireString(asJsonObject2, "handlerId");
            if (!handlerIdPattern.matcher(handlerId).matches()) {
                throw invalidConfiguration();
            }
            if ("campaign".equals(handlerId) && (!"op".equals(routeHost) || !Collections.singleton("id").equals(BinaryMessenger.parameterNames(routePattern)))) {
                throw invalidConfiguration();
            }
            // Two routes with the same host and canonical path pattern are ambiguous even if their
            // handler ids differ.
            if (!hashSet2.add(ComposeNodeHelper.builderOf(routeHost, "|").append(BinaryMessenger.canonicalForm(routePattern)).toString())) {
                throw new IllegalStateException("ambiguous_route_configuration");
            }
            arrayList2.add(new HandlerRoute(uriPattern, handlerId));
        }
        return new RouteConfig(arrayList, arrayList2);
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw
     * invalidConfiguration() and every validation failure carries the same message.
     */
    public static IllegalArgumentException invalidConfiguration() {
        return new IllegalArgumentException("invalid_route_configuration");
    }

    /**
     * Reads the asset fully in 4096-byte chunks, decodes it as UTF-8 and parses it. Any
     * IOException or RuntimeException, including the ambiguous_route_configuration
     * IllegalStateException from parse, is rethrown as invalid_route_configuration.
     */
    public static RouteConfig load(LumaQApp app) {
        try {
            InputStream open = app.getAssets().open("app_route_mappings.json");
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[4096];
                while (true) {
                    int read = open.read(bArr);
                    if (read >= 0) {
                        byteArrayOutputStream.write(bArr, 0, read);
                    } else {
                        RouteConfig parse = parse(new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8));
                        open.close();
                        return parse;
                    }
                }
            } catch (Throwable th) {
                // Closes the stream on failure while keeping the original exception, attaching any
                // close failure as suppressed.
                if (open != null) {
                    try {
                        open.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
        } catch (IOException | RuntimeException e) {
            throw invalidConfiguration();
        }
    }

    /**
     * Rejects a missing key, null, numbers, booleans and nested values, then any empty string or
     * one with leading or trailing whitespace.
     */
    public static String requireString(JsonObject jsonObject, String str) {
        JsonElement jsonElement = jsonObject.get(str);
        if (jsonElement == null || !jsonElement.isJsonPrimitive() || !jsonElement.getAsJsonPrimitive().isString()) {
            throw invalidConfiguration();
        }
        String asString = jsonElement.getAsString();
        if (asString.isEmpty() || !asString.equals(asString.trim())) {
            throw invalidConfiguration();
        }
        return asString;
    }

    public final NativeBridgeHandler findRoute(RouteTarget route) {
        String id = route.id;
        ArrayList arrayList = new ArrayList();
        Iterator it = this.routes.iterator();
        while (it.hasNext()) {
            HandlerRoute next = (HandlerRoute) it.next();
            NativeBridgeHandler nativeBridgeHandler = next.template;
            String str = (String) nativeBridgeHandler.primary;
            if ("op".equals(str)) {
                Map map = Collections.singletonMap("id", id);
                if (("lumaq://" + str + BinaryMessenger.expand((BinaryMessenger) nativeBridgeHandler.secondary, map)).equals(route.toUri())) {
                    arrayList.add(next);
                }
            }
        }
        // Zero matches, more than one match, or an unregistered handler all give null. The result
        // carries the handler id as its primary value and a new target whose kind is that handler
        // id as its secondary value.
        if (arrayList.size() != 1 || !this.handlers.containsKey(((HandlerRoute) arrayList.get(0)).handlerId)) {
            return null;
        }
        String handlerId = ((HandlerRoute) arrayList.get(0)).handlerId;
        return new NativeBridgeHandler(handlerId, new RouteTarget(handlerId, id), 3);
    }
}
