/*
 * Decides whether a newer APK is available on a release server and returns its download link, or
 * null. findAvailableUpdate first requires the active network to be Wi-Fi with the preferred SSID
 * or an unreadable one. It then reads the release host from the Location of a discovery redirect
 * and opens a TunnelServer on a free loopback port. Through that tunnel it fetches the directory
 * listing and picks the highest version directory with compareVersions. If that version is newer
 * than the current one, it fetches that directory and lets pickApkUrl choose an arm64-v8a release
 * APK. use closes the tunnel whether the function returns or throws, and discovery and HTTP
 * failures reach the caller as exceptions.
 */
package app.update

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import app.util.Logger
import java.io.IOException
import java.net.BindException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "InternalApkUpdateChecker"
private const val RELEASE_SERVER_DISCOVERY_URL = "https://forwarder.example/forward.php?host=dist-server&path=/"
private const val HTTP_CONNECT_TIMEOUT_MS = 3000
private const val HTTP_READ_TIMEOUT_MS = 5000
private const val PREFER_WIFI_SSID = "ellalin"
private const val LOOPBACK_HOST = "127.0.0.1"
private const val CURRENT_VERSION = "1.5.9"
/**
 * openTunnel tries ports upward from the start value; the end value is the largest TCP port, so
 * once it is busy too the search ends with a BindException.
 */
private const val LOCAL_PORT_START = 9100
private const val LOCAL_PORT_END = 65535

val checkInProgress = AtomicBoolean(false)
val tunnelActive = AtomicBoolean(false)

/**
 * Matches eight digits, then _ver_, then a version token, with an optional trailing slash; group 1
 * is the digits, group 2 the version and group 0 the whole name.
 */
val versionDirPattern = Regex("""(\d{8})_ver_([0-9A-Za-z][0-9A-Za-z._-]*)/?""")
val numberPattern = Regex("""\d+""")
/**
 * Captures an href value up to a quote, a > or whitespace, whether or not the value is quoted.
 */
val hrefPattern = Regex("""href\s*=\s*["']?([^"'>\s]+)""", RegexOption.IGNORE_CASE)
val redirectCodes = setOf(300, 301, 302, 303, 305, 307, 308)

/**
 * Compares the digit runs of both strings as integers from left to right, treating a missing run
 * as 0, and uses a case-insensitive string comparison only when all runs tie. For example, 1.10
 * against 1.9 gives [1,10] against [1,9] and returns a positive value. 1.2 against 1.2.0 ties on
 * numbers, and the string fallback ranks 1.2 lower. A digit run too long for Int makes toInt throw
 * NumberFormatException.
 */
fun compareVersions(left: String, right: String): Int {
    val leftNumbers = numberPattern.findAll(left).map { it.value.toInt() }.toList()
    val rightNumbers = numberPattern.findAll(right).map { it.value.toInt() }.toList()
    val max = maxOf(leftNumbers.size, rightNumbers.size)
    for (i in 0 until max) {
        val l = leftNumbers.getOrElse(i) { 0 }
        val r = rightNumbers.getOrElse(i) { 0 }
        if (l != r) return l.compareTo(r)
    }
    return left.compareTo(right, ignoreCase = true)
}

/**
 * Reads the charset parameter of Content-Type, so text/html; charset=ISO-8859-1 yields ISO-8859-1.
 * A missing header, a missing or empty parameter, or a name Charset.forName rejects, such as a
 * quoted one, gives null.
 */
private fun HttpURLConnection.parseCharset(): Charset? {
    val ct = contentType ?: return null
    val cs = ct.split(";").map { it.trim() }
        .firstOrNull { it.startsWith("charset=", ignoreCase = true) }
        ?: return null
    val raw = cs.substringAfter("=").trim().ifEmpty { return null }
    return runCatching { Charset.forName(raw) }.getOrNull()
}

/**
 * Returns a host only for a status in redirectCodes. A relative Location is resolved against the
 * discovery URL and so yields that URL's own host; a malformed Location or an empty host gives
 * null.
 */
private fun resolveRedirectHost(responseCode: Int, location: String?): String? {
    if (responseCode !in redirectCodes) return null
    if (location.isNullOrBlank()) return null
    return runCatching {
        URL(URL(RELEASE_SERVER_DISCOVERY_URL), location).host.trim().takeIf { it.isNotEmpty() }
    }.getOrNull()
}

/**
 * Redirects are not followed, so a 3xx throws IllegalStateException like any other non-2xx code.
 * The body is decoded with the response charset or UTF-8, and the connection is disconnected even
 * when reading fails.
 */
