package app.camera3;

import java.util.regex.Pattern;

/**
 * Validates rational strings of the form numerator/denominator whose parts fit in 32-bit integers.
 */
public abstract class RationalParser {
    /**
     * Allows an optional minus sign on the numerator only; the denominator must start with a digit
     * from 1 to 9, so zero and leading-zero denominators fail here.
     */
    public static final Pattern RATIONAL_PATTERN = Pattern.compile("^-?[0-9]+/[1-9][0-9]*$");

    /**
     * Returns the trimmed input when valid, else null: " 3/2 " gives "3/2", "2147483648/1" fails
     * the int range and "1/0" fails the pattern.
     */
    public static String parseRational(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (!RATIONAL_PATTERN.matcher(trimmed).matches()) {
            return null;
        }

        String[] parts = trimmed.split("/", -1);
        try {
            long numerator = Long.parseLong(parts[0]);
            long denominator = Long.parseLong(parts[1]);
            if (numerator < Integer.MIN_VALUE || numerator > Integer.MAX_VALUE
                    || denominator > Integer.MAX_VALUE) {
                return null;
            }
            return trimmed;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
