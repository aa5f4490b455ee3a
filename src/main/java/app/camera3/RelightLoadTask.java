/*
 * Loads the relight input for one file and posts the outcome to the main thread. It fetches or
 * builds the cached input and reads the image info, pairing the two; any Throwable replaces the
 * pair as the outcome. Either outcome goes to a RelightPlanResultTask together with the same
 * cancellation signal, start time and flag.
 */
package app.camera3;

import ai.ellalin.lumaq.PolaroidRelightActivity;
import ai.ellalin.lumaq.relight.RelightCancellationSignal;

import app.imaging.ImageUtils;
import app.relight.RelightInputCache;
import app.util.ThreadPools;

import java.io.File;
import java.lang.ref.WeakReference;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.TuplesKt;

public final class RelightLoadTask implements Runnable {
    public final PolaroidRelightActivity activity;
    public final File file;
    public final RelightCancellationSignal cancelSignal;
    public final long startTime;
    public final boolean flagE;

    public RelightLoadTask(PolaroidRelightActivity activity, File file, RelightCancellationSignal cancelSignal, long startTime, boolean flagE) {
        this.activity = activity;
        this.file = file;
        this.cancelSignal = cancelSignal;
        this.startTime = startTime;
        this.flagE = flagE;
    }

    @Override
    public final void run() {
        PolaroidRelightActivity activity = this.activity;
        File file = this.file;
        RelightCancellationSignal cancelSignal = this.cancelSignal;
        long startTime = this.startTime;
        boolean flagE = this.flagE;
        WeakReference reference = PolaroidRelightActivity.activeInstance;
        Object outcome;
        try {
            Result.Companion companion = Result.Companion;
            // The cache call runs first and receives the cancellation signal; if it throws, the
            // image info is never read.
            outcome = TuplesKt.to(RelightInputCache.INSTANCE.getOrCreateInput(file, cancelSignal), ImageUtils.readImageInfo(file));
        } catch (Throwable loadFailure) {
            Result.Companion companion = Result.Companion;
            outcome = loadFailure;
        }
        // Posted after a failure too, so each run hands exactly one outcome to the main thread.
        ThreadPools.postToMain(new RelightPlanResultTask(cancelSignal, activity, file, outcome, startTime, flagE));
    }
}
