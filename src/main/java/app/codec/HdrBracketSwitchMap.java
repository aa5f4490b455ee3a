package app.codec;

public abstract class HdrBracketSwitchMap {
    public static final int[] $SwitchMap$codec$HdrWireType;

    static {
        // Sized to the HdrWireType constant count so every ordinal is a valid index. A slot left
        // at zero maps to no branch.
        int[] iArr = new int[HdrWireType.values().length];
        try {
            HdrWireType hdrWireType = HdrWireType.HDR_BRACKET;
            iArr[1] = 1;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime; leave the slot unmapped
        }
        try {
            HdrWireType hdrWireType = HdrWireType.HDR_BRACKET;
            iArr[0] = 2;
        } catch (NoSuchFieldError e) {
            // constant missing at runtime; leave the slot unmapped
        }
        $SwitchMap$codec$HdrWireType = iArr;
    }
}
