package app.camera;

import java.util.ArrayList;

/**
 * Recent samples, oldest first.
 */
public final class SampleHistory {
    public final ArrayList<Object> entries = new ArrayList<>();
}
