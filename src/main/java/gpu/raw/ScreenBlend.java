package gpu.raw;

/** Screen blend with a fixed alpha of 0.5. */
public final class ScreenBlend extends Effect {

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        // Alpha is fixed, so any two ScreenBlend instances are equal.
        return this == obj || (obj instanceof ScreenBlend && Float.compare(0.5F, 0.5F) == 0);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // A constant hash, consistent with every instance being equal.
        return Float.hashCode(0.5F);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "ScreenBlend(alpha=0.5)";
    }
}
