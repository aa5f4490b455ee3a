/*
 * Static helpers for the camera code. They map integer codes to names for logs and append values
 * to StringBuilders in fixed orders, some logging the result through Logger.info under a given
 * tag. They also provide a checked decrement and a copy of a short integer sequence. Several
 * builders place their arguments in an output order that differs from the parameter order, so
 * traces below show the resulting text.
 */
package app.camera;

import app.util.Logger;

/**
 * Shared string-building, logging and enum-name helpers.
 */
public abstract class Strings {
    /**
     * Codes 1 to 8 map to reason names; any other code, including 0, gives the four-character text
     * "null", not a null reference.
     */
    public static String describeCloseReason(int openToken) {
        switch (openToken) {
            case 1:
                return "AUTO_TIMEOUT";
            case 2:
                return "APP_BACKGROUND";

            case 3:
                return "PAGE_CONTEXT_CHANGED";
            case 4:
                return "CAMERA_FACING_CHANGED";
            case 5:
                return "CAMERA_MODE_CHANGED";
            case 6:
                return "PHYSICAL_LENS_CHANGED";

            case 7:
                return "CAMERA_SESSION_CHANGED";
            case 8:
                return "CONFIGURATION_FAILED";
            default:
                return "null";
        }
    }

    /**
     * Holds the values 1 through 33 in order; copyOfSequence reads from it.
     */
    public static final int[] SEQUENCE = new int[]{
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33
    };

    /**
     * Copies the first count values: copyOfSequence(3) gives {1, 2, 3}. A count above 33 makes
     * arraycopy throw IndexOutOfBoundsException, and a negative count throws
     * NegativeArraySizeException.
     */
    public static int[] copyOfSequence(int count) {
        int[] arr = new int[count];
        System.arraycopy(SEQUENCE, 0, arr, 0, count);
        return arr;
    }


    /**
     * The integer goes after the string: concatIntSuffix(5, "id=") gives "id=5".
     */
    public static final String concatIntSuffix(int span, String id) {
        return (new StringBuilder(id)).append(span).toString();
    }

    public static final String concat(String left, String right) {
        return left + right;
    }


    /**
     * Returns the builder's whole content so far, not just the appended part.
     */
    public static final String appendIntChar(StringBuilder builder, int value, char ch) {
        builder.append(value);
        builder.append(ch);
        return builder.toString();
    }

    public static final String concat3(String a, String b, String c) {
        return (new StringBuilder(a)).append(b).append(c).toString();
    }

    public static final String concat4(String a, String b, String c, String d) {
        return (new StringBuilder(a)).append(b).append(c).append(d).toString();
    }

