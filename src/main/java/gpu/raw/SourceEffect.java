/*
 * Effect subtype with no members of its own, reached through the shared INSTANCE.
 */
package gpu.raw;

public final class SourceEffect extends Effect {
   public static final SourceEffect INSTANCE = new SourceEffect();
}
