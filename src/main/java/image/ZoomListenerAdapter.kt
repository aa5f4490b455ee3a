package image

import app.gesture.ZoomInteractionListener

/**
 * Zoom callbacks of a photo view: [primary] runs when a pinch begins and [secondary] receives the
 * scale once the zoom settles.
 */
class ZoomListenerAdapter(
    @JvmField val primary: () -> Unit,
    @JvmField val secondary: (Float) -> Unit,
) : ZoomInteractionListener
