/*
 * Drives tap-to-meter for a Camera2 preview by turning a preview point into AF and AE metering
 * regions on a shared CaptureRequest.Builder, while the shared MeteringState moves between
 * continuous, locking and locked phases. lockPointOfInterest starts a lock and posts a lock
 * timeout. onCaptureResult adds components to the locked set as results report them, and
 * onLockComplete applies the finished lock. fallbackReset drops back to center-point automatic
 * metering whenever a step fails. onFrameUpdate and onCaptureSession reapply the current phase to
 * new requests and sessions, and onContinuousTimeout ends a continuous point once its ThrottleGate
 * deadline passes. Each change is stamped with the holder's version through tagRequest, and
 * callbacks check that version, the bound camera id and the session before acting, so stale ones
 * return early.
 */
package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import ai.ellalin.lumaq.diagnostics.CameraHost;
import app.util.Logger;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;

public final class PointOfInterestController {
  public final MeteringState stateHolder;
  public final CameraHost host;
  /**
   * Holds the deadline of the continuous point, where -1 in generation and readyAt means no
   * deadline is armed.
   */
  public final ThrottleGate timing = new ThrottleGate();
  /**
   * Bound to the main looper, so both posted timeouts run on the main thread and not on the camera
   * callback thread.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Pending continuous-timeout runnable, kept so cancelTimeouts can remove it from the handler
   * before a new one is posted.
   */
  @Nullable public androidx.media3.common.video.d_2 continuousTimeout;
  @Nullable public androidx.media3.common.util.f_2 lockTimeout;
  /**
   * lockedCameraId, sessionId and generation bind the active point to one camera, one session and
   * one holder version; null and -1 mean nothing is bound.
   */
  @Nullable public String lockedCameraId;
  public int sessionId = -1;
  public long generation = -1L;
  /**
   * Components still awaited for the current lock. It shrinks when the AF trigger or the AE lock
   * request fails, and an empty set ends the lock as failed.
   */
  public EnumSet<MeteringMode> expectedComponents = EnumSet.noneOf(MeteringMode.class);
  public EnumSet<MeteringMode> lockedComponents = EnumSet.noneOf(MeteringMode.class);
  /**
   * Makes sure the AE lock is pushed at most once per lock attempt, however many converged results
   * arrive.
   */
  public boolean aeLockRequested;
  /**
   * lastAfState, lastAeState and reportedComponents are used only to log locking progress when
   * something changes, not on every frame.
   */
  @Nullable public Integer lastAfState;
  @Nullable public Integer lastAeState;
  public EnumSet<MeteringMode> reportedComponents = EnumSet.noneOf(MeteringMode.class);

  public PointOfInterestController(MeteringState stateHolder, CameraHost host) {
    // Starts with no deadline armed, so scheduleContinuousTimeout posts nothing until readyAt is
    // set for a matching generation.
    timing.generation = -1L;
    timing.readyAt = -1L;
    this.stateHolder = stateHolder;
    this.host = host;
  }

  public synchronized void onFrameUpdate(CameraConfig cameraConfig) {
    var snapshot = stateHolder.snapshot();
    // While a point is bound, frames from another camera or session are ignored, so they do not
    // overwrite its metering regions.
    if (lockedCameraId != null
        && (!lockedCameraId.equals(cameraConfig.cameraId)
            || sessionId != cameraConfig.lensFacing)) {
      return;
    }

    var accepted = true;
    // Each branch writes the current phase into the builder, and the request is tagged only when
    // that write succeeded, so a frame whose regions could not be set keeps its previous tag.
    switch (Strings.decrementChecked(snapshot.state)) {
      case 1:
        accepted = !applyPointOfInterest(snapshot.focusX, snapshot.focusY, cameraConfig).isEmpty();
        break;
      case 2:
        accepted = reapplyComponents(snapshot, cameraConfig);
        break;
      case 3:
        accepted = restoreComponents(snapshot, cameraConfig);
        break;
      default:
        // Any other phase falls back to center-point metering with the request left untagged.
        resetMetering(cameraConfig);
        break;
    }
    if (accepted) {
      tagRequest(snapshot.version, cameraConfig);
    }
  }

