package buffer;

import android.media.Image;

/**
 * A fixed ring of image slots for the YUV analysis/ZSL reader; close() releases every image still
 * held.
 */
public final class ImageBuffer implements AutoCloseable {
    public final Image[] slots;

    public ImageBuffer(int capacity) {
        this.slots = new Image[capacity];
    }

    @Override
    public synchronized void close() {
        for (int i = 0; i < slots.length; i++) {
            Image image = slots[i];
            if (image != null) {
                image.close();
                slots[i] = null;
            }
        }
    }
}
