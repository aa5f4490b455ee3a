/*
 * Immutable pair of an owner string and an epoch number.
 */
package analytics.sls;

public final class OwnerEpoch {

   public final String owner;
   public final long epoch;

   public OwnerEpoch(String owner, long epoch) {
      this.owner = owner;
      this.epoch = epoch;
   }
}
