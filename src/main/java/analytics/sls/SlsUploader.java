/*
 * Drives analytics upload: records sit in a DiskCache, tryUpload packs whole cache files into one
 * pinned batch file and requests credentials through refreshCredentials, and handleBatchResult
 * finishes a batch once stsClient.drainAnalytics completes for its epoch. An epoch in EpochGuard,
 * read under its monitor, ties each batch to the state it was built in; clearPending advances and
 * persists it, disables uploading and drops cached credentials. Failures go to scheduleRetry,
 * which grows an exponential backoff, stores it in shared preferences and reschedules, while
 * scheduleUpload tracks one scheduled upload task. flush and clearPending report through futures
 * handed to tasks posted on the "analytics.sls.state" executor.
 */
package analytics.sls;

import android.app.Application;
import android.os.SystemClock;

import app.relight.RelightApiClient;
import app.analytics.DeviceIdProvider;
import app.analytics.SessionTimerTask;
import app.camera.overlay.ReportCounter;
import app.camera4.CredentialTask;
import app.consent.ConsentGate;
import app.model.PersonalInfoPolicyStore;
import app.multiframe.MertensBackend;
import app.prefs.SharedPrefsCache;
import app.util.MessageRunnable;
import app.util.ThreadPools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

public final class SlsUploader {

  /**
   * Each flush and clearPending takes a new value under lock and passes it to the task it posts.
   */
  public final AtomicLong sequenceCounter = new AtomicLong();
  /**
   * Orders sequence allocation with the enabled and epoch transitions; where both are held here,
   * the EpochGuard monitor is always taken inside this lock.
   */
  public final Object lock = new Object();
  /**
   * scheduleUpload returns without scheduling while this is false; it is separate from
   * state.enabled.
   */
  public boolean enabled = true;
  public final RelightApiClient settings;
  public final MertensBackend cursorStore;
  public final EpochGuard state;
  public final ReportCounter logger;
  public final DeviceIdProvider listener;
  public final EventSerializer serializer;
  public final DiskCache batchStore;
  public final CredentialsProvider credentialsProvider;
  public final ContractLoader stsClient;
  public final RetryState backoff = new RetryState();
  /**
   * Set when tryUpload hands a batch to refreshCredentials; while it is non-null, tryUpload and
   * scheduleUpload do nothing.
   */
  public UploadBatch pendingBatch;
  public ScheduledFuture retryTask;

  public SlsUploader(
      Application context,
      RelightApiClient settings,
      MertensBackend cursorStore,
      EpochGuard state,
      ReportCounter logger,
      DeviceIdProvider listener) {
    this.settings = settings;
    this.cursorStore = cursorStore;
    this.state = state;
    this.logger = logger;
    this.listener = listener;
    // settings.baseUrl becomes the serializer's appId, which serialize writes as
    // build_configuration and accepts only as "debug" or "release".
    serializer = new EventSerializer(settings.baseUrl);
    batchStore =
        new DiskCache(new File(context.getCacheDir(), "sls_analytics/v1"), serializer);
    credentialsProvider = new CredentialsProvider(context, state, new MertensBackend());
    stsClient = new ContractLoader(context, state);
  }

  /**
   * State work is queued to ThreadPools under the "analytics.sls.state" name, the same name
   * scheduleUpload gives its delayed task.
   */
  public static void postState(Runnable task) {
    ThreadPools.executeNamed("analytics.sls.state", task);
  }

  /**
   * True when the stored accepted policy key equals the current policy's key, or when ConsentGate
   * records that consent was given.
   */
  public boolean hasAcceptedPolicy() {
    return PersonalInfoPolicyStore.getPolicyOrDefault()
            .key()
            .equals(SharedPrefsCache.getString(
                "ai.lm.startup_personal_info_guide", "accepted_policy", ""))
        || ConsentGate.consentGiven.get();
  }

  /**
   * Stops uploading and invalidates the current epoch: the guard is disabled and its attempts
   * reset, the epoch advances, a new epoch is saved under the CLEAR_PENDING tag, and cached
   * credentials are dropped. The returned future is completed by DelayedClearTask, which receives
   * the sequence, whether saving succeeded and the saved epoch.
   */
  public CompletableFuture clearPending() {
    CompletableFuture completion = new CompletableFuture();
    sequenceCounter.incrementAndGet();
    synchronized (state) {
      state.enabled = false;
      state.attempts = 0;
      state.epoch++;
    }
    boolean persisted;
    long epoch;
    long sequence;
    synchronized (lock) {
      sequence = sequenceCounter.incrementAndGet();
      synchronized (state) {
        state.enabled = false;
        state.attempts = 0;
        state.epoch++;
      }
      long currentEpoch;
      synchronized (state) {
        currentEpoch = state.epoch;
      }
      // The saved epoch is one above both the in-memory and the stored epoch, e.g. in-memory 7 and
      // stored 9 give 10, so it never falls below either.
      epoch = Math.max(currentEpoch, MertensBackend.loadControlState().epoch) + 1L;
      persisted = MertensBackend.saveControlState(epoch, "CLEAR_PENDING");
      synchronized (credentialsProvider) {
        credentialsProvider.cached = null;
        credentialsProvider.cachedAt = -1L;
      }
    }
    postState(new DelayedClearTask(this, sequence, completion, persisted, epoch));
    return completion;
  }

