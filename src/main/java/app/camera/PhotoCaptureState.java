/*
 * Holds both the payload of one finished photo capture and the state of its capture overlay. The
 * payload constructor turns its inputs into unmodifiable lists and a copied metadata map. It uses
 * nonEmptyPayloads, which drops null or empty arrays and falls back to the single primary array.
 * Separate atomic counters are bumped through bumpCounter and read together by snapshot into a
 * CaptureStats tagged with a generation. The view fields, filled by the view constructor, drive a
 * looping spinner, a deferred hide callback and a reset of the FX and loader views.
 */
package app.camera;

import app.render.RawSensorFrame;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.album2.DeferredActionRunnable;

import diagnostics.CaptureStats;
import diagnostics.IncrementOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class PhotoCaptureState {
    // Counters read by snapshot()
    public final AtomicLong jpegBytes    = new AtomicLong();
    public final AtomicLong rawBytes     = new AtomicLong();
    public final AtomicLong previewBytes = new AtomicLong();
    public final AtomicLong rawPayloads  = new AtomicLong();
    public final AtomicLong rawExtras    = new AtomicLong();
    public final AtomicLong previewPayloads = new AtomicLong();
    public final AtomicLong previewExtras   = new AtomicLong();
    public final AtomicLong metadata        = new AtomicLong();

    // Captured data
    public byte[] rawBytesValue;
    /**
     * The payload constructor fills these with unmodifiable lists and a copied map. The other two
     * constructors leave them null, so the getters can return null.
     */
    public byte[] jpegBytesValue;
    public byte[] previewBytesValue;
    public List<byte[]> rawPayloadsValue;
    public List<byte[]> previewPayloadsValue;
    public List<RawSensorFrame> rawExtrasValue;
    public List<RawSensorFrame> previewExtrasValue;
    public Map<String, Object> metadataValue;

    /**
     * updateAndGet retries until its update lands, so concurrent bumps don't overwrite each other.
     */
    public static void bumpCounter(AtomicLong counter) {
        counter.updateAndGet(new IncrementOperator());
    }

    /**
     * Each counter is read separately, so the snapshot is not atomic across counters: a bump made
     * between two reads can appear in one count but not in another.
     */
    public CaptureStats snapshot(int generation) {
        long jpeg = ((AtomicLong)jpegBytes).get();
        long raw = ((AtomicLong)rawBytes).get();
        long preview = ((AtomicLong)previewBytes).get();
        long rawPayloads = ((AtomicLong)this.rawPayloads).get();
        long rawExtras = ((AtomicLong)this.rawExtras).get();
        long previewPayloads = ((AtomicLong)this.previewPayloads).get();
        long previewExtras = ((AtomicLong)this.previewExtras).get();
        long metadata = ((AtomicLong)this.metadata).get();
        return new CaptureStats(
                jpeg,
                raw,
                preview,
                rawPayloads,
                rawExtras,
                previewPayloads,
                previewExtras,
                metadata,
                generation);
    }

    // Capture overlay views and their animations
    public ObjectAnimator rotator = null;
    public ObjectAnimator fxAnimator = null;
    public DeferredActionRunnable hideCallback = null;
    public View overlayView;
    public ImageView spinnerView;
    public View previewContainer;
    public View captureLoader;
    public View captureFx;

    public PhotoCaptureState() {
    }

    public PhotoCaptureState(View overlayView, ImageView spinnerView, View previewContainer, View captureLoader, View captureFx) {
        this.overlayView = overlayView;
        this.spinnerView = spinnerView;
        this.previewContainer = previewContainer;
        this.captureLoader = captureLoader;
        this.captureFx = captureFx;
    }

    /**
     * Without a spinner view this does nothing. Otherwise the animator is created once: a full
     * counter-clockwise turn (0 to -360 degrees) every 720 ms, at constant speed and repeating
     * forever.
     */
    public void startSpinner() {
        if (this.spinnerView == null) {
            return;
        }
        if (this.rotator == null) {
            this.rotator = ObjectAnimator.ofFloat(this.spinnerView, View.ROTATION, new float[]{0.0f, -360.0f});
            this.rotator.setDuration(720L);
            this.rotator.setRepeatCount(ValueAnimator.INFINITE);
            this.rotator.setInterpolator(new LinearInterpolator());
        }
        // A running animator is left alone so repeat calls don't restart the turn; rotation is
        // reset to zero before each fresh start.
        if (!this.rotator.isRunning()) {
            this.spinnerView.setRotation(0.0f);
            this.rotator.start();
        }
    }

    /**
     * Removes the pending hide runnable from the overlay's queue when both exist. The reference is
     * always cleared, so a second call does nothing.
     */
    public void cancelHideCallback() {
        if (this.overlayView != null && this.hideCallback != null) {
            this.overlayView.removeCallbacks(this.hideCallback);
        }
        this.hideCallback = null;
    }

    /**
     * Each step is skipped when its object is null. The loader is set to GONE, so it also stops
     * taking layout space.
     */
    public void resetViews() {
        if (this.fxAnimator != null) {
            this.fxAnimator.cancel();
            this.fxAnimator = null;
        }
        if (this.captureFx != null) {
            this.captureFx.setTranslationX(0.0f);
        }
        if (this.captureLoader != null) {
            this.captureLoader.setVisibility(View.GONE);
        }
    }

    /**
     * Example: payloads [null, empty, A] with primary P gives [A]. A null or all-empty list with P
     * gives [P]. If P is also null or empty, the result is empty. Surviving payloads keep their
     * order.
     */
    public static ArrayList<byte[]> nonEmptyPayloads(byte[] primary, List<byte[]> payloads) {
        ArrayList<byte[]> accepted = new ArrayList<>();
        if (payloads != null) {
            for (byte[] payload : payloads) {
                if (payload != null && payload.length > 0) {
                    accepted.add(payload);
                }
            }
        }
        if (accepted.isEmpty() && primary != null && primary.length > 0) {
            accepted.add(primary);
        }
        return accepted;
    }

    public byte[] getJpegBytes() {
        return this.jpegBytesValue;
    }

    public byte[] getRawBytes() {
        return this.rawBytesValue;
    }

    public List<byte[]> getRawPayloads() {
        return this.rawPayloadsValue;
    }

    public List<RawSensorFrame> getRawExtras() {
        return this.rawExtrasValue;
    }

    public byte[] getPreviewBytes() {
        return this.previewBytesValue;
    }

    public List<byte[]> getPreviewPayloads() {
        return this.previewPayloadsValue;
    }

    public List<RawSensorFrame> getPreviewExtras() {
        return this.previewExtrasValue;
    }

    /**
     * Byte arrays are kept by reference. The lists are rebuilt and wrapped unmodifiable, so
     * changes the caller later makes to its own lists don't show here.
     */
    public PhotoCaptureState(byte[] jpeg, byte[] raw, LinkedHashMap<String, ?> metadata, List<byte[]> rawPayloads,
            List<RawSensorFrame> rawExtras, byte[] preview, List<byte[]> previewPayloads,
            List<RawSensorFrame> previewExtras) {
        this.jpegBytesValue = jpeg;
        this.rawBytesValue = raw;
        this.rawPayloadsValue = Collections.unmodifiableList(nonEmptyPayloads(raw, rawPayloads));
        // Null frames are dropped; unlike the byte payloads, there is no fallback when none
        // remain.
        ArrayList<RawSensorFrame> acceptedRawExtras = new ArrayList<>();
        if (rawExtras != null) {
            for (RawSensorFrame extra : rawExtras) {
                if (extra != null) {
                    acceptedRawExtras.add(extra);
                }
            }
        }
        this.rawExtrasValue = Collections.unmodifiableList(acceptedRawExtras);
        this.previewBytesValue = preview;
        this.previewPayloadsValue = Collections.unmodifiableList(nonEmptyPayloads(preview, previewPayloads));
        ArrayList<RawSensorFrame> acceptedPreviewExtras = new ArrayList<>();
        if (previewExtras != null) {
            for (RawSensorFrame extra : previewExtras) {
                if (extra != null) {
                    acceptedPreviewExtras.add(extra);
                }
            }
        }
        this.previewExtrasValue = Collections.unmodifiableList(acceptedPreviewExtras);
        // A null map becomes an empty one. The copy keeps the caller's insertion order.
        Map<String, ?> source = metadata == null ? Collections.<String, Object>emptyMap() : metadata;
        this.metadataValue = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(source));
    }
}
