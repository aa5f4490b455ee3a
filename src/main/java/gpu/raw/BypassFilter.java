/*
 * Stateless Effect used through one shared instance with no fields.
 */
package gpu.raw;

public final class BypassFilter extends Effect {

    public static final BypassFilter instance = new BypassFilter();
}