  /**
   * Needs both the guard's epoch check and live consent; the stored-policy path of
   * hasAcceptedPolicy alone is not enough here.
   */
  public boolean canUpload(long epoch) {
    return state.isCurrent(epoch) && ConsentGate.consentGiven.get();
  }

  /**
   * Completes at once with FlagHolder(false) when no policy or consent is accepted, or
   * FlagHolder(true) when the guard is already enabled; otherwise it takes a sequence under lock
   * and posts a CredentialTask that receives the future.
   */
  public CompletableFuture flush(boolean enableOnPersistFailure) {
    CompletableFuture completion = new CompletableFuture();
    if (!hasAcceptedPolicy()) {
      synchronized (state) {
      }
      completion.complete(new FlagHolder(false));
      return completion;
    }
    long sequence;
    synchronized (lock) {
      boolean isEnabled;
      synchronized (state) {
        isEnabled = state.enabled;
      }
      if (isEnabled) {
        completion.complete(new FlagHolder(true));
        return completion;
      }
      sequence = sequenceCounter.incrementAndGet();
    }
    postState(new CredentialTask(this, enableOnPersistFailure, sequence, completion, 1));
    return completion;
  }

  /**
   * Builds at most one batch per call and none while pendingBatch is set. Order matters: the
   * backoff is honoured before pruning, pruning happens before files are read, and the batch is
   * pinned in the cache before credentials are requested.
   */
  public final void tryUpload() {
    long currentEpoch;
    DiskCache cache = batchStore;
    synchronized (state) {
      currentEpoch = state.epoch;
    }
    if (!canUpload(currentEpoch) || pendingBatch != null || cache.count() == 0) {
      return;
    }
    RetryState backoff = this.backoff;
    long now = SystemClock.elapsedRealtime();
    // While backoff time remains, defer to scheduleUpload, which waits out the remainder.
    if (Math.max(0L, backoff.nextRetryMillis - now) > 0L) {
      scheduleUpload(0L);
      return;
    }
    long datePartition = System.currentTimeMillis();
    // Pruning uses wall-clock time; a failed prune counts as an upload failure with its own code.
    UploadResult prepareResult = cache.prune(datePartition);
    if (!prepareResult.isSuccess()) {
      scheduleRetry(prepareResult.code);
      return;
    }
    LinkedHashMap<File, List<StoredRecord>> files = cache.entriesByFile;
    UploadResult finalResult;
    // Code 9: a batch is already pinned, or the cache belongs to a different epoch.
    if (cache.pinned != null || cache.version != currentEpoch) {
      finalResult = UploadResult.failure(9);
    } else if (files.isEmpty()) {
      // Nothing left after pruning: success with no batch, so neither a retry nor a request
      // follows.
      finalResult = UploadResult.success(null);
    } else {
      try {
        ArrayList<StoredRecord> records = new ArrayList<>();
        ArrayList<File> sourceFiles = new ArrayList<>();
        int postingUsedBytes = 0;
        int postingUsedCount = 0;
        // Take whole files in order until a batch limit would be exceeded.
        for (Map.Entry<File, List<StoredRecord>> entry : files.entrySet()) {
          // Each file contributes two sums over its records; each is capped at 262144 across the
          // batch, and the record count at 100. The loop breaks instead of skipping, so files are
          // taken strictly in order: with files of 60 and 50 records, only the first is sent.
          int postingCurrentBytes = entry.getValue().stream().mapToInt(new com.google.protobuf.a_2(3)).sum();
          int postingCurrentCount = entry.getValue().stream().mapToInt(new com.google.protobuf.a_2(4)).sum();
          if (records.size() + entry.getValue().size() > 100) {
            break;
          }
          if (postingUsedBytes + postingCurrentBytes > 262144) {
            break;
          }
          if (postingUsedCount + postingCurrentCount > 262144) {
            break;
          }
          postingUsedBytes += postingCurrentBytes;
          postingUsedCount += postingCurrentCount;
          records.addAll(entry.getValue());
          sourceFiles.add(entry.getKey());
        }
        // An empty selection, e.g. when the first file alone exceeds a limit, or too little room
        // in the cache for the batch copy written next, gives failure(4).
        if (records.isEmpty() || cache.totalBytes() + postingUsedBytes > cache.maxBytes) {
          finalResult = UploadResult.failure(4);
        } else {
          byte[] payload = DiskCache.encodeRecords(records);
          String identifier = UUID.randomUUID().toString();
          File destination = new File(cache.directory, identifier + ".batch");
          // The batch file is written before pinning; its sha256Hex digest, record count and byte
          // size are stored with the batch.
          cache.writeAtomic(destination, payload);
          UploadBatch itemEntry =
              new UploadBatch(
                  currentEpoch,
                  identifier,
                  DiskCache.sha256Hex(payload),
                  records.size(),
                  payload.length,
                  destination,
                  sourceFiles);
          // While this pin stays set, later tryUpload calls end with code 9.
          cache.pinned = itemEntry;
          finalResult = UploadResult.success(itemEntry);
        }
      } catch (Exception e) {
        finalResult = UploadResult.failure(4);
      }
    }
    if (!finalResult.isSuccess()) {
      scheduleRetry(finalResult.code);
      return;
    }
    UploadBatch value = (UploadBatch) finalResult.value;
    if (value != null) {
      // Set before the credential request, so the in-flight batch blocks new uploads.
      pendingBatch = value;
      refreshCredentials(value, false);
    }
  }

