/*
 * Keeps analytics records in a directory of numbered newline-delimited files, each held to 100
 * records and 262144 bytes, with the whole directory held to maxBytes. open rebuilds the in-memory
 * index from disk, dropping unreadable, wrong-version and expired lines, and stores the version
 * that put then requires. put prunes expired records, evicts old files for space, then appends to
 * the newest file or starts a new one. entriesByFile mirrors the files in the order open visits
 * them, and put, prune and evict all skip files in the pinned batch.
 */
package analytics.sls;

import app.multiframe.MertensBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class DiskCache {
    public final File directory;
    public final EventSerializer codec;
    public final long maxBytes;
    public final long maxAgeMillis;
    /**
     * Maps each cache file to its StoredRecord list; key order matters, since put appends only to
     * the last key and evict deletes from the first.
     */
    public final LinkedHashMap entriesByFile = new LinkedHashMap();
    /**
     * Highest file number seen; open raises it from file names without resetting it, and put
     * pre-increments it to name each new file.
     */
    public long sequence;
    public long version;
    /**
     * Batch whose files put, prune and evict leave alone; open and clear reset it to null.
     */
    public UploadBatch pinned;

    public DiskCache(File file, EventSerializer eventSerializer) {
        this.directory = file;
        this.codec = eventSerializer;
        // 0x1400000 is 20971520 bytes (20 MiB), the directory-wide cap checked by evict and
        // writeAtomic.
        this.maxBytes = 0x1400000L;
        // 0x240c8400 is 604800000 ms, seven days; a record at least this much older than the
        // reference time is expired.
        this.maxAgeMillis = 0x240c8400L;
    }

    /**
     * Payloads are joined with no separator, so each must end in its own newline for open to split
     * the lines again.
     */
    public static byte[] encodeRecords(ArrayList records) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int size = records.size();
        for (int i = 0; i < size; i++) {
            stream.write(((StoredRecord) records.get(i)).payload);
        }
        return stream.toByteArray();
    }

    /**
     * A missing file counts as deleted; only a failed delete of an existing file throws.
     */
    public static void deleteFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException();
        }
    }

    /**
     * Lowercase hex, two characters per byte, so 64 in all; e.g. byte -1 masks to 255 and prints
     * ff. Locale.ROOT keeps digits independent of the device locale, and any failure becomes
     * IllegalStateException.
     */
    public static String sha256Hex(byte[] data) {
        try {
            StringBuilder builder = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            for (int i = 0; i < digest.length; i++) {
                builder.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("digest_unavailable");
        }
    }

    public final int count() {
        return this.entriesByFile.values().stream().mapToInt(new com.google.protobuf.a_2(2)).sum();
    }

    /**
     * Counts every entry in the directory, including .tmp and non-cache files, so limits track
     * real disk use; a null listing becomes IOException.
     */
    public final long totalBytes() throws IOException {
        File[] listFiles = this.directory.listFiles();
        if (listFiles == null) {
            throw new IOException();
        }
        long length = 0;
        for (int j = 0; j < listFiles.length; j++) {
            length += listFiles[j].length();
        }
        return length;
    }

    /**
     * Scans every file: names not matching r- plus 20 digits and .ndjson, such as leftover .tmp
     * files, are deleted, as are files over 262144 bytes. The rest are parsed line by line. Any
     * exception yields failure code 4 and leaves the index holding whatever was added before it.
     */
    public final UploadResult open(long version, long nowMillis) {
        final File directory0 = this.directory;
        MertensBackend mertensBackend = new MertensBackend();
        this.version = version;
        LinkedHashMap entries = this.entriesByFile;
        entries.clear();
        this.pinned = null;
        try {
            if (!directory0.exists() && !directory0.mkdirs()) {
                throw new IOException();
            }
            File[] listFiles2 = directory0.listFiles();
            if (listFiles2 == null) {
                throw new IOException();
            }
            Arrays.sort(listFiles2, Comparator.comparing(new com.google.android.material.color.utilities.n_2(16)));
            for (File file : listFiles2) {
                if (!file.getName().matches("r-[0-9]{20}\\.ndjson")) {
                    deleteFile(file);
                } else {
                    // the file name carries the sequence number of the file
                    this.sequence = Math.max(this.sequence, Long.parseLong(file.getName().substring(2, 22)));
                    if (file.length() > 262144L) {
                        deleteFile(file);
                    } else {
                        byte[] allBytes = Files.readAllBytes(file.toPath());
                        final ArrayList records = new ArrayList();
                        int lineStart = 0;
                        // Only bytes ending in a newline form a line; trailing bytes after the
                        // last newline, such as a half-written append, are never parsed and vanish
                        // when the file is rewritten below.
                        for (int i = 0; i < allBytes.length; i++) {
                            if (allBytes[i] == 0xA) {
                                UploadResult uploadResult = EventSerializer.deserialize(Arrays.copyOfRange(allBytes, lineStart, i));
                                Object eventRecord = uploadResult.value;
                                lineStart = i + 1;
                                if (uploadResult.isSuccess() && ((CacheEntry) eventRecord).version == version) {
                                    long timestamp = ((CacheEntry) eventRecord).timestampMillis;
                                    // A timestamp later than nowMillis never counts as expired.
                                    boolean expired = nowMillis >= timestamp && nowMillis - timestamp >= this.maxAgeMillis;
                                    if (!expired) {
                                        records.add((StoredRecord) EventSerializer.serialize((CacheEntry) eventRecord).value);
                                    }
                                }
                            }
                        }
                        if (records.isEmpty()) {
                            deleteFile(file);
                        } else {
                            byte[] encoded = DiskCache.encodeRecords(records);
                            // Files past 100 records or over 262144 in summed per-record size are
                            // deleted whole rather than split; a file is rewritten only when its
                            // re-serialized bytes differ from disk.
                            if (records.size() <= 100
                                    && records.stream().mapToInt(new com.google.protobuf.a_2(4)).sum() <= 262144) {
                                if (!Arrays.equals(allBytes, encoded)) {
                                    writeAtomic(file, encoded);
                                }
                                entries.put(file, records);
                                records.size();
                            } else {
                                records.size();
                                deleteFile(file);
                            }
                        }
                    }
                }
            }
            // Evicts old files if the surviving data still exceeds the space threshold.
            evict(0L);
            return UploadResult.success(mertensBackend);
        } catch (Exception e) {
            return UploadResult.failure(4);
        }
    }

    /**
     * Failure 10 means a version mismatch; 4 covers any I/O error, including no room even after
     * eviction.
     */
    public final UploadResult put(StoredRecord uploadPacket) {
        LinkedHashMap entries = this.entriesByFile;
        try {
            CacheEntry eventRecord = uploadPacket.header;
            byte[] body = uploadPacket.payload;
            if (eventRecord.version != this.version) {
                return UploadResult.failure(10);
            }
            // Records at least seven days older than the incoming one are dropped first, and a
            // prune failure code is passed through.
            UploadResult pruned = prune(eventRecord.timestampMillis);
            if (!pruned.isSuccess()) {
                return UploadResult.failure(pruned.code);
            }
            // evict throws when the body still would not fit, which ends in failure 4.
            evict(body.length);
            // the newest file is the last key
            Iterator it = entries.keySet().iterator();
            File file = null;
            while (it.hasNext()) {
                file = (File) it.next();
            }
            if (file != null) {
                UploadBatch batch = this.pinned;
                boolean isPinned = batch != null && batch.records.contains(file);
                // Appends only when the newest file is unpinned, below 100 records, and both its
                // raw length plus the body and its summed size plus this record's encodedSize and
                // a further 192 stay within 262144; otherwise a new file is started.
                if (!isPinned && ((List) entries.get(file)).size() < 100
                        && file.length() + body.length <= 262144L
                        && ((List) entries.get(file)).stream().mapToInt(new com.google.protobuf.a_2(4)).sum()
                                + uploadPacket.encodedSize + 192 <= 262144) {
                    long originalSize = file.length();
                    try (FileOutputStream fos = new FileOutputStream(file, true)) {
                        fos.write(body);
                        fos.getFD().sync();
                    } catch (IOException failException) {
                        // truncate back to the previous length so no partial line remains
                        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                            raf.setLength(originalSize);
                            raf.getFD().sync();
                        }
                        throw failException;
                    }
                    // A fresh list is needed because a file created below stores an immutable
                    // singletonList.
                    ArrayList updated = new ArrayList((Collection) entries.get(file));
                    updated.add(uploadPacket);
                    entries.put(file, updated);
                    return UploadResult.success(null);
                }
            }
            // Zero-padded to 20 digits, so sequence 41 becomes 42 and the file is r- followed by
            // eighteen zeros and 42, a name open accepts.
            File newFile = new File(this.directory,
                    String.format(Locale.ROOT, "r-%020d.ndjson", Long.valueOf(++this.sequence)));
            writeAtomic(newFile, body);
            entries.put(newFile, Collections.singletonList(uploadPacket));
            return UploadResult.success(null);
        } catch (IOException failException2) {
            return UploadResult.failure(4);
        }
    }

    /**
     * Deletes every file in the directory, cache or not, then empties the index and drops the pin;
     * a missing directory counts as already clear.
     */
    public final UploadResult clear() {
        try {
            File file = this.directory;
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files == null) {
                    throw new IOException();
                }
                int i = 0;
                while (i < files.length) {
                    File f = files[i];
                    deleteFile(f);
                    i = i + 1;
                }
            }
            this.entriesByFile.clear();
            this.pinned = null;
            return UploadResult.success(null);
        } catch (IOException e) {
            return UploadResult.failure(4);
        }
    }

    /**
     * Drops records expired relative to timestampMillis from each unpinned file, deleting emptied
     * files and rewriting shortened ones, then runs evict; success carries expired plus evicted
     * record counts. A copy of the keys is iterated because entries are removed in the loop.
     */
    public final UploadResult prune(long timestampMillis) {
        LinkedHashMap entries = this.entriesByFile;
        try {
            ArrayList arrayList = new ArrayList(entries.keySet());
            int i = arrayList.size();
            int total = 0;
            for (int j = 0; j < i; j++) {
                File file = (File) arrayList.get(j);
                UploadBatch batch = this.pinned;
                boolean pinned = batch != null && batch.records.contains(file);
                if (!pinned) {
                    List existingFile = (List) entries.get(file);
                    ArrayList kept = new ArrayList();
                    Iterator existingIterator = existingFile.iterator();
                    while (existingIterator.hasNext()) {
                        StoredRecord record = (StoredRecord) existingIterator.next();
                        long recordTimestamp = record.header.timestampMillis;
                        boolean expired = timestampMillis >= recordTimestamp
                                && timestampMillis - recordTimestamp >= this.maxAgeMillis;
                        if (expired) {
                            total = total + 1;
                        } else {
                            kept.add(record);
                        }
                    }
                    if (kept.isEmpty()) {
                        deleteFile(file);
                        entries.remove(file);
                    } else if (kept.size() != existingFile.size()) {
                        writeAtomic(file, DiskCache.encodeRecords(kept));
                        entries.put(file, kept);
                    }
                }
            }
            return UploadResult.success(Integer.valueOf(total + evict(0L)));
        } catch (IOException failException2) {
            return UploadResult.failure(4);
        }
    }

    /**
     * Deletes unpinned files oldest first until size plus incomingBytes is at most maxBytes minus
     * 262144, i.e. 20709376 by default: 20800000 on disk plus 1000 incoming exceeds it, so the
     * oldest file goes. Pinned files may keep it above that; it throws only past maxBytes itself.
     * Returns how many records the deleted files held.
     */
    public final int evict(long incomingBytes) throws IOException {
        LinkedHashMap entries = this.entriesByFile;
        ArrayList arrayList = new ArrayList(entries.keySet());
        int i = arrayList.size();
        int total = 0;
        for (int j = 0; j < i; j++) {
            File file = (File) arrayList.get(j);
            // stop once one more full file still fits under the limit
            if (totalBytes() + incomingBytes <= this.maxBytes - 0x40000L) {
                break;
            }
            UploadBatch batch = this.pinned;
            boolean pinned = batch != null && batch.records.contains(file);
            if (!pinned) {
                deleteFile(file);
                List removedFile = (List) entries.remove(file);
                total = total + removedFile.size();
            }
        }
        if (totalBytes() + incomingBytes > this.maxBytes) {
            throw new IOException();
        }
        return total;
    }

    /**
     * Writes name.tmp, syncs, then renames it over the target; a .tmp left by a failure is removed
     * by the next open. The space check counts the current directory, including the file being
     * replaced.
     */
    public final void writeAtomic(File file, byte[] bArr) throws IOException {
        if (totalBytes() + bArr.length > this.maxBytes) {
            throw new IOException();
        }
        File file2 = new File(this.directory, file.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(file2)) {
            fos.write(bArr);
            fos.getFD().sync();
        }
        if (!file2.renameTo(file)) {
            throw new IOException();
        }
    }
}
