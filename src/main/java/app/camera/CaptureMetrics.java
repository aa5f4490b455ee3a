/*
 * Immutable snapshot of frame-pipeline counters, seven long totals and three int values, that
 * exists to be logged through toString.
 */
package app.camera;

public final class CaptureMetrics {
    public final long drops, overwritten, bufferResize, uvFast, planar, published, rendered;
    public final int writing, queued, rendering;

    /**
     * Arguments are positional and the first seven are all long, so two swapped values still
     * compile; keep callers in this exact order.
     */
    public CaptureMetrics(long drops, long overwritten, long bufferResize, long uvFast,
                   long planar, long published,long rendered, int writing, int queued, int rendering) {
        this.drops = drops;
        this.overwritten = overwritten;
        this.bufferResize = bufferResize;
        this.uvFast = uvFast;
        this.planar = planar;
        this.published = published;
        this.rendered = rendered;
        this.writing = writing;
        this.queued = queued;
        this.rendering = rendering;
    }

    @Override
    public String toString() {
        // Prints the fields in declaration order under the label Metrics.
        return "Metrics{" +
                "drops=" + drops +
                ", overwritten=" + overwritten +
                ", bufferResize=" + bufferResize +
                ", uvFast=" + uvFast +
                ", planar=" + planar +
                ", published=" + published +
                ", rendered=" + rendered +
                ", writing=" + writing +
                ", queued=" + queued +
                ", rendering=" + rendering +
                '}';
    }
}
