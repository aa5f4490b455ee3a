/*
 * Supplies a one-entry map whose result key is created when outcome.createdNew is true and reused
 * otherwise; both switch branches build the same map, so kind does not change the output.
 */
package pelnerex.gallery;

import java.util.function.Supplier;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ResultSupplier implements Supplier {
    public final int kind;
    public final AnimalCoAssetPendingCommit outcome;

    public ResultSupplier(AnimalCoAssetPendingCommit assetCommitHandle, int kind) {
        this.kind = kind;
        this.outcome = assetCommitHandle;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0: {
                return MapsKt.mapOf(TuplesKt.to("result", this.outcome.createdNew ? "created" : "reused"));
            }

            default: {
                return MapsKt.mapOf(TuplesKt.to("result", this.outcome.createdNew ? "created" : "reused"));
            }
        }
    }
}
