/*
 * Immutable record of four flags, exists and decodable, for the normal output and for the
 * base-colour output. Equality and hashing cover all four flags.
 */
package app.relight;

import hashing.HashCodes;

public final class RelightResult2 {
    public final boolean normalExists;
    public final boolean normalDecodable;
    public final boolean baseColorExists;
    public final boolean baseColorDecodable;

    public RelightResult2(boolean z, boolean z2, boolean z3, boolean z4) {
        this.normalExists = z;
        this.normalDecodable = z2;
        this.baseColorExists = z3;
        this.baseColorDecodable = z4;
    }

    /**
     * Only the two exists flags have getters. The decodable flags are read through their public
     * fields.
     */
    public final boolean getBaseColorExists() {
        return this.baseColorExists;
    }

    public final boolean getNormalExists() {
        return this.normalExists;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RelightResult2)) {
            return false;
        }
        RelightResult2 relightResult2 = (RelightResult2) obj;
        return this.normalExists == relightResult2.normalExists && this.normalDecodable == relightResult2.normalDecodable && this.baseColorExists == relightResult2.baseColorExists && this.baseColorDecodable == relightResult2.baseColorDecodable;
    }

    public final int hashCode() {
        // The flags are folded in declaration order with 31 as the factor, and the last flag's
        // hash is added directly. Records with equal flags therefore hash alike.
        int partial = HashCodes.mixBoolean(HashCodes.mixBoolean(Boolean.hashCode(this.normalExists) * 31, 31, this.normalDecodable), 31, this.baseColorExists);
        return Boolean.hashCode(this.baseColorDecodable) + partial;
    }

    /**
     * The text starts with "Result(", not the class name, so log lines show that prefix.
     */
    public final String toString() {
        return "Result(normalExists=" + this.normalExists + ", normalDecodable=" + this.normalDecodable + ", baseColorExists=" + this.baseColorExists
                + ", baseColorDecodable=" + this.baseColorDecodable + ")";
    }
}