  /**
   * On a new capture session, a continuous or locked point is carried over when continuousCapture
   * is set. Otherwise the holder is reset and metering returns to center.
   */
  public synchronized void onCaptureSession(CameraConfig config, boolean continuousCapture) {
    var snapshot = stateHolder.snapshot();
    // Any lock in progress is abandoned, and its listener and component sets are cleared, because
    // the session it targeted is gone.
    clearLock();
    // Only the pending runnable is removed here. The ThrottleGate deadline is kept so the
    // continuous point can be rescheduled against the same deadline.
    cancelTimeouts(/* clearContinuous= */ false);
    boolean accepted = false;
    // State 2 is a continuous point of interest, state 4 a locked one.
    if (continuousCapture
        && (snapshot.state == 2 || snapshot.state == 4)) {
      lockedCameraId = config.cameraId;
      sessionId = config.lensFacing;
      generation = snapshot.version;
      if (snapshot.state == 2
          && timing.isDue(
              generation, android.os.SystemClock.uptimeMillis())) {
        onContinuousTimeout(snapshot.version, config);
        return;
      }
      tagRequest(snapshot.version, config);
      // A locked point is rebuilt with its locks through restoreComponents. A continuous one only
      // needs its regions through applyPointOfInterest, which fails only when neither AF nor AE
      // regions are supported.
      accepted =
          snapshot.state == 4
              ? restoreComponents(snapshot, config)
              : !applyPointOfInterest(snapshot.focusX, snapshot.focusY, config)
                  .isEmpty();
      if (accepted) {
        if (snapshot.state == 2) {
          scheduleContinuousTimeout(snapshot.version, config);
        } else {
          // A locked point does not expire, so the continuous deadline is wiped.
          cancelTimeouts(/* clearContinuous= */ true);
        }
        host.publishState(snapshot);
        Logger.info(
            "CameraPOI",
            "POI restored across internal still session: camera="
                + config.cameraId
                + ", session="
                + config.lensFacing
                + ", state="
                + Strings.describePoiMode(snapshot.state)
                + ", components="
                + snapshot.flags);
        return;
      }
    }
    // Reached when carrying the point over was not requested or failed. The ids are cleared so no
    // later callback matches the old binding.
    stateHolder.resetMetering(7);
    cancelTimeouts(/* clearContinuous= */ true);
    lockedCameraId = null;
    sessionId = -1;
    generation = -1L;
    // The request is tagged with the version after the reset, so results are attributed to the
    // reset state and not to the point that was dropped.
    var resetSnapshot = stateHolder.snapshot();
    tagRequest(resetSnapshot.version, config);
    resetMetering(config);
    host.publishState(stateHolder.snapshot());
  }

