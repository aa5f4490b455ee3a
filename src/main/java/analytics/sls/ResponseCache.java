package analytics.sls;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

// Collects an upload's response bodies by key, and counts the request's entries by the hash of
// their JSON form.
public final class ResponseCache
{
    public final int               entryCount;
    public int                     invalidItemCount;
    public final HashMap           hashCounts = new HashMap();
    public final HashMap           responses  = new HashMap();      // key → decompressed body
    public final HashSet           keys       = new HashSet();
    public boolean                 unauthorized;        // HTTP 401 seen
    public boolean                 failed;              // non-2xx status or an invalid response entry

    // Counts the request's entries (each a Map) by the hash of the GSON serialization of
    // TreeMap(entry), so key order does not change the hash.
    public ResponseCache(final ArrayList params)
    {
        entryCount = params.size();
        // Entries that serialize identically get the same hash, so they merge into a single key.
        for (int i = 0, n = params.size(); i < n; i++) {
            hashCounts.merge(DiskCache.sha256Hex(
                    EventSerializer.GSON.toJson(new TreeMap((Map) params.get(i)))
                            .getBytes(StandardCharsets.UTF_8)), 1, new SumMerger());
        }
    }

    // Decodes an LZ4 block into exactly `size` bytes.
    public static byte[] decompress(final int size, final byte[] input) {
        // This range check bounds the allocation. Zero, negative and oversized sizes are rejected
        // before any byte is read.
        if (size <= 0 || size > 262336) {
            throw new IllegalArgumentException();
        }
        final byte[] output = new byte[size];
        int in = 0, out = 0;
        while (in < input.length) {
            // The high nibble of the token is the literal count. The low nibble is the match
            // length minus 4.
            final int token = input[in++] & 0xFF;
            int lit = token >>> 4;
            // A nibble of 15 means extension bytes follow, and each 255 byte continues the run.
            // For example, 15 + 255 + 3 gives 273 literals.
            if (lit == 15) {
                int b;
                do {
                    b = input[in++] & 0xFF;
                    lit += b;
                } while (b == 255);
            }
            // If the literals overrun either buffer, the copy throws IndexOutOfBoundsException
            // instead of IllegalArgumentException.
            System.arraycopy(input, in, output, out, lit);
            in += lit;
            out += lit;
            // The block may end only directly after a sequence's literals.
            if (in == input.length) {
                break; // last sequence literals only
            }
            // The offset is 16-bit little-endian. It must point back into bytes already written.
            final int dist = (input[in++] & 0xFF) | ((input[in++] & 0xFF) << 8);
            if (dist <= 0 || dist > out) {
                throw new IllegalArgumentException();
            }
            // For example, a low nibble of 2 gives a 6-byte match.
            int matchLen = 4 + (token & 15);
            if ((token & 15) == 15) {
                int b;
                do {
                    b = input[in++] & 0xFF;
                    matchLen += b;
                } while (b == 255);
            }
            // The copy goes byte by byte so that overlapping matches repeat. With dist 1, the last
            // byte is repeated matchLen times.
            for (int i = 0; i < matchLen; i++, out++) {
                output[out] = output[out - dist];
            }
        }
        // The decoded length must equal size exactly. A short result is an error.
        if (out != size) {
            throw new IllegalArgumentException();
        }
        return output;
    }

    // Reads a protobuf-encoded list of string key/value pairs; duplicate keys are rejected.
    public static LinkedHashMap<String, String> parseMap(final byte[] message) {
        final LinkedHashMap<String, String> result = new LinkedHashMap<>();
        final ByteReader input = new ByteReader(message);
        while (input.position < ((byte[]) input.data).length) {
            final int tag = input.readVarint();
            // Tag 8 is field 1 with varint wire type. Only field 2 with length-delimited type (tag
            // 18) is accepted besides it.
            if (tag == (1 << 3)) { // field 1 (varint) is skipped
                input.readVarint();
                continue;
            }
            if (tag != ((2 << 3) | 2)) {
                throw new IllegalArgumentException();
            }
            final byte[] entry = input.readBytes();
            final ByteReader parser = new ByteReader(entry);
            // Each entry must hold exactly a key (field 1) and then a value (field 2). No trailing
            // bytes are allowed.
            if (parser.readVarint() != ((1 << 3) | 2)) {
                throw new IllegalArgumentException();
            }
            final String key = new String(parser.readBytes(), StandardCharsets.UTF_8);
            if (parser.readVarint() != ((2 << 3) | 2)) {
                throw new IllegalArgumentException();
            }
            final String value = new String(parser.readBytes(), StandardCharsets.UTF_8);
            // A non-null return from put means the key was already present. In that case nothing
            // is returned, not even the pairs read so far.
            if (result.put(key, value) != null || parser.position < entry.length) {
                throw new IllegalArgumentException();
            }
        }
        return result;
    }

    // Stores one response entry under its key. A non-2xx status or an invalid entry marks the
    // whole response as failed.
    public synchronized void storeResponse(final int code, final byte[] body,
                                           final String key, final int size)
    {
        // A non-2xx status returns before the body is parsed. Status 401 also sets unauthorized.
        if (code < 200 || code >= 300) {
            failed = true;
            if (code == 401) {
                unauthorized = true;
            }
            return;
        }
        try {
            // Keys must be between 1 and 256 characters long.
            if (key == null || key.isEmpty() || key.length() > 256) {
                throw new IllegalArgumentException();
            }
            if (responses.size() >= 200) {
                // At most 200 responses.
                throw new IllegalArgumentException();
            }
            if (responses.containsKey(key)) {
                // Duplicate key.
                throw new IllegalArgumentException();
            }
            // A body that fails to decompress throws here. It is caught below and stored nowhere.
            responses.put(key, new ByteChunk(decompress(size, body), body.length));
        } catch (final RuntimeException ignored) {
            failed = true;
        }
    }
}
