package hashing;

/** Steps of generated hashCode code. */
public final class HashCodes {
    private HashCodes() {
    }

    /** Adds the boolean's hash to acc, then multiplies. */
    public static int mixBoolean(int acc, int multiplier, boolean value) {
        return (acc + Boolean.hashCode(value)) * multiplier;
    }
}
