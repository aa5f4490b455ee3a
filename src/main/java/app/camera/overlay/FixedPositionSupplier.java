/*
 * Returns one fixed long both as a player position and as the sample-count limit for bandwidth
 * eviction.
 */
package app.camera.overlay;

import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.exoplayer.upstream.experimental.SlidingWeightedAverageBandwidthStatistic;

import java.util.Deque;

public final class FixedPositionSupplier implements SimpleBasePlayer.PositionSupplier, SlidingWeightedAverageBandwidthStatistic.SampleEvictionFunction {

    public final long position;

    public FixedPositionSupplier(final long position) {
        this.position = position;
    }

    @Override
    public final long get() {
        return this.position;
    }

    @Override
    public final boolean shouldEvictSample(final Deque samples) {
        // With position 10, a deque of 10 samples evicts and one of 9 does not; position 0 or less
        // always evicts.
        return samples.size() >= this.position;
    }
}
