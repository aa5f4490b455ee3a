/*
 * Creates named threads for the app's executors, with one fixed configuration per integer kind
 * chosen at construction. newThread switches on that kind: kinds 0, 3, 4, 5 and every value
 * outside 0–14 give daemon threads, while the remaining kinds set an explicit priority and leave
 * the daemon flag as inherited. Kind 0 is the one DiagnosticsRegistry uses for its worker pool.
 */
package ai.ellalin.lumaq.diagnostics;

import app.camera.Strings;
import app.relight.LocalFaceParseAnalyzer;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory shared by the app's background executors; {@code kind} selects
 * the thread name, priority and daemon flag.
 */
public final class DiagnosticThreadFactory implements ThreadFactory {

    /**
     * Selects the branch in newThread and never changes, so every thread a factory makes gets the
     * same name and settings, except kind 3, whose names carry a running number.
     */
    public final int kind;

    public DiagnosticThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Each branch returns the thread unstarted, as the ThreadFactory contract requires; the
        // executor that owns the factory starts it.
        switch (kind) {
            case 0:
                {
                    final Thread thread = new Thread(runnable, "LumaQ-Diagnostic-Session");
                    // Daemon so it never holds the process alive.
                    thread.setDaemon(true);
                    return thread;
                }
            case 1:
                {
                    final Thread thread = new Thread(runnable, "CameraModePreviewEncoder");
                    // Priority 5 equals Thread.NORM_PRIORITY. The daemon flag is not set here, so
                    // the thread inherits it from whichever thread calls newThread, as Java does
                    // for every new thread.
                    thread.setPriority(5);
                    return thread;
                }
            case 2:
                {
                    final Thread thread = new Thread(runnable, "RawDisplayProxyEncoder");
                    thread.setPriority(5);
                    return thread;
                }
            // The counter is a static field reached through LocalFaceParseAnalyzer, so numbering
            // continues across every factory of this kind, and getAndIncrement gives each new
            // thread a distinct value even when threads are created concurrently.
            case 3:
                {
                    // Numbered thread names from a shared counter.
                    final Thread thread = new Thread(runnable,
                            Strings.concatIntSuffix(LocalFaceParseAnalyzer.threadCounter.getAndIncrement(), "face-parse-cpu-"));
                    thread.setDaemon(true);
                    return thread;
                }
            case 4:
                {
                    final Thread thread = new Thread(runnable, "relight-postprocess");
                    thread.setDaemon(true);
                    return thread;
                }
            case 5:
                {
                    final Thread thread = new Thread(runnable, "LumaQ-Diagnostics");
                    thread.setDaemon(true);
                    return thread;
                }
            case 6:
                {
                    final Thread thread = new Thread(runnable, "LumaQImageSaverFinalizer");
                    // Priority 4 is one below Thread.NORM_PRIORITY, so kinds 6, 8 and 9 are
                    // scheduled below the preview and GPU runtime threads, which use 5.
                    thread.setPriority(4);
                    return thread;
                }
            case 7:
                {
                    final Thread thread = new Thread(runnable, "LumaQFilterPreview");
                    thread.setPriority(5);
                    return thread;
                }
            case 8:
                {
                    final Thread thread = new Thread(runnable, "LumaQOriginalImageEncoder");
                    thread.setPriority(4);
                    return thread;
                }
            case 9:
                {
                    final Thread thread = new Thread(runnable, "LumaQFilterArchive");
                    thread.setPriority(4);
                    return thread;
                }
            case 10:
                {
                    final Thread thread = new Thread(runnable, "CcdrGpuRuntimeGL");
                    thread.setPriority(5);
                    return thread;
                }
            case 11:
                {
                    final Thread thread = new Thread(runnable, "FujiRGpuRuntimeGL");
                    thread.setPriority(5);
                    return thread;
                }
            case 12:
                {
                    final Thread thread = new Thread(runnable, "GpuDngDeveloperGL");
                    thread.setPriority(5);
                    return thread;
                }
            case 13:
                {
                    final Thread thread = new Thread(runnable, "NormalFilterGpuRuntimeGL");
                    thread.setPriority(5);
                    return thread;
                }
            case 14:
                {
                    final Thread thread = new Thread(runnable, "StreetRGpuRuntimeGL");
                    thread.setPriority(5);
                    return thread;
                }
            // Any unlisted kind, including negative values, lands here and gets a daemon thread
            // with this fixed name instead of an error.
            default:
                {
                    final Thread thread = new Thread(runnable, "camera-mode-icon-download");
                    thread.setDaemon(true);
                    return thread;
                }
        }
    }
}
