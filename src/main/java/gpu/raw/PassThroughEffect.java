/*
 * Effect subtype with no members of its own, used through the single INSTANCE.
 */
package gpu.raw;

public final class PassThroughEffect extends Effect {
   public static final PassThroughEffect INSTANCE = new PassThroughEffect();
}
