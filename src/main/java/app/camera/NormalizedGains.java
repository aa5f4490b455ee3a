package app.camera;

/**
 * RGGB gains after undoing a Huawei R/B/G/G packing. repacked (also read as normalized) tells
 * whether the channels were moved; packingDetected tells whether the packing is known.
 */
public final class NormalizedGains {
    public final float red;
    public final float greenEven;
    public final float greenOdd;
    public final float blue;
    public final boolean repacked;
    public final boolean normalized;
    public final boolean packingDetected;

    public NormalizedGains(float red, float greenEven, float greenOdd, float blue, boolean repacked, boolean packingDetected) {
        this.red = red;
        this.greenEven = greenEven;
        this.greenOdd = greenOdd;
        this.blue = blue;
        this.repacked = repacked;
        this.normalized = repacked;
        this.packingDetected = packingDetected;
    }
}
