package gpu.raw;

/**
 * One stage of the normal-filter pipeline. The subclasses name the passes that the filter task
 * runs in list order.
 */
public abstract class Effect {
}
