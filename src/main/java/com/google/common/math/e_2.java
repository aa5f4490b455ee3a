/*
 * Combines two StatsAccumulator values by folding right into left and returning left, so left is
 * changed in place.
 */
package com.google.common.math;

import java.util.function.BinaryOperator;

public final class e_2 implements BinaryOperator<Object> {
    public e_2() {}

    @Override
    public final Object apply(Object left, Object right) {
        ((StatsAccumulator) left).addAll((StatsAccumulator) right); return left;
    }
}