private fun fetchText(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
    connection.readTimeout = HTTP_READ_TIMEOUT_MS
    connection.requestMethod = "GET"
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Accept", "text/html,*/*")
    return try {
        val code = connection.responseCode
        if (code !in 200..299) error("HTTP $code for $url")
        val charset = connection.parseCharset() ?: Charsets.UTF_8
        connection.inputStream.use { input -> String(input.readBytes(), charset) }
    } finally {
        connection.disconnect()
    }
}

// The discovery endpoint answers with a redirect; the host of its Location is the release server.
private fun discoverReleaseServerHost(): String {
    val connection = URL(RELEASE_SERVER_DISCOVERY_URL).openConnection() as HttpURLConnection
    connection.connectTimeout = HTTP_CONNECT_TIMEOUT_MS
    connection.readTimeout = HTTP_READ_TIMEOUT_MS
    connection.requestMethod = "GET"
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Accept", "*/*")
    try {
        // A non-redirect status, a missing Location or an unusable one all end in
        // IllegalStateException, so no tunnel is opened without a host.
        val code = connection.responseCode
        val host = resolveRedirectHost(code, connection.getHeaderField("Location"))
            ?: error("Release server discovery did not return a valid redirect, HTTP $code.")
        Logger.info(TAG, "discoverReleaseServerHost: responseCode=$code, releaseServerHost=$host")
        return host
    } finally {
        connection.disconnect()
    }
}

// Binds the first free loopback port from LOCAL_PORT_START upwards and starts a tunnel on it.
private fun openTunnel(releaseServerHost: String): TunnelServer {
    require(releaseServerHost.isNotBlank()) { "releaseServerHost must not be blank." }
    val loopbackAddress = InetAddress.getByName(LOOPBACK_HOST)
    var port = LOCAL_PORT_START
    while (true) {
        val serverSocket = ServerSocket()
        try {
            // SO_REUSEADDR only takes effect when it is set before bind, which is why it comes
            // first.
            serverSocket.reuseAddress = true
            serverSocket.bind(InetSocketAddress(loopbackAddress, port))
        } catch (ignored: BindException) {
            try {
                serverSocket.close()
            } catch (closeError: IOException) {
            }
            // A busy port moves the search up by one. Any other IOException or RuntimeException
            // closes the socket and is rethrown at once, without trying further ports.
            if (port == LOCAL_PORT_END) {
                throw BindException("No available loopback port in $LOCAL_PORT_START..$LOCAL_PORT_END.")
            }
            port += 1
            continue
        } catch (error: IOException) {
            try {
                serverSocket.close()
            } catch (closeError: IOException) {
            }
            throw error
        } catch (error: RuntimeException) {
            try {
                serverSocket.close()
            } catch (closeError: IOException) {
            }
            throw error
        }
        // The bound socket now belongs to TunnelServer, which starts accepting on it right away
        // and closes it in close().
        return TunnelServer(releaseServerHost, serverSocket)
    }
}

/**
 * Returns null for an ineligible network, an empty listing, a version that is not newer than the
 * current one, or a directory without a suitable APK. Failures in discovery, the tunnel or HTTP
 * are thrown instead.
 */
