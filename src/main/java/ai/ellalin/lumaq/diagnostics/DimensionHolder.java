/*
 * Mutable width and height pair: setSize updates both under the object's monitor, while the public
 * fields can also be read or written directly without locking.
 */
package ai.ellalin.lumaq.diagnostics;

/**
 * Holds a mutable width and height pair.
 */
public final class DimensionHolder {

  public int width;
  public int height;

  public DimensionHolder(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  public synchronized void setSize(final int width, final int height) {
    this.width = width;
    this.height = height;
  }

  public DimensionHolder() {
  }
}
