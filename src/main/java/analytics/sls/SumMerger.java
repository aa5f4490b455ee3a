/*
 * Adds two boxed Integers, so 2 and 3 give 5; a null argument fails on unboxing.
 */
package analytics.sls;

import java.util.function.BiFunction;

public final class SumMerger implements BiFunction {

   public Object apply(Object first, Object second) {
      return Integer.sum((Integer)first, (Integer)second);
   }
}