    public static final void appendFloatPair(StringBuilder builder, float first, String middle, float second, String suffix) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        builder.append(suffix);
    }

    public static final void appendIntPair(StringBuilder builder, int first, String middle, int second, String suffix) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        builder.append(suffix);
    }

    public static final String concatBuilder(String prefix, String suffix) {
        return (new StringBuilder(prefix)).append(suffix).toString();
    }

    /**
     * Appends the value, then logs the builder's whole content under tag; the builder keeps the
     * text.
     */
    public static final void logAppendInt(StringBuilder builder, String tag, int value) {
        builder.append(value);
        Logger.info(tag, builder.toString());
    }

    public static final void logAppendString(StringBuilder builder, String suffix, String tag) {
        builder.append(suffix);
        Logger.info(tag, builder.toString());
    }

    /**
     * The float comes before the suffix: value 1.5 with suffix "x" appends "1.5x".
     */
    public static final String appendStringFloat(StringBuilder builder, String suffix, float value) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static final void appendStrings(StringBuilder builder, String first, String second, String third, String suffix) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(suffix);

    }

    public static final void appendMixed(StringBuilder builder, String prefix, String middle, int value, String suffix) {
        builder.append(prefix);
        builder.append(middle);
        builder.append(value);
        builder.append(suffix);
    }

    public static final void logAppendBool(StringBuilder builder, boolean value, String tag) {
        builder.append(value);
        Logger.info(tag, builder.toString());
    }

    public static final void appendBoolPair(StringBuilder builder, boolean first, String middle, boolean second, String suffix) {
        builder.append(first);
        builder.append(middle);
        builder.append(second);
        builder.append(suffix);
    }

    public static final void logConcat(String left, String right, String tag) {
        Logger.info(tag, (new StringBuilder(left)).append(right).toString());
    }

    /**
     * The order is prefix, first, middle, second, suffix: buildIntPair(1, 2, "(", ",", ")") gives
     * "(1,2)".
     */
    public static final StringBuilder buildIntPair(int first, int second, String prefix, String middle, String suffix) {
        return (new StringBuilder(prefix)).append(first).append(middle).append(second).append(suffix);
    }

    /**
     * The id comes first, then span, then middle: buildIntString(3, "n=", ";") gives "n=3;".
     */
    public static final StringBuilder buildIntString(int span, String id, String middle) {
        return (new StringBuilder(id)).append(span).append(middle);
    }

    /**
     * The output order is id, prefix, middle, span, suffix: buildMixed(2, "a", "b", "c", "d")
     * gives "abc2d".
     */
    public static final StringBuilder buildMixed(int span, String id, String prefix, String middle, String suffix) {
        return (new StringBuilder(id)).append(prefix).append(middle).append(span).append(suffix);
    }

    public static final StringBuilder buildLongString(long checkVerticalOffsetSign, String id, String middle) {
        return (new StringBuilder(id)).append(checkVerticalOffsetSign).append(middle);
    }

    /**
     * The long is appended last: buildLongTail(7, "a", "b", "c") gives "abc7".
     */
    public static final StringBuilder buildLongTail(long checkVerticalOffsetSign, String id, String prefix, String middle) {
        return (new StringBuilder(id)).append(prefix).append(middle).append(checkVerticalOffsetSign);
    }

    // The same builders under the names other callers use.
    public static StringBuilder builderOf(long value, String prefix, String suffix) {
        return buildLongString(value, prefix, suffix);
    }

    public static StringBuilder startWithLong(long value, String prefix, String suffix) {
        return buildLongString(value, prefix, suffix);
    }

    /**
     * Delegates with the same order, so the value still lands after suffix: buildWithLong(7, "a",
     * "b", "c") gives "abc7".
     */
    public static StringBuilder buildWithLong(long value, String prefix, String middle, String suffix) {
        return buildLongTail(value, prefix, middle, suffix);
    }

    public static StringBuilder buildPairPrefix(int first, int second, String prefix, String middle, String suffix) {
        return buildIntPair(first, second, prefix, middle, suffix);
    }

    public static void appendAll(StringBuilder builder, int first, String middle, int second, String suffix) {
        appendIntPair(builder, first, middle, second, suffix);
    }

    public static final StringBuilder buildStrings(String first, String second, String third) {
        return (new StringBuilder(first)).append(second).append(third);
    }

    public static final StringBuilder buildStrings5(String first, String second, String third, String fourth, String fifth) {
        return (new StringBuilder(first)).append(second).append(third).append(fourth).append(fifth);
    }

    /**
     * Returns one less, e.g. 3 gives 2; only zero throws, as NullPointerException, while negative
     * values keep decreasing.
     */
    public static final int decrementChecked(int remainingTokens) {
        if (remainingTokens == 0) {
            throw null;
        } else {
            return remainingTokens - 1;
        }
    }

  /**
   * Only states 4 and 5 count as locked; 1 to 3 and 6 to 8 are not, and any other value throws
   * NullPointerException.
   */
  public static final boolean isLockedState(int transitionState) {
      switch(transitionState) {
          case 1:
          case 2:
          case 3:
              return false;
          case 4:
          case 5:
              return true;
          case 6:
          case 7:
          case 8:
              return false;
          default:
              throw null;
      }
  }

  /**
   * Codes 1 to 4 map to POI mode names; anything else gives the text "null".
   */
  public static final String describePoiMode(int poiMode) {
      switch(poiMode) {
          case 1:
              return "DEFAULT_CONTINUOUS";
          case 2:
              return "CONTINUOUS_POI";
          case 3:
              return "LOCKING_POI";
          case 4:
              return "LOCKED_POI";
          default:
              return "null";
      }
  }
}