  /**
   * Runs per capture result while a lock is in progress and advances it. AF counts as locked on
   * FOCUSED_LOCKED (4) or NOT_FOCUSED_LOCKED (5), whether or not focus succeeded, and AE counts
   * once the result reports LOCKED (3).
   */
  public void onCaptureResult(
      TotalCaptureResult result, CameraConfig cameraConfig, MeteringState snapshot) {
    var builder = cameraConfig.requestBuilder;
    var expectedGeneration = snapshot.version;
    var afState = result.get(CaptureResult.CONTROL_AF_STATE);
    if (expectedComponents.contains(MeteringMode.AF)
        && afState != null
        && (afState == 4 || afState == 5)) {
      lockedComponents.add(MeteringMode.AF);
    }
    var aeState = result.get(CaptureResult.CONTROL_AE_STATE);
    if (expectedComponents.contains(MeteringMode.AE) && aeState != null) {
      if (aeState == 3) {
        lockedComponents.add(MeteringMode.AE);
      } else if (!aeLockRequested
          && (aeState == 2 || aeState == 4 || aeState == 3)) {
        builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        tagRequest(expectedGeneration, cameraConfig);
        aeLockRequested =
            cameraConfig.primaryTarget.owner.updateRepeatingRequest("pointOfInterestAeLock");
        // If the repeating request was rejected, the lock flag is cleared from the builder and AE
        // is no longer awaited, so the lock can still finish on AF alone.
        if (!aeLockRequested) {
          builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
          expectedComponents.remove(MeteringMode.AE);
        }
      }
    }

    if (!Objects.equals(lastAfState, afState)
        || !Objects.equals(lastAeState, aeState)
        || !reportedComponents.equals(lockedComponents)) {
      Logger.info(
          "CameraPOI",
          "locking result: generation="
              + expectedGeneration
              + ", afState="
              + afState
              + ", aeState="
              + aeState
              + ", aeLockRequested="
              + aeLockRequested
              + ", locked="
              + lockedComponents
              + ", expected="
              + expectedComponents);
      lastAfState = afState;
      lastAeState = aeState;
      // A copy is stored so that later additions to lockedComponents register as a change and are
      // logged.
      reportedComponents = lockedComponents.isEmpty()
          ? EnumSet.noneOf(MeteringMode.class) : EnumSet.copyOf(lockedComponents);
    }
    // Finishes as soon as every remaining expected component has locked. If all were dropped, it
    // finishes as failed, and onLockComplete then falls back because nothing locked.
    if (!expectedComponents.isEmpty() && lockedComponents.containsAll(expectedComponents)) {
      onLockComplete(expectedGeneration, cameraConfig, "all_components_locked");
    } else if (expectedComponents.isEmpty()) {
      onLockComplete(expectedGeneration, cameraConfig, "all_components_failed");
    }
  }

