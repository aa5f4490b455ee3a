package com.google.protobuf;

import java.util.List;
import java.util.function.ToIntFunction;

import analytics.sls.StoredRecord;

/**
 * The sizes the analytics log cache adds up: kind 2 counts a file's records, every other kind
 * (3, 4, 5) gives a record's payload bytes.
 */
public final class a_2 implements ToIntFunction<Object> {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public int applyAsInt(Object value) {
        if (kind == 2) {
            return ((List<?>) value).size();
        }
        return ((StoredRecord) value).payload.length;
    }
}
