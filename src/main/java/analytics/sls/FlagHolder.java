/*
 * Immutable holder for one boolean fixed at construction.
 */
package analytics.sls;

public final class FlagHolder {

   public final boolean enabled;

   public FlagHolder(boolean enabled) {
      this.enabled = enabled;
   }
}
