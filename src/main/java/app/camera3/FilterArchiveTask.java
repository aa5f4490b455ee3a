/*
 * Writes a filter archive for a capture and reports its timing. It builds archive metadata from
 * the mode options and the given map and writes the header and footer bytes to path through a
 * PolaroidRecordStore. The archive is published under the mode's id only if the write reports
 * success. On every exit the path is removed from ImageSaver's in-flight map and the stage timings
 * are logged.
 */
package app.camera3;

import android.content.Context;
import android.os.SystemClock;

import app.camera6.CameraModeRuntimeState;
import app.camera.Strings;
import app.filter.PolaroidRecordStore;
import app.platform.ComposeNodeHelper;
import app.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FilterArchiveTask implements Runnable {
  public final CameraModeRuntimeState options;
  public final Context context;
  public final String path;
  public final byte[] headerBytes;
  public final byte[] footerBytes;
  public final Map metadata;
  public final boolean parallelPreview;

  public FilterArchiveTask(
      Context context,
      String path,
      Map metadata,
      CameraModeRuntimeState options,
      boolean parallelPreview,
      byte[] headerBytes,
      byte[] footerBytes) {
    this.options = options;
    this.context = context;
    this.path = path;
    this.headerBytes = headerBytes;
    this.footerBytes = footerBytes;
    this.metadata = metadata;
    this.parallelPreview = parallelPreview;
  }

  @Override
  public final void run() {
    // Removing the path in the finally block clears this entry even when the write throws.
    ConcurrentHashMap pending = ImageSaver.inFlightArchives;
    long startNanos = SystemClock.elapsedRealtimeNanos();
    String modeId = options.getDefinition().getId();
    long filterOutputMs = 0L;
    boolean completed = false;
    try {
      long outputStartNanos = SystemClock.elapsedRealtimeNanos();
      PolaroidRecordStore store = new PolaroidRecordStore(context);
      completed = store.writeArchive(path, headerBytes, footerBytes, ImageSaver.buildArchiveMetadata(options, metadata));
      // Integer division truncates; for example, 2500000 ns gives 2 ms.
      filterOutputMs = (SystemClock.elapsedRealtimeNanos() - outputStartNanos) / 1000000L;
      if (completed) {
        ImageSaver.publishArchive(store, path, "cameraFilterArchive", modeId);
      }
    } catch (Exception e) {
      Logger.error("ImageSaver", "startFilterArchive: failed for mode=" + modeId, e);
    } finally {
      // Always release the pending entry and report stage timings.
      pending.remove(path);
      long totalMs = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000L;
      // The encode stage is always logged as 0, and filterOutputSaveMs repeats filterOutputMs.
      StringBuilder builder = Strings.buildWithLong(filterOutputMs, "filterArchiveStages: mode=", modeId, ", filterOutputMs=");
      ComposeNodeHelper.appendLong(builder, ", totalMs=", totalMs, ", filterOutputEncodeMs=0, filterOutputSaveMs=");
      Logger.info("ImageSaver",
          builder.append(filterOutputMs).append(", parallelPreview=").append(parallelPreview)
              .append(", completedFilterOutput=").append(completed).toString());
    }
  }
}
