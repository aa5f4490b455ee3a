package processor;

/** Handles the command messages (register, unregister, status) that the vendor push service answers with. */
public interface CommandProcessor {
}
