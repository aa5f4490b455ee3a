package diagnostics;

import java.util.function.LongUnaryOperator;

/** Adds one; free of side effects, as AtomicLong.updateAndGet requires. */
public final class IncrementOperator implements LongUnaryOperator {
    @Override
    public long applyAsLong(long value) {
        return value + 1L;
    }
}