fun findAvailableUpdate(context: Context): InternalApkUpdate? {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val network = cm?.activeNetwork
    // Without a ConnectivityManager or an active network, capabilities stays null and the function
    // returns null below without logging.
    val capabilities = if (cm != null && network != null) cm.getNetworkCapabilities(network) else null
    val isEllalinWifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && run {
        // On API 31 and later the SSID comes from the network's WifiInfo; on earlier versions, or
        // when that is missing, it falls back to WifiManager.connectionInfo.
        val transportSsid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (capabilities.transportInfo as? WifiInfo)?.ssid
        } else {
            null
        }
        val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)
        val wifiSsid = transportSsid ?: wifiManager?.connectionInfo?.ssid
        // Android reports the SSID in quotes, or as <unknown ssid> when it cannot be read. The
        // quotes are stripped, and the unknown marker becomes an empty string, which counts as
        // eligible.
        val normalizedSsid = wifiSsid
            ?.trim()
            ?.let { if (it.equals("<unknown ssid>", ignoreCase = true)) "" else it.removeSurrounding("\"") }
            .orEmpty()
        // An unknown SSID does not rule the network out; reachability of the release server decides.
        (normalizedSsid.isEmpty() || normalizedSsid.equals(PREFER_WIFI_SSID, ignoreCase = true)).also { eligible ->
            when {
                normalizedSsid.isEmpty() -> Logger.info(TAG, "canUseInternalReleaseServer: Wi-Fi SSID unavailable, fallback to release server reachability.")
                !eligible -> Logger.info(TAG, "canUseInternalReleaseServer: skip, Wi-Fi SSID=$normalizedSsid is not $PREFER_WIFI_SSID.")
            }
        }
    }
    if (!isEllalinWifi) {
        // A non-Wi-Fi transport is logged here; a Wi-Fi network with another SSID was already
        // logged above.
        if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            Logger.info(TAG, "canUseInternalReleaseServer: skip, active network is not Wi-Fi.")
        }
        return null
    }

    val releaseServerHost = discoverReleaseServerHost()
    require(releaseServerHost.isNotBlank()) { "releaseServerHost must not be blank." }
    // A plain-HTTP base on the release host, used only to build the link returned to the caller.
    val releaseServerBase = URL("http", releaseServerHost, "/").toString()
    openTunnel(releaseServerHost).use { tunnel ->
        val localPort = tunnel.serverSocket.localPort
        require(localPort in 1..65535) { "localPort must be between 1 and 65535." }
        val proxyBase = "http://${LOOPBACK_HOST}:$localPort/"
        Logger.info(TAG, "findAvailableUpdate: tunnel ready, releaseServerHost=$releaseServerHost, localPort=${tunnel.serverSocket.localPort}")
        val html = fetchText(proxyBase)
        // The pattern matches anywhere in the page, so a directory that appears both in an href
        // and in its link text yields two equal matches, and distinctBy merges them. The maximum
        // is taken by version, and the directory name breaks ties, so of two stamps with the same
        // version the later name in string order wins.
        val latest = versionDirPattern.findAll(html)
            .map { match ->
                VersionDirectory(
                    dateStamp = match.groupValues[1],
                    directoryName = match.groupValues[0].removeSuffix("/"),
                    versionName = match.groupValues[2]
                )
            }
            .distinctBy { it.directoryName }
            .toList()
            .maxWithOrNull(Comparator<VersionDirectory> { a, b -> compareVersions(a.versionName, b.versionName) }.thenBy { it.directoryName })
        if (latest == null) {
            Logger.info(TAG, "findAvailableUpdate: no version directory found.")
            return null
        }
        // An equal version compares as 0 and an older one as negative, so only a strictly newer
        // version goes on to the APK lookup.
        if (compareVersions(latest.versionName, "1.5.9") <= 0) {
            Logger.info(TAG, "findAvailableUpdate: current version is up to date, current=$CURRENT_VERSION, latest=${latest.versionName}")
            return null
        }
        // The listing is fetched through the tunnel, but the returned link points at the release server itself.
        val dirUrl = URL(URL(proxyBase), "${latest.directoryName}/").toString()
        val displayDirUrl = URL(URL(releaseServerBase), "${latest.directoryName}/").toString()
        // The directory page is read through the tunnel, but the chosen href is resolved against
        // the release-server URL.
        val picked = pickApkUrl(displayDirUrl, fetchText(dirUrl))
        return if (picked == null) {
            Logger.warn(TAG, "findAvailableUpdate: no arm64-v8a release APK, directory=${latest.directoryName}")
            null
        } else {
            InternalApkUpdate(latest.versionName, latest.directoryName, picked)
        }
    }
}

/**
 * Ranks an APK name by keywords, counting underscores as hyphens for the ABI check. For example,
 * x-arm64_v8a-release-unsigned.apk scores 10+10+5-5 = 20, because unsigned also contains signed.
 * The same name ending in -signed.apk scores 25, and a file name with the fixed prefix gains 5
 * more.
 */
private fun scoreApkName(href: String): Int {
    var score = 0
    if (href.contains("release", ignoreCase = true)) score += 10
    if (href.replace("_", "-").contains("arm64-v8a", ignoreCase = true)) score += 10
    if (href.contains("signed", ignoreCase = true)) score += 5
    if (href.substringAfterLast("/").startsWith("LumaQ_ellalin_", ignoreCase = true)) score += 5
    if (href.contains("unsigned", ignoreCase = true)) score -= 5
    return score
}

/**
 * Keeps the hrefs that end in .apk and name both arm64-v8a and release, then resolves the
 * best-scoring one against directoryUrl, or returns null if none qualify. Every candidate already
 * earns the 20 points for release and ABI, so the signed, unsigned and prefix terms decide the
 * winner, and maxByOrNull keeps the first of equal scores. An href with a query or fragment after
 * .apk does not pass the filter.
 */
fun pickApkUrl(directoryUrl: String, html: String): String? {
    val apks = hrefPattern.findAll(html)
        .map { it.groupValues[1] }
        .toList()
        .filter { it.endsWith(".apk", ignoreCase = true) }
    val armApks = apks.filter { it.replace("_", "-").contains("arm64-v8a", ignoreCase = true) }
    val picked = armApks.filter { it.contains("release", ignoreCase = true) }
        .maxByOrNull(::scoreApkName)
        ?: return null
    return URL(URL(directoryUrl), picked).toString()
}
