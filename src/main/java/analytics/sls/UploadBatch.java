/*
 * Immutable description of one upload: epoch, owner, hash, record count, byte size, backing file
 * and records. UploadConnection sends the scalar fields in its request bundle, and
 * UploadCallbackStub checks epoch, owner, hash and count against the reply.
 */
package analytics.sls;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UploadBatch {

   public final long epoch;
   public final String owner;
   public final String hash;
   public final int count;
   public final int bytes;
   public final File file;
   public final List records;

   public UploadBatch(long epoch, String owner, String hash, int count, int bytes, File file, ArrayList records) {
      this.epoch = epoch;
      this.owner = owner;
      this.hash = hash;
      this.count = count;
      this.bytes = bytes;
      this.file = file;
      // The caller's list is copied before it is wrapped, so later changes to that list do not
      // show here.
      this.records = Collections.unmodifiableList(new ArrayList(records));
   }
}
