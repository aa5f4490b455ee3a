package animal.collage.snapshot;

/**
 * Entry in a creative sequence.
 */
public interface CreativeEntry {

    CreativeEffectId getData();

    /**
     * Position of this entry within its sequence.
     */
    int getIndex();
}
