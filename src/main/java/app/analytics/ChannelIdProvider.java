package app.analytics;

import android.content.Context;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads the distribution channel id once from the bundled asset lumaq_channel.txt and caches it.
 * It uses double-checked locking on a volatile field. readChannelId rejects any asset that is too
 * large, is not valid UTF-8, has a BOM, has more than one line, fails the id pattern, or says
 * unknown. Any IOException or RuntimeException while opening or reading leads to a fixed fallback
 * id. The fallback is cached like a real id, so the asset is read at most once per process.
 */
public abstract class ChannelIdProvider {
    public static final Object lock = new Object();
    /**
     * One letter followed by up to 63 letters, digits, underscores or hyphens, so 1 to 64
     * characters. For example store_1 passes, while _store and 9store fail.
     */
    public static final Pattern channelIdPattern = Pattern.compile("^[A-Za-z][A-Za-z0-9_-]{0,63}$");
    /**
     * Volatile so that the unlocked fast path in getChannelId sees a value fully published by the
     * thread that read the asset.
     */
    public static volatile String cachedChannelId;

    public static String getChannelId(final Context targetContext) {
        final Context applicationContext = targetContext.getApplicationContext();
        // If the application context is null, the context passed in is used to reach the assets.
        final Context context = (applicationContext != null)? applicationContext : targetContext;
        final String cached = ChannelIdProvider.cachedChannelId;
        if (cached != null) {
            return cached;
        }
        synchronized (ChannelIdProvider.lock) {
            // Checked again under the lock, because another thread may have filled the cache
            // between the fast-path read and taking the lock.
            if (ChannelIdProvider.cachedChannelId == null) {
                String channelId;
                // try-with-resources closes the asset stream on success and on failure.
                try (final InputStream stream = context.getAssets().open("lumaq_channel.txt")) {
                    channelId = readChannelId(stream);
                }
                catch (final IOException | RuntimeException ex) {
                    // A missing asset, an over-long asset or any validation failure ends here, and
                    // the fallback id is logged and cached.
                    channelId = "examplevendor";
                    Logger.log(5, "LumaQChannelProvider", "getChannelId: channel asset invalid, fallbackChannelId=" + channelId, (Throwable)ex);
                }
                cachedChannelId = channelId;
                Logger.info("LumaQChannelProvider", "getChannelId: channelId=" + channelId);
            }
            return cachedChannelId;
        }
    }

    public static String readChannelId(final InputStream inputStream) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final byte[] chunk = new byte[64];
        int totalBytes = 0;
        int bytesRead;
        while ((bytesRead = inputStream.read(chunk)) >= 0) {
            totalBytes += bytesRead;
            // The running total is checked before the chunk is kept, so an asset of 256 bytes is
            // accepted and one of 257 bytes throws.
            if (totalBytes > 256) {
                throw new IOException("channel asset exceeds maximum size");
            }
            buffer.write(chunk, 0, bytesRead);
        }
        final byte[] bytes = buffer.toByteArray();
        String decoded;
        try {
            // REPORT makes bad bytes throw rather than be replaced silently, so a corrupt asset is
            // rejected instead of producing a garbled id.
            final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
            decoded = decoder.decode(ByteBuffer.wrap(bytes)).toString();
        }
        catch (final CharacterCodingException ex) {
            throw new IOException("channel asset is not valid UTF-8", (Throwable)ex);
        }
        if (decoded.startsWith("\ufeff")) {
            throw new IOException("channel asset must not contain UTF-8 BOM");
        }
        // One trailing line feed is allowed and removed. So abc followed by a line feed passes,
        // abc followed by two line feeds fails, and abc followed by CR LF fails on the leftover
        // carriage return.
        if (decoded.endsWith("\n")) {
            decoded = decoded.substring(0, decoded.length() - 1);
        }
        if (decoded.contains("\n") || decoded.contains("\r")) {
            throw new IOException("channel asset must contain exactly one line");
        }
        // An empty asset decodes to an empty string and fails here, because the pattern needs at
        // least one letter.
        if (!ChannelIdProvider.channelIdPattern.matcher((CharSequence)decoded).matches()) {
            throw new IOException("channel id has invalid format");
        }
        // The check ignores case, so Unknown and UNKNOWN are rejected too.
        if ("unknown".equals(decoded.toLowerCase(Locale.ROOT))) {
            throw new IOException("channel id must not be unknown");
        }
        return decoded;
    }
}
