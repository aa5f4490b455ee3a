package gpu.raw;

/**
 * A separate type from BypassFilter, so instanceof checks can tell the two apart.
 */
public final class NullFilter extends Effect {
    /** Shared instance; NullFilter has no fields. */
    public static final NullFilter instance = new NullFilter();
}
