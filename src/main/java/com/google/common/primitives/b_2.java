/*
 * Feeds code points, as from String.codePoints, either into an ImmutableIntArray.Builder (type 0)
 * or, for any other type, into a StringBuilder as text fit for a file name.
 */
package com.google.common.primitives;

import java.util.function.IntConsumer;

import kotlin.text.StringsExtKt;

public final class b_2 implements IntConsumer {
    public final Object target;
    public final int type;

    public b_2(Object targetArg, int typeArg) {
        type = typeArg;
        target = targetArg;
    }

    @Override
    public final void accept(int codePoint) {
        boolean skipChar;
        switch (type) {
            case 0:
                ((ImmutableIntArray.Builder) target).add(codePoint);
                break;
            default:
                // Drops whitespace and replaces characters not allowed in file names with '-'.
                StringBuilder builder = (StringBuilder) target;
                skipChar = Character.isWhitespace(codePoint);
                if (!skipChar) {
                    // isSpaceChar also catches non-breaking spaces that isWhitespace lets through;
                    // for "a b:c" the builder gets "ab-c".
                    if (!Character.isSpaceChar(codePoint)) {
                        if ("/\\:?%*|\"<>".indexOf(codePoint) < 0) {
                            builder.appendCodePoint(codePoint);
                        } else {
                            builder.append('-');
                        }
                    }
                }
                break;
        }
    }
}
