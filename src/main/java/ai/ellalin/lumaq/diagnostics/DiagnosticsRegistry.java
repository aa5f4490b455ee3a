/*
 * Central static hub for process diagnostics: it defines the closed value sets and event schemas
 * that reported attributes are described by, owns a single-thread worker for background
 * diagnostics work, and installs crash, lifecycle and memory-pressure reporting. install runs
 * once: it queues a DiagnosticTask on the worker, wraps the default uncaught-exception handler,
 * registers a LifecycleDiagnosticsObserver, then emits an environment snapshot and a process
 * summary. The observer and onTrimMemory later reuse the runtimeEvent schemas,
 * buildRuntimeAttributes and reportQueueDepth. The installed flag is the shared state that gates
 * onTrimMemory. Static fields initialize in textual order, so the value sets must stay above the
 * event constants that read them.
 */
package ai.ellalin.lumaq.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.analytics.RelightMaterialQnnRunner;
import app.onboarding.LazyValueSupplier;
import app.onboarding.TelemetryPayloadSupplier;

import diagnostics.AbTestEvent;
import diagnostics.CaptureStats;
import diagnostics.TraceAttributes;
import diagnostics.Tracer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Holds only static members; everything is reached through the class itself.
 */
public abstract class DiagnosticsRegistry {

    /* ---------------- Closed attribute vocabularies ------------------- */
    public static final Set NETWORK_TYPES = setOf("wifi", "cellular", "ethernet", "vpn", "other", "none", "unknown");
    /**
     * These sets go to TraceAttributes.oneOf in runtimeEvent, and every network_type and
     * thermal_state value that buildRuntimeAttributes can produce, including the "unknown"
     * fallbacks, appears in the matching set.
     */
    public static final Set THERMAL_STATES = setOf("none", "light", "moderate", "severe", "critical", "emergency", "shutdown", "unknown");
    public static final Set MEMORY_PRESSURE_LEVELS = setOf("normal", "moderate", "critical");

    /* ---------------- Event constructors ------------------------------ */
    public static final AbTestEvent ENVIRONMENT_SNAPSHOT_EVENT = runtimeEvent("environment_snapshot");
    /**
     * These schemas call runtimeEvent during class initialization, which reads the three value
     * sets above; moved above those sets, they would see the sets still null.
     */
    public static final AbTestEvent APP_FOREGROUND_EVENT = runtimeEvent("app_foreground");
    public static final AbTestEvent APP_BACKGROUND_EVENT = runtimeEvent("app_background");
    public static final AbTestEvent MEMORY_PRESSURE_EVENT = runtimeEvent("memory_pressure");

    /* ---------------- Singleton scaffolding --------------------------- */
    public static final AtomicBoolean installed = new AtomicBoolean(false);
    /**
     * Single-thread bounded worker for diagnostics tasks; tasks beyond the queue
     * bound are discarded.
     */
    public static final ThreadPoolExecutor worker;

