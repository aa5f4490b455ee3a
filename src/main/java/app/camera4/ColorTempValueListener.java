package app.camera4;

/** Marker of the camera page's control listeners; the view reads the camera page through the implementing holder. */
public interface ColorTempValueListener {
}