  /**
   * Records a failure: bumps the attempt, capped at 31, sets nextRetryMillis, saves the backoff
   * and schedules the next attempt after it. If the preferences commit fails, it logs code 4 under
   * "storage" and calls clearPending instead of retrying.
   */
  public final void scheduleRetry(int code) {
    long now = SystemClock.elapsedRealtime();
    double jitterFraction = 0.2 * Math.random();
    RetryState backoff = this.backoff;
    // Exponential backoff with up to 20% jitter, capped at five minutes.
    long backoffMillis =
        Math.min(
            300000L,
            5000L << Math.min(6, (backoff.attempt = Math.min(31, backoff.attempt + 1)) - 1));
    // Attempt 1 waits 5000 ms, 3 waits 20000, 6 waits 160000, and 7 onward hit the 300000 cap,
    // each plus up to 20%; attempt 3 with jitter 0.1 waits 22000.
    long jitteredDelay =
        backoffMillis
            + (long) (Math.max(0.0, Math.min(0.2, jitterFraction)) * backoffMillis);
    backoff.nextRetryMillis = now + jitteredDelay;
    long epochMillis = System.currentTimeMillis();
    long remainingDelay = SystemClock.elapsedRealtime();
    long remainingMillis = Math.max(0L, backoff.nextRetryMillis - remainingDelay);
    // Saved as attempt, wall-clock time and remaining backoff joined by colons, with the remainder
    // measured again on the since-boot clock.
    String payload = backoff.attempt + ":" + epochMillis + ":" + remainingMillis;
    boolean saved = SharedPrefsCache.putStringAndCommit("analytics.sls", "retry", payload);
    ReportCounter logger = this.logger;
    if (!saved) {
      logger.recordCount(4, "storage");
      clearPending();
      return;
    }
    logger.recordCount(code, "upload");
    // scheduleUpload turns the remaining backoff into the task's delay.
    scheduleUpload(0L);
  }

  /**
   * Schedules the upload task after the larger of the requested delay and the remaining backoff,
   * under the same guards as tryUpload.
   */
  public final void scheduleUpload(long delayMillis) {
    long currentEpoch;
    if (!enabled) {
      return;
    }
    synchronized (state) {
      currentEpoch = state.epoch;
    }
    if (!canUpload(currentEpoch) || pendingBatch != null || batchStore.count() == 0) {
      return;
    }
    RetryState backoff = this.backoff;
    long now = SystemClock.elapsedRealtime();
    long delay =
        Math.max(delayMillis, Math.max(0L, backoff.nextRetryMillis - now));
    ScheduledFuture existing = retryTask;
    // An existing task is kept for any non-zero delay; only an immediate request cancels it and
    // schedules afresh, e.g. requesting 0 with no backoff left replaces a task still waiting 30 s.
    if (existing != null && delay != 0L) {
      return;
    }
    if (existing != null) {
      existing.cancel(false);
      retryTask = null;
    }
    SessionTimerTask uploadRunnable = new SessionTimerTask(this, 2);
    retryTask =
        ThreadPools.scheduleDelayed(
            new MessageRunnable("analytics.sls.state", uploadRunnable, 0),
            delay);
  }

  /**
   * Fetches credentials for the batch's epoch on the "analytics.sls.credentials" executor;
   * UploadCompletion then gets the outcome with the batch and the flush flag.
   */
  public void refreshCredentials(UploadBatch batch, boolean enableOnPersistFailure) {
    long batchEpoch = batch.epoch;
    CredentialsProvider provider = credentialsProvider;
    CompletableFuture result = new CompletableFuture();
    ThreadPools.executeNamed(
        "analytics.sls.credentials",
        new CredentialTask(provider, batchEpoch, result, enableOnPersistFailure));
    result.whenComplete(
        new UploadCompletion(this, batch, enableOnPersistFailure, 1));
  }

  /**
   * UploadFinisher handles the send result only after stsClient.drainAnalytics completes for the
   * batch's epoch, whether the drain succeeds or fails.
   */
  public final void handleBatchResult(
      UploadBatch uploadBatch, UploadResult sendResult, boolean completesFlush) {
    ((CompletionStage) stsClient.drainAnalytics(uploadBatch.epoch))
        .whenComplete(new UploadFinisher(this, uploadBatch, sendResult, completesFlush));
  }
}