    /**
     * Install the diagnostics subsystem once per process: schedules the startup
     * task on the worker, chains the default uncaught-exception handler, registers
     * a {@link LifecycleDiagnosticsObserver} on the process lifecycle, and emits the
     * environment snapshot and the process summary. Later calls do nothing; all
     * failures are swallowed.
     *
     * @param applicationContext any context; its application context is used.
     * @param exitHook           run by the observer on each background transition.
     */
    public static void install(
            Context applicationContext,
            RelightTaskRunner exitHook) {
        try {
            // compareAndSet lets only the first caller through. The flag stays true even if a
            // later step throws, so a failed install is never retried, and onTrimMemory still acts
            // as if diagnostics were installed.
            if (installed.compareAndSet(/* expected */ false, /* set */ true)) {
                // The long-lived task, handler and observer receive the application context rather
                // than whatever context the caller passed.
                final Context ctx = applicationContext.getApplicationContext();
                Tracer.install(ctx);
                /* Process state file under the cache directory. */
                final File dir = new File(ctx.getCacheDir(), "lumaq_diagnostics");
                // This one store, together with the pid and launch time, is handed to both the
                // startup task and the lifecycle observer, so their state records share a single
                // file and process identity.
                final BinaryMessenger store =
                        new BinaryMessenger(new File(dir, "diagnostic_process_state"), 0);
                final int pid = android.os.Process.myPid();
                // Wall-clock milliseconds at install, passed along with the pid as this process's
                // launch time.
                final long launchHarness = System.currentTimeMillis();

                // Queued before the observer is registered, and the worker has one thread and a
                // FIFO queue, so this task runs ahead of any LifecycleEventRunnable the observer
                // queues later.
                runOnWorker(new DiagnosticTask(ctx, store, pid, launchHarness));

                /* Wrap the previous default uncaught-exception handler. */
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                // The previous handler, which may be null, is captured before it is overwritten
                // and is passed to CrashReportingHandler rather than dropped.
                Thread.setDefaultUncaughtExceptionHandler(
                        new CrashReportingHandler(previous));

                /* Lifecycle tracking (observer + registration). */
                ProcessLifecycleOwner.get().getLifecycle().addObserver(
                        new LifecycleDiagnosticsObserver(ctx, store, pid, launchHarness, exitHook));

                /* Runtime context snapshot at install. */
                Tracer.emit(ENVIRONMENT_SNAPSHOT_EVENT, new BootstrapContextSupplier(ctx, 0));
                // Sends the process summary right after the environment snapshot, so install
                // reports the counters it starts with.
                reportQueueDepth();
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Run a task on the diagnostics worker. A failing or rejected task is dropped
     * silently so diagnostics never crash the app.
     */
    public static void runOnWorker(Runnable runnable) {
        try {
            // Each task is wrapped in TaggedRunnable. Because the pool uses DiscardPolicy, a full
            // queue drops the task quietly inside execute rather than by throwing into this catch.
            worker.execute(new TaggedRunnable(runnable, 0));

        } catch (Throwable e) {
        }
    }

    /** Bounded non-negative range used for the process summary counters. */
    public static TraceAttributes timingAttribute() {
        // All nine process summary counters share these bounds, 0 and 1,000,000,000, with a new
        // attribute object built on each call.
        return TraceAttributes.longRange(0L, 1_000_000_000L);
    }

    /**
     * Emit the process summary with the current pending queue depth; falls back
     * to a depth of 0 on any failure.
     */
    public static void reportQueueDepth() {
        CaptureStats s;
        try {
            int depth;
            try {
                // The cast expects Tracer.bridge.executor to be a ThreadPoolExecutor; any other
                // type throws ClassCastException, which the catch below turns into a depth of 0.
                final ThreadPoolExecutor bridgeExecutor = (ThreadPoolExecutor) Tracer.bridge.executor;
                if (bridgeExecutor != null) {
                    // Counts only tasks waiting in the queue, not a task that is running.
                    depth = bridgeExecutor.getQueue().size();
                } else {
                    depth = 0;
                }
            } catch (Throwable e) {
                depth = 0;
            }
            // Only a failure of this call reaches the outer catch. The retry there with depth 0 is
            // not guarded itself, so its exception goes to the caller; install and the observer
            // both call this inside their own try blocks.
            s = Tracer.captureState.snapshot(depth);

        } catch (Throwable e) {
            /* fall back to a zero queue depth */
            s = Tracer.captureState.snapshot(0);
        }
        // Emitted even after a fallback, so a depth of 0 can mean an empty queue, no bridge
        // executor, or an unreadable one.
        Tracer.emit(PROCESS_SUMMARY_EVENT, new TelemetryPayloadSupplier(s, 1));
    }

    /**
     * Emits the {@code MEMORY_PRESSURE_EVENT} for a trim-memory callback. No-op
     * when {@link #installed} is false or the level is neither
     * TRIM_MEMORY_RUNNING_LOW (10) nor TRIM_MEMORY_RUNNING_CRITICAL (15).
     */
    public static void onTrimMemory(Context ctx, int level) {
        try {
            // Trim callbacks that arrive before install therefore emit nothing.
            if (installed.get()) {
                // All other trim levels are ignored, and only these two running-low levels produce
                // an event.
                if (level == /* TRIM_MEMORY_RUNNING_LOW */ 10 || level == /* TRIM_MEMORY_RUNNING_CRITICAL */ 15) {
                    Context appCtx = ctx.getApplicationContext();
                    // The level and the application context go to LazyValueSupplier, which
                    // supplies the event's attributes; none are built here.
                    Tracer.emit(MEMORY_PRESSURE_EVENT, new LazyValueSupplier(appCtx, level, 1));
                }
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Build a {@code platform.runtime} event with the shared runtime-context
     * attributes.
     */
    public static AbTestEvent runtimeEvent(String name) {
        final Pattern pattern = AbTestEvent.pattern;
        // Each call makes a fresh tracepoint in the platform.runtime category named after the
        // argument, so the four runtime events share the same six attribute schemas.
        final RelightMaterialQnnRunner tracepoint =
                new RelightMaterialQnnRunner("platform.runtime", name);
        // Caps abi at 32 characters; buildRuntimeAttributes fills it from the first entry of
        // Build.SUPPORTED_ABIS.
        tracepoint.putAttribute("abi", TraceAttributes.maxLength(32));
        tracepoint.putAttribute("network_type", TraceAttributes.oneOf(NETWORK_TYPES));
        // These upper bounds equal the clamps in buildRuntimeAttributes: 1,000,000 MB for memory
        // and 1,000,000,000 MB for storage.
        tracepoint.putAttribute("available_memory_mb", TraceAttributes.longRange(0L, 1_000_000L));
        tracepoint.putAttribute("storage_free_mb", TraceAttributes.longRange(0L, 1_000_000_000L));
        tracepoint.putAttribute("thermal_state", TraceAttributes.oneOf(THERMAL_STATES));
        tracepoint.putAttribute("memory_pressure_level", TraceAttributes.oneOf(MEMORY_PRESSURE_LEVELS));
        return new AbTestEvent(tracepoint);
    }

    /** Logging health summary holding bounded counters. */
    public static final AbTestEvent PROCESS_SUMMARY_EVENT;
    /* ---------------- Crash + restart event helpers ------------------- */
    public static final AbTestEvent UNCAUGHT_EXCEPTION_EVENT;
    public static final AbTestEvent UNCLEAN_EXIT_EVENT;
    public static final AbTestEvent CONFIRMED_EXIT_EVENT;

    /** Unmodifiable, insertion-ordered set of the given values. */
    public static Set setOf(String... values) {
        // LinkedHashSet keeps argument order and merges duplicates, and the unmodifiable wrapper
        // makes add or remove throw UnsupportedOperationException.
        return Collections.unmodifiableSet(new LinkedHashSet(Arrays.asList(values)));
    }

    static {
        // Runs after the field initializers above it. The final fields declared without
        // initializers must each be assigned exactly once in this block.
        final RelightMaterialQnnRunner tracepoint =
                new RelightMaterialQnnRunner("platform.logging_health", "process_summary");
        tracepoint.putAttribute("events_enqueued", timingAttribute());
        tracepoint.putAttribute("queue_dropped", timingAttribute());
        tracepoint.putAttribute("storage_write_failed", timingAttribute());
        tracepoint.putAttribute("attribute_supplier_failed", timingAttribute());
        tracepoint.putAttribute("attribute_rejected", timingAttribute());
        tracepoint.putAttribute("duplicate_terminal", timingAttribute());
        tracepoint.putAttribute("snapshot_failed", timingAttribute());
        tracepoint.putAttribute("snapshot_line_rejected", timingAttribute());
        // Holds the depth that reportQueueDepth measures.
        tracepoint.putAttribute("pending_queue_depth", timingAttribute());
        PROCESS_SUMMARY_EVENT = new AbTestEvent(tracepoint);
        /* ---------------- Restart + exit event helpers -------------------- */
        final RelightMaterialQnnRunner uncaughtExceptionTracepoint =
                new RelightMaterialQnnRunner("platform.crash", "uncaught_exception");
        uncaughtExceptionTracepoint.putAttribute("error_class", TraceAttributes.maxLength(64));
        uncaughtExceptionTracepoint.putAttribute("thread_role", TraceAttributes.oneOf(setOf("main", "background")));
        uncaughtExceptionTracepoint.putAttribute("stack_topology", TraceAttributes.maxLength(256));
        // Only the uncaught-exception schema registers an error code; the two exit schemas carry
        // just an exit_kind attribute.
        uncaughtExceptionTracepoint.addErrorCode("uncaught_exception");
        UNCAUGHT_EXCEPTION_EVENT = new AbTestEvent(uncaughtExceptionTracepoint);
        final RelightMaterialQnnRunner uncleanExitTracepoint =
                new RelightMaterialQnnRunner("platform.crash", "previous_session_unclean_exit");
        uncleanExitTracepoint.putAttribute(
                "exit_kind", TraceAttributes.oneOf(setOf("unclean_exit")));
        // Unclean exits allow a single exit_kind value, while confirmed exits below tell four
        // kinds apart.
        UNCLEAN_EXIT_EVENT = new AbTestEvent(uncleanExitTracepoint);
        final RelightMaterialQnnRunner confirmedExitTracepoint =
                new RelightMaterialQnnRunner("platform.crash", "previous_session_confirmed_exit");
        confirmedExitTracepoint.putAttribute(
                "exit_kind",
                TraceAttributes.oneOf(setOf("java_crash", "native_crash", "anr", "low_memory")));
        CONFIRMED_EXIT_EVENT = new AbTestEvent(confirmedExitTracepoint);
    }

    static {
        // One core and one maximum thread with a 16-slot queue: at most one task runs and 16 wait,
        // and a 17th pending task is dropped by DiscardPolicy without an exception.
        final ThreadPoolExecutor exec = new ThreadPoolExecutor(
                1, 1, 30L, TimeUnit.SECONDS, /* idle 30 s -> allowCoreThreadTimeOut */
                new ArrayBlockingQueue(/* bound */ 16),
                new DiagnosticThreadFactory(0), new ThreadPoolExecutor.DiscardPolicy());
        // Lets the lone thread end after 30 seconds idle; the next task then gets a fresh daemon
        // thread from DiagnosticThreadFactory kind 0.
        exec.allowCoreThreadTimeOut(true);
        worker = exec;
    }

    /**
     * Builds the runtime-context attribute set from platform facts and the
     * caller-supplied memory pressure level.
     */
    public static LinkedHashMap buildRuntimeAttributes(Context ctx, String memoryPressureLevel) {
        final LinkedHashMap out = new LinkedHashMap();
        /* --- abi (primary ABI) --- */
        final String[] abis = Build.SUPPORTED_ABIS;
        // An empty ABI list yields "unknown"; otherwise the first entry, the device's preferred
        // ABI, is reported.
        out.put("abi", abis.length == 0 ? /* unknown fallback */ "unknown" : abis[0]);
        /* --- network_type (closed DiagnosticsRegistry.NETWORK_TYPES) --- */
        String networkValue;
        final ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Reports "none" when there is no connectivity service or no active network; missing
        // capabilities then give "unknown".
        if (cm == null || cm.getActiveNetwork() == null) {
            networkValue = "none";

        } else {
            final NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                networkValue = "unknown";

            } else if (caps.hasTransport(4)) {
                // Transport 4 is TRANSPORT_VPN and is tested first, so a VPN over Wi-Fi reports
                // "vpn". The later checks are TRANSPORT_WIFI (1), TRANSPORT_CELLULAR (0) and
                // TRANSPORT_ETHERNET (3), and any other transport gives "other".
                networkValue = "vpn";

            } else if (caps.hasTransport(1)) {
                networkValue = "wifi";

            } else if (caps.hasTransport(0)) {
                networkValue = "cellular";

            } else if (caps.hasTransport(3)) {
                networkValue = "ethernet";

            } else {
                networkValue = "other";
            }
        }
        out.put("network_type", networkValue);
        /* --- available_memory_mb (bounded) --- */
        long availableMemoryMb = 0L;
        final ActivityManager am = ctx.getSystemService(ActivityManager.class);
        if (am != null) {
            final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            // Example: an availMem of 3,221,225,472 bytes divided by 1,048,576 gives 3072 MB. The
            // value is clamped to 0–1,000,000 before the int cast below.
            availableMemoryMb = Math.min(Math.max(0L, memInfo.availMem / /* MB */ 1_048_576L), /* upper */ 1_000_000L);
        }

        out.put("available_memory_mb", (int) availableMemoryMb);
        /* --- storage_free_mb (bounded) --- */
        int storageFreeMb = 0;
        try {
            // A RuntimeException from StatFs or the size query leaves storageFreeMb at 0.
            final StatFs fs = new StatFs(ctx.getFilesDir().getAbsolutePath());
            final long freeMb = fs.getAvailableBytes() / /* MB */ 1_048_576L;
            // Integer division drops partial megabytes, so 5,000,000 bytes becomes 4 MB; the clamp
            // keeps the value inside storage_free_mb's range.
            storageFreeMb = (int) Math.min(Math.max(0L, freeMb), /* upper */ 1_000_000_000L);

        } catch (RuntimeException rethrow) {
        }

        out.put("storage_free_mb", storageFreeMb);
        /* --- thermal_state (closed DiagnosticsRegistry.THERMAL_STATES) --- */
        String thermalValue = "unknown";
        // getCurrentThermalStatus needs API 29 (Q). On older releases, without a PowerManager, or
        // for a status outside 0–6, the value stays "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final PowerManager pm = ctx.getSystemService(PowerManager.class);
            if (pm != null) {
                switch (pm.getCurrentThermalStatus()) {
                    case /* THERMAL_STATUS_NONE */ 0:
                        thermalValue = "none";
                        break;
                    case /* THERMAL_STATUS_LIGHT */ 1:
                        thermalValue = "light";
                        break;
                    case /* THERMAL_STATUS_MODERATE */ 2:
                        thermalValue = "moderate";
                        break;
                    case /* THERMAL_STATUS_SEVERE */ 3:
                        thermalValue = "severe";
                        break;
                    case /* THERMAL_STATUS_CRITICAL */ 4:
                        thermalValue = "critical";
                        break;
                    case /* THERMAL_STATUS_EMERGENCY */ 5:
                        thermalValue = "emergency";
                        break;
                    case /* THERMAL_STATUS_SHUTDOWN */ 6:
                        thermalValue = "shutdown";
                        break;
                }
            }
        }

        out.put("thermal_state", thermalValue);
        /* --- memory_pressure_level (caller-supplied) --- */
        out.put("memory_pressure_level", memoryPressureLevel);
        // memory_pressure_level is stored as passed, with no check against MEMORY_PRESSURE_LEVELS.
        // The map's insertion order matches the attribute order in runtimeEvent.
        return out;
    }
}