  /**
   * Starts a lock at a preview point and returns false when no component can be locked or the
   * first requests fail. In each failure case fallbackReset has already restored center-point
   * metering.
   */
  public boolean lockPointOfInterest(float x, float y, CameraConfig cameraConfig) {
    cancelTimeouts(/* clearContinuous= */ true);
    clearLock();
    var characteristics = cameraConfig.characteristics;
    var maxAf =
        characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    var minFocusDistance =
        characteristics.get(
            CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
    var afModes =
        characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    var maxAe =
        characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    var aeLockAvailable =
        characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
    // AF takes part only with at least one AF region, a nonzero minimum focus distance (zero is
    // what Camera2 reports for fixed-focus lenses) and AUTO mode, which the one-shot trigger
    // needs.
    var afCapable =
        maxAf != null
            && maxAf > 0
            && minFocusDistance != null
            && minFocusDistance > 0f
            && containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO);
    // AE takes part only when AE regions are supported and the device allows AE lock, because the
    // lock is later applied through CONTROL_AE_LOCK.
    var aeCapable =
        maxAe != null && maxAe > 0 && Boolean.TRUE.equals(aeLockAvailable);
    var components = EnumSet.noneOf(MeteringMode.class);
    if (afCapable) {
      components.add(MeteringMode.AF);
    }
    if (aeCapable) {
      components.add(MeteringMode.AE);
    }
    if (components.isEmpty()) {
      Logger.info(
          "CameraPOI",
          "lock rejected: no lockable component, camera=" + cameraConfig.cameraId);
      fallbackReset(cameraConfig);
      return false;
    }

    var rect = buildMeteringRect(x, y, cameraConfig);
    if (components.contains(MeteringMode.AF)) {
      applyAfRegion(cameraConfig, rect);
    }
    if (components.contains(MeteringMode.AE)) {
      applyAeRegion(cameraConfig, rect);
    }
    // AE lock starts released so exposure can converge on the new region before onCaptureResult
    // locks it.
    cameraConfig.requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
    var builder = cameraConfig.requestBuilder;
    // The trigger is held at IDLE in the repeating request so the AF sweep starts only from the
    // single one-shot trigger below.
    builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
    if (components.contains(MeteringMode.AF)) {
      cameraConfig.requestBuilder.set(
          CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
    } else {
      applyFocusMode(cameraConfig);
    }

    // Move the shared state into locking (state 3) for a new generation.
    MeteringState holder = stateHolder;
    MeteringState snapshot;
    synchronized (holder) {
      if (components.isEmpty()) {
        snapshot = (MeteringState) holder.resetMetering(8).primary;
      } else {
        // Under the holder's lock, the version is bumped first, so callbacks still tagged with the
        // previous generation fail their version checks.
        holder.version += 1L;
        holder.state = 3;
        holder.focusX = x;
        holder.focusY = y;
        holder.flags = EnumSet.copyOf(components);
        snapshot =
            (MeteringState)
                holder.buildResult(MeteringAction.BEGIN_LOCK, MeteringAction.RESET_USER_EXPOSURE).primary;
      }
    }
    lockedCameraId = cameraConfig.cameraId;
    sessionId = cameraConfig.lensFacing;
    generation = snapshot.version;
    // The lock bookkeeping is reset for the new generation before the listener is turned on, so
    // the first result is compared against fresh sets.
    expectedComponents = EnumSet.copyOf(components);
    lockedComponents = EnumSet.noneOf(MeteringMode.class);
    aeLockRequested = false;
    lastAfState = null;
    lastAeState = null;
    reportedComponents.clear();
    tagRequest(snapshot.version, cameraConfig);
    ((CameraController) host.controller).setMetadataListener(LockMode.POINT_OF_INTEREST_LOCKING, true);
    // The regions and modes must reach the repeating request before the AF trigger fires, so focus
    // sweeps the new region.
    if (!cameraConfig.primaryTarget.owner.updateRepeatingRequest("pointOfInterestLockingIdle")) {
      Logger.warn(
          "CameraPOI",
          "lock rejected: initial repeating request failed, camera="
              + cameraConfig.cameraId
              + ", session="
              + cameraConfig.lensFacing);
      fallbackReset(cameraConfig);
      return false;
    }
    boolean triggered = false;
    if (expectedComponents.contains(MeteringMode.AF)) {
      // The trigger is set to START (1) only for the one-shot capture and reset to IDLE in
      // finally, so the repeating request never keeps re-triggering, even if the call throws.
      builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 1);
      try {
        triggered = cameraConfig.secondaryTarget.triggerAfOneShot();
      } finally {
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
      }
      if (!triggered) {
        expectedComponents.remove(MeteringMode.AF);
      }
    }
    if (expectedComponents.isEmpty()) {
      fallbackReset(cameraConfig);
      return false;
    }
    // Posted for 2000 ms so a lock whose components never report locked does not stay in the
    // locking phase indefinitely.
    lockTimeout =
        new androidx.media3.common.util.f_2(
            this,
            7,
            snapshot,
            cameraConfig);
    handler.postDelayed(lockTimeout, 2000L);
    host.flushPending();
    host.publishState(snapshot);
    Logger.info(
        "CameraPOI",
        "locking POI accepted: camera="
            + cameraConfig.cameraId
            + ", session="
            + cameraConfig.lensFacing
            + ", generation="
            + snapshot.version
            + ", previewPoint="
            + x
            + "x"
            + y
            + ", expected="
            + expectedComponents
            + ", afRegions="
            + Arrays.toString(
                cameraConfig.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS))
            + ", aeRegions="
            + Arrays.toString(
                cameraConfig.requestBuilder.get(CaptureRequest.CONTROL_AE_REGIONS)));
    return true;
  }

  /**
   * Rewrites a lock still in progress onto a new frame's request. AE lock follows aeLockRequested
   * so a pending AE lock is not released, and an empty component set returns false so the frame is
   * not tagged.
   */
  public boolean reapplyComponents(MeteringState snapshot, CameraConfig cameraConfig) {
    var rect = buildMeteringRect(snapshot.focusX, snapshot.focusY, cameraConfig);
    var builder = cameraConfig.requestBuilder;
    var components = snapshot.flags;
    if (components.contains(MeteringMode.AF)) {
      applyAfRegion(cameraConfig, rect);
      builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
    }
    if (components.contains(MeteringMode.AE)) {
      applyAeRegion(cameraConfig, rect);
    }
    builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
    builder.set(CaptureRequest.CONTROL_AE_LOCK, aeLockRequested);
    return !components.isEmpty();
  }

  /**
   * Rebuilds a finished lock on the builder. Both AF and AE regions are written whenever
   * supported, but it fails only when a locked component's region cannot be set. Components
   * outside the set get normal focus and an unlocked exposure.
   */
  public static boolean restoreComponents(MeteringState snapshot, CameraConfig cameraConfig) {
    var components = snapshot.flags;
    if (components.isEmpty()) {
      return false;
    }
    var rect = buildMeteringRect(snapshot.focusX, snapshot.focusY, cameraConfig);
    var builder = cameraConfig.requestBuilder;
    var afApplied = applyAfRegion(cameraConfig, rect);
    var aeApplied = applyAeRegion(cameraConfig, rect);
    if (components.contains(MeteringMode.AF)) {
      if (!afApplied) {
        return false;
      }
      builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
    } else {
      // Without an AF lock, focus returns to the best available automatic mode instead of staying
      // in AUTO with no trigger.
      applyFocusMode(cameraConfig);
    }
    var aeLock = components.contains(MeteringMode.AE);
    if (aeLock && !aeApplied) {
      return false;
    }
    builder.set(CaptureRequest.CONTROL_AE_LOCK, aeLock);
    builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
    return true;
  }

  /**
   * Ends a continuous point whose deadline has passed. The phase, version, binding and deadline
   * are all rechecked because the runnable may run after the point has changed.
   */
  public synchronized void onContinuousTimeout(long expectedGeneration, CameraConfig cameraConfig) {
    var snapshot = stateHolder.snapshot();
    if (snapshot.state != 2
        || snapshot.version != expectedGeneration
        || generation != expectedGeneration) {
      return;
    }
    if (lockedCameraId == null
        || !lockedCameraId.equals(cameraConfig.cameraId)
        || sessionId != cameraConfig.lensFacing) {
      return;
    }
    var currentTime = android.os.SystemClock.uptimeMillis();
    if (!timing.isDue(expectedGeneration, currentTime)) {
      // The runnable fired before the deadline, so it is posted again for the time that remains.
      scheduleContinuousTimeout(expectedGeneration, cameraConfig);
      return;
    }
    // The deadline is read before the gate is cleared so it can still be logged.
    long timeoutAt = timing.readyAt;
    continuousTimeout = null;
    timing.generation = -1L;
    timing.readyAt = -1L;
    timing.cancelled = false;
    MeteringState holder = stateHolder;
    MeteringState reset;
    synchronized (holder) {
      // The holder is reset only if it is still this continuous point; otherwise a snapshot of its
      // current state is published unchanged.
      if (holder.version == expectedGeneration && holder.state == 2) {
        reset = (MeteringState) holder.resetMetering(1).primary;
      } else {
        reset = (MeteringState) holder.buildResult().primary;
      }
    }
    lockedCameraId = null;
    sessionId = -1;
    generation = -1L;
    tagRequest(reset.version, cameraConfig);
    resetMetering(cameraConfig);
    var applied = cameraConfig.primaryTarget.owner.updateRepeatingRequest("pointOfInterestAutoTimeout");
    host.publishState(reset);
    Logger.info(
        "CameraPOI",
        "continuous POI timed out: generation="
            + expectedGeneration
            + ", deadlineUptimeMs="
            + timeoutAt
            + ", handledUptimeMs="
            + currentTime
            + ", camera="
            + cameraConfig.cameraId
            + ", session="
            + cameraConfig.lensFacing
            + ", requestApplied="
            + applied);
  }

  /**
   * Applies a finished lock. The synchronized block serializes it with the other synchronized
   * entry points, and the guard drops completions from an older generation, another camera or
   * session, or a lock that is no longer in progress.
   */
  public void onLockComplete(long expectedGeneration, CameraConfig cameraConfig, String reason) {
    synchronized (this) {
      var pre = stateHolder.snapshot();
      if (pre.state != 3
          || pre.version != expectedGeneration
          || generation != expectedGeneration
          || lockedCameraId == null
          || !lockedCameraId.equals(cameraConfig.cameraId)
          || sessionId != cameraConfig.lensFacing) {
        return;
      }

      // The locked set is copied before clearLock below empties it.
      var components = lockedComponents.isEmpty() ? EnumSet.noneOf(MeteringMode.class) : EnumSet.copyOf(lockedComponents);
      if (components.isEmpty()) {
        Logger.warn(
            "CameraPOI",
            "locking POI failed: reason="
                + reason
                + ", generation="
                + expectedGeneration
                + ", expected="
                + expectedComponents);
        fallbackReset(cameraConfig);
        return;
      }
      var snapshot = (MeteringState) stateHolder.acknowledgeLock(expectedGeneration, components).primary;
      if (!restoreComponents(snapshot, cameraConfig)) {
        fallbackReset(cameraConfig);
        return;
      }

      tagRequest(snapshot.version, cameraConfig);
      // The lock timeout and the listener are stopped only after the locked state has been written
      // into the builder.
      clearLock();

      if (!cameraConfig.primaryTarget.owner.updateRepeatingRequest("pointOfInterestLocked:" + reason)) {
        fallbackReset(cameraConfig);
        return;
      }

      host.publishState(snapshot);
      Logger.info(
          "CameraPOI",
          "locked POI accepted: camera="
              + cameraConfig.cameraId
              + ", session="
              + cameraConfig.lensFacing
              + ", generation="
              + snapshot.version
              + ", reason="
              + reason
              + ", components="
              + snapshot.flags
              + ", aeLock="
              + cameraConfig.requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK)
              + ", afMode="
              + cameraConfig.requestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
    }
  }

  /**
   * Abandons any point or lock, resets the holder, and pushes center-point metering to the
   * repeating request. The result of that push is ignored because no further fallback exists.
   */
  public void fallbackReset(CameraConfig cameraConfig) {
    clearLock();
    cancelTimeouts(/* clearContinuous= */ true);
    var snapshot = (MeteringState) stateHolder.resetMetering(8).primary;
    lockedCameraId = null;
    sessionId = -1;
    generation = -1L;
    tagRequest(snapshot.version, cameraConfig);
    resetMetering(cameraConfig);
    cameraConfig.primaryTarget.owner.updateRepeatingRequest("pointOfInterestFailureFallback");
    host.publishState(snapshot);
  }

  /**
   * Removes the pending continuous runnable. With clearContinuous set it also erases the deadline,
   * and a later scheduleContinuousTimeout then posts nothing.
   */
  public void cancelTimeouts(boolean clearContinuous) {
    if (continuousTimeout != null) {
      handler.removeCallbacks(continuousTimeout);
      continuousTimeout = null;
    }
    if (clearContinuous) {
      timing.generation = -1L;
      timing.readyAt = -1L;
      timing.cancelled = false;
    }
  }

  /**
   * Tears down a lock in progress: removes the lock timeout, stops metadata delivery for locking,
   * and empties every component set so a later result cannot count toward a finished lock.
   */
  public void clearLock() {
    if (lockTimeout != null) {
      handler.removeCallbacks(lockTimeout);
      lockTimeout = null;
    }
    ((CameraController) host.controller).setMetadataListener(LockMode.POINT_OF_INTEREST_LOCKING, false);
    expectedComponents.clear();
    lockedComponents.clear();
    aeLockRequested = false;
    lastAfState = null;
    lastAeState = null;
    reportedComponents.clear();
  }

  /**
   * Posts the continuous timeout for the time left before the gate's deadline, and only when the
   * gate belongs to this generation and is not cancelled. With readyAt 5000 and now 4200 the delay
   * is 800 ms; at 5300 it is 0, so the timeout runs on the next main-loop turn.
   */
  public void scheduleContinuousTimeout(long generation, @Nullable CameraConfig cameraConfig) {
    cancelTimeouts(/* clearContinuous= */ false);
    var currentTime = android.os.SystemClock.uptimeMillis();
    var delay =
        timing.generation == generation
                && !timing.cancelled
                && timing.readyAt != -1L
            ? Math.max(0L, timing.readyAt - currentTime)
            : -1L;
    if (delay != -1L && cameraConfig != null) {
      continuousTimeout =
          new androidx.media3.common.video.d_2(
              this,
              generation,
              cameraConfig,
              2);
      handler.postDelayed(continuousTimeout, delay);
    }
  }

  /**
   * Every request built from this builder afterwards carries this generation and config until the
   * builder is tagged again.
   */
  public static void tagRequest(long generation, CameraConfig c) {
    c.requestBuilder.setTag(new CameraSnapshot(generation, c));
  }

  // Maps a preview-space point to a metering region on the sensor's active area.
  public static MeteringRectangle buildMeteringRect(float x, float y, CameraConfig c) {
    // Worked example: rotation 90, preview 1920x1080 and a 1080x2400 view give sensor sides
    // 1080x1920 and f=max(1, 1.25)=1.25, so the scaled frame is 1350x2400 and left=135. A tap at
    // (0,0) becomes ux=0.1, uy=0, which rotates to sx=0, sy=0.9.
    var rot = c.rotation;
    var ps = c.previewSize;
    var needSwap = (rot == 90 || rot == 270);
    var sensorW = needSwap ? ps.getHeight() : ps.getWidth();
    var sensorH = needSwap ? ps.getWidth() : ps.getHeight();
    var txtureW = c.width;
    var txtureH = c.height;
    // Each side is clamped to at least 1 so an unsized view or preview cannot cause a division by
    // zero.
    var bufferW = (float) Math.max(1, txtureW);
    var byfferH = (float) Math.max(1, txtureH);
    var sensorWF = (float) Math.max(1, sensorW);
    var sensorHF = (float) Math.max(1, sensorH);
    // The larger factor scales the sensor frame to cover the view, as in a center crop. left and
    // top are the overflow cut off on each side, and they are added back to map a view point into
    // the full frame.
    var f = Math.max(bufferW / sensorWF, byfferH / sensorHF);
    var scaledW = sensorWF * f;
    var scaledH = sensorHF * f;
    var left = (scaledW - bufferW) / 2f;
    var top = (scaledH - byfferH) / 2f;
    var ux = Math.max(0f, Math.min(1f, (x + left) / scaledW));
    var uy = Math.max(0f, Math.min(1f, (y + top) / scaledH));
    float sx;
    float sy;
    // Normalizes negative or wrapped rotations, so -90 is handled like 270. Rotations that are not
    // multiples of 90 are used unchanged.
    var rotDeg = ((rot % 360) + 360) % 360;
    if (rotDeg == 90) {
      sx = uy;
      sy = 1f - ux;
    } else if (rotDeg == 270) {
      sx = 1f - uy;
      sy = ux;
    } else if (rotDeg == 180) {
      sx = 1f - ux;
      sy = 1f - uy;
    } else {
      sx = ux;
      sy = uy;
    }
    var active = getActiveArea(c);
    var rect =
        CameraPolicy.computeMeteringRect(
            new Offset2F(sx, sy),
            new Quad(active.left, active.top, active.right, active.bottom));
    // Width and height are kept at least 1 so a degenerate rectangle still covers one pixel.
    return new MeteringRectangle(
        rect.first,
        rect.second,
        Math.max(1, rect.third - rect.first),
        Math.max(1, rect.fourth - rect.second),
        MeteringRectangle.METERING_WEIGHT_MAX);
  }

  /**
   * Picks CONTINUOUS_PICTURE when it is available, then AUTO, then OFF, for lenses without
   * autofocus.
   */
  public static void applyFocusMode(CameraConfig c) {
    var ch = c.characteristics;
    var b = c.requestBuilder;
    var afModes = ch.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    if (containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
      b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
    } else if (containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
      b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
    } else {
      b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
    }
  }

  /**
   * A null mode list, as returned for a missing characteristic, counts as not containing the mode.
   */
  public static boolean containsMode(@Nullable int[] modes, int mode) {
    if (modes != null) {
      for (var m : modes) {
        if (m == mode) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Moves a continuous point without locking. The returned set holds the regions actually written,
   * and an empty result tells callers nothing was applied and the builder's lock and trigger
   * fields were left untouched.
   */
  public static EnumSet<MeteringMode> applyPointOfInterest(float x, float y, CameraConfig cameraConfig) {
    var rect = buildMeteringRect(x, y, cameraConfig);
    var builder = cameraConfig.requestBuilder;
    var afApplied = applyAfRegion(cameraConfig, rect);
    var aeApplied = applyAeRegion(cameraConfig, rect);
    if (!afApplied && !aeApplied) {
      return EnumSet.noneOf(MeteringMode.class);
    }
    builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
    builder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
    applyFocusMode(cameraConfig);
    var applied = EnumSet.noneOf(MeteringMode.class);
    if (afApplied) {
      applied.add(MeteringMode.AF);
    }
    if (aeApplied) {
      applied.add(MeteringMode.AE);
    }
    return applied;
  }

  /**
   * Meters at the center of the active area, with AE unlocked and focus back on automatic.
   */
  public static void resetMetering(CameraConfig c) {
    var ar = getActiveArea(c);
    var rect =
        CameraPolicy.computeMeteringRect(
            new Offset2F(0.5f, 0.5f),
            new Quad(ar.left, ar.top, ar.right, ar.bottom));
    var mr =
        new MeteringRectangle(
            rect.first,
            rect.second,
            Math.max(1, rect.third - rect.first),
            Math.max(1, rect.fourth - rect.second),
            MeteringRectangle.METERING_WEIGHT_MAX);
    applyAfRegion(c, mr);
    applyAeRegion(c, mr);
    c.requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
    c.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, 0);
    applyFocusMode(c);
  }

  /**
   * Returns false without touching the builder when the device supports no AF regions, because
   * setting regions such a device does not accept has no effect.
   */
  public static boolean applyAfRegion(CameraConfig cameraConfig, MeteringRectangle rect) {
    var maxAf =
        cameraConfig.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    if (maxAf == null || maxAf <= 0) {
      return false;
    }
    cameraConfig.requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] {rect});
    return true;
  }

  public static boolean applyAeRegion(CameraConfig cameraConfig, MeteringRectangle rect) {
    var maxAe =
        cameraConfig.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
    if (maxAe == null || maxAe <= 0) {
      return false;
    }
    cameraConfig.requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] {rect});
    return true;
  }

  /**
   * Region coordinates must match the array the request uses. The pre-correction array is chosen
   * only when distortion correction is explicitly off, and 0,0,1,1 is the fallback when neither
   * array size is reported.
   */
  public static Rect getActiveArea(CameraConfig c) {
    var ch = c.characteristics;
    var b = c.requestBuilder;
    Rect active;
    var distMode =
        b.get(CaptureRequest.DISTORTION_CORRECTION_MODE);
    if (distMode != null
        && distMode == CaptureRequest.DISTORTION_CORRECTION_MODE_OFF
        && ch.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE) != null) {
      active = new Rect(ch.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE));
    } else if (ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) != null) {
      active = new Rect(ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
    } else {
      active = new Rect(0, 0, 1, 1);
    }
    var crop =
        b.get(CaptureRequest.SCALER_CROP_REGION);
    // A crop region is used only when it lies fully inside the active area; otherwise regions are
    // computed against the whole area.
    return crop != null && active.contains(crop) ? new Rect(crop) : active;
  }
}
