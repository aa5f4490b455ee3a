/*
 * Builds three fixed layouts of 20 seeds each at class load, plus an int copy of the sparkle
 * character ids and the list of sizes in use. Each seed takes a quadrant region, an x and a y
 * fraction, and a size. Every layout places five seeds per region in the same order: top-left,
 * top-right, bottom-left, then bottom-right. The three layouts differ only by small shifts in
 * position and size.
 */
package app.postcard;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class PhotoLayouts {
   /**
    * The three layouts share one index scheme, so index i falls in the same region in each of
    * them.
    */
   public static final List layoutPrimary;
   public static final List layoutSecondary;
   public static final List layoutTertiary;
   public static final float[] fontSizesSp;
   public static final int[] dataIds;

   static {
      // Fixed arrays of 20 are filled by index and then turned into lists; an unfilled slot would
      // be left null.
      Seed[] primarySeeds = new Seed[20];
      Seed[] secondarySeeds = new Seed[20];
      Seed[] tertiarySeeds = new Seed[20];
      // Unboxes each element of SparkleDrawables.retroSparkleCharacters into a new int array, in
      // iteration order.
      dataIds = CollectionsKt.toIntArray((Collection)SparkleDrawables.retroSparkleCharacters);
      SparkleRegion topLeft = SparkleRegion.TOP_LEFT;
      SparkleRegion topRight = SparkleRegion.TOP_RIGHT;
      SparkleRegion bottomLeft = SparkleRegion.BOTTOM_LEFT;
      SparkleRegion bottomRight = SparkleRegion.BOTTOM_RIGHT;
      // Fractions stay inside their quadrant with 0.5 as the divide. Top-left seeds have x ≤ 0.38
      // and y ≤ 0.47, bottom-right seeds have x ≥ 0.58 and y ≥ 0.57. The fifth seed of each
      // quadrant is the largest, at 40.
      primarySeeds[0] = new Seed(topLeft, 0.1F, 0.12F, 28.0F);
      primarySeeds[1] = new Seed(topLeft, 0.29F, 0.18F, 20.0F);
      primarySeeds[2] = new Seed(topLeft, 0.18F, 0.32F, 24.0F);
      primarySeeds[3] = new Seed(topLeft, 0.38F, 0.4F, 20.0F);
      primarySeeds[4] = new Seed(topLeft, 0.08F, 0.47F, 40.0F);
      primarySeeds[5] = new Seed(topRight, 0.68F, 0.1F, 24.0F);
      primarySeeds[6] = new Seed(topRight, 0.89F, 0.2F, 28.0F);
      primarySeeds[7] = new Seed(topRight, 0.78F, 0.32F, 20.0F);
      primarySeeds[8] = new Seed(topRight, 0.6F, 0.41F, 24.0F);
      primarySeeds[9] = new Seed(topRight, 0.93F, 0.48F, 40.0F);
      primarySeeds[10] = new Seed(bottomLeft, 0.12F, 0.56F, 20.0F);
      primarySeeds[11] = new Seed(bottomLeft, 0.34F, 0.65F, 28.0F);
      primarySeeds[12] = new Seed(bottomLeft, 0.2F, 0.76F, 24.0F);
      primarySeeds[13] = new Seed(bottomLeft, 0.4F, 0.86F, 20.0F);
      primarySeeds[14] = new Seed(bottomLeft, 0.1F, 0.93F, 40.0F);
      primarySeeds[15] = new Seed(bottomRight, 0.66F, 0.57F, 24.0F);
      primarySeeds[16] = new Seed(bottomRight, 0.89F, 0.65F, 20.0F);
      primarySeeds[17] = new Seed(bottomRight, 0.75F, 0.77F, 28.0F);
      primarySeeds[18] = new Seed(bottomRight, 0.58F, 0.88F, 20.0F);
      primarySeeds[19] = new Seed(bottomRight, 0.91F, 0.94F, 40.0F);
      layoutPrimary = CollectionsKt.listOf(primarySeeds);
      // This is the same pattern shifted slightly; for example, seed 0 moves from (0.1, 0.12) at
      // size 28 to (0.09, 0.1) at size 24.
      secondarySeeds[0] = new Seed(topLeft, 0.09F, 0.1F, 24.0F);
      secondarySeeds[1] = new Seed(topLeft, 0.28F, 0.17F, 20.0F);
      secondarySeeds[2] = new Seed(topLeft, 0.16F, 0.3F, 28.0F);
      secondarySeeds[3] = new Seed(topLeft, 0.39F, 0.39F, 20.0F);
      secondarySeeds[4] = new Seed(topLeft, 0.08F, 0.46F, 40.0F);
      secondarySeeds[5] = new Seed(topRight, 0.7F, 0.09F, 20.0F);
      secondarySeeds[6] = new Seed(topRight, 0.91F, 0.18F, 24.0F);
      secondarySeeds[7] = new Seed(topRight, 0.8F, 0.3F, 28.0F);
      secondarySeeds[8] = new Seed(topRight, 0.61F, 0.4F, 20.0F);
      secondarySeeds[9] = new Seed(topRight, 0.93F, 0.47F, 40.0F);
      secondarySeeds[10] = new Seed(bottomLeft, 0.1F, 0.55F, 28.0F);
      secondarySeeds[11] = new Seed(bottomLeft, 0.35F, 0.64F, 20.0F);
      secondarySeeds[12] = new Seed(bottomLeft, 0.21F, 0.75F, 24.0F);
      secondarySeeds[13] = new Seed(bottomLeft, 0.41F, 0.85F, 20.0F);
      secondarySeeds[14] = new Seed(bottomLeft, 0.11F, 0.92F, 40.0F);
      secondarySeeds[15] = new Seed(bottomRight, 0.67F, 0.56F, 20.0F);
      secondarySeeds[16] = new Seed(bottomRight, 0.9F, 0.64F, 28.0F);
      secondarySeeds[17] = new Seed(bottomRight, 0.76F, 0.75F, 24.0F);
      secondarySeeds[18] = new Seed(bottomRight, 0.59F, 0.86F, 20.0F);
      secondarySeeds[19] = new Seed(bottomRight, 0.9F, 0.92F, 40.0F);
      layoutSecondary = CollectionsKt.listOf(secondarySeeds);
      // This pattern sits a little higher in the top half; for example, seed 5 is at y 0.06
      // against 0.1 in the primary layout, and each quadrant still ends with a size-40 seed.
      tertiarySeeds[0] = new Seed(topLeft, 0.11F, 0.07F, 24.0F);
      tertiarySeeds[1] = new Seed(topLeft, 0.31F, 0.15F, 20.0F);
      tertiarySeeds[2] = new Seed(topLeft, 0.17F, 0.28F, 28.0F);
      tertiarySeeds[3] = new Seed(topLeft, 0.39F, 0.39F, 20.0F);
      tertiarySeeds[4] = new Seed(topLeft, 0.07F, 0.46F, 40.0F);
      tertiarySeeds[5] = new Seed(topRight, 0.69F, 0.06F, 20.0F);
      tertiarySeeds[6] = new Seed(topRight, 0.9F, 0.17F, 28.0F);
      tertiarySeeds[7] = new Seed(topRight, 0.79F, 0.29F, 24.0F);
      tertiarySeeds[8] = new Seed(topRight, 0.6F, 0.4F, 20.0F);
      tertiarySeeds[9] = new Seed(topRight, 0.94F, 0.47F, 40.0F);
      tertiarySeeds[10] = new Seed(bottomLeft, 0.09F, 0.54F, 20.0F);
      tertiarySeeds[11] = new Seed(bottomLeft, 0.36F, 0.64F, 28.0F);
      tertiarySeeds[12] = new Seed(bottomLeft, 0.2F, 0.75F, 24.0F);
      tertiarySeeds[13] = new Seed(bottomLeft, 0.41F, 0.87F, 20.0F);
      tertiarySeeds[14] = new Seed(bottomLeft, 0.09F, 0.95F, 40.0F);
      tertiarySeeds[15] = new Seed(bottomRight, 0.68F, 0.55F, 24.0F);
      tertiarySeeds[16] = new Seed(bottomRight, 0.91F, 0.64F, 20.0F);
      tertiarySeeds[17] = new Seed(bottomRight, 0.76F, 0.76F, 28.0F);
      tertiarySeeds[18] = new Seed(bottomRight, 0.58F, 0.88F, 20.0F);
      tertiarySeeds[19] = new Seed(bottomRight, 0.92F, 0.95F, 40.0F);
      layoutTertiary = CollectionsKt.listOf(tertiarySeeds);
      // These are the four distinct seed sizes in ascending order; every size used in the three
      // layouts above is one of them.
      fontSizesSp = new float[]{20.0F, 24.0F, 28.0F, 40.0F};
   }
}
