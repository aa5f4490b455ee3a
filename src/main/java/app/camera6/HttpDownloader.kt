/*
 * Downloads an https resource into memory, following redirects by hand and checking each hop with
 * validateSecureUrl. Each pass of the loop opens a new connection, and non-2xx answers, I/O errors
 * and interruption all end as StableErrorException with "network_failed". Bodies over 2097152
 * bytes, whether declared or actually read, end with "payload_too_large".
 */
package app.camera6

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HttpDownloader {
    fun fetchBytes(url: URL): ByteArray {
        validateSecureUrl(url)
        var currentUrl = url
        var redirects = 0
        while (true) {
            val connection = (currentUrl.openConnection() as? HttpURLConnection)
                ?: throw IOException("Unsupported URL connection")
            try {
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                // Redirects are followed by hand so that every hop is checked for https.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                val responseCode = connection.responseCode
                if (responseCode in REDIRECT_CODES) {
                    // The old count is compared before incrementing, so redirects 0 through 4 pass
                    // and a sixth redirect fails: at most five are followed.
                    if (redirects++ >= MAX_REDIRECTS) {
                        throw StableErrorException("network_failed")
                    }
                    val location = connection.getHeaderField("Location")
                        ?: throw StableErrorException("network_failed")
                    // A relative Location such as "/b" is resolved against the current URL.
                    val redirectUrl = URL(currentUrl, location)
                    validateSecureUrl(redirectUrl)
                    currentUrl = redirectUrl
                    continue
                }
                if (responseCode !in 200..299) {
                    throw StableErrorException("network_failed")
                }
                val contentLength = connection.contentLengthLong
                if (contentLength > 2097152L) {
                    throw StableErrorException("payload_too_large")
                }
                // An unknown length (-1) starts at 8192 bytes. A declared 5000 starts at 5000.
                val initialCapacity = if (contentLength <= 0L) {
                    8192
                } else {
                    minOf(contentLength, 2097152L).toInt()
                }
                return connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream(initialCapacity)
                    val buffer = ByteArray(8192)
                    var totalBytes = 0
                    // An interrupted thread leaves the loop and falls through to the
                    // "network_failed" throw below.
                    while (!Thread.currentThread().isInterrupted) {
                        val read = input.read(buffer)
                        if (read < 0) return@use output.toByteArray()
                        totalBytes += read
                        // The counted total is checked because Content-Length may be missing or
                        // smaller than the real body.
                        if (totalBytes > 2097152) {
                            throw StableErrorException("payload_too_large")
                        }
                        output.write(buffer, 0, read)
                    }
                    throw StableErrorException("network_failed")
                }
            } catch (exception: StableErrorException) {
                // Rethrown as is, ahead of the IOException branch, so its error code is kept.
                throw exception
            } catch (exception: IOException) {
                throw StableErrorException("network_failed")
            } finally {
                // This also runs on the redirect continue, so each hop's connection is closed
                // before the next opens.
                connection.disconnect()
            }
        }
    }

    private companion object {
        val REDIRECT_CODES = setOf(
            HttpURLConnection.HTTP_MOVED_PERM,
            HttpURLConnection.HTTP_MOVED_TEMP,
            HttpURLConnection.HTTP_SEE_OTHER,
            307,
            308
        )
        const val MAX_REDIRECTS = 5
        /**
         * The scheme check ignores case, so "HTTPS" passes.
         */
        fun validateSecureUrl(url: URL) {
            if (!url.protocol.equals("https", ignoreCase = true) || url.host.isNullOrBlank()) {
                throw StableErrorException("network_failed")
            }
        }
    }
}
