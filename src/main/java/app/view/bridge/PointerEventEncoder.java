/*
 * Turns one pointer of an Android MotionEvent into a fixed record of long and double fields in a
 * ByteBuffer. mapActionToPhase converts a masked action into the change code that
 * encodePointerEvent takes. The encoder then derives a device kind, applies the caller's matrix to
 * the position and adds buttons, pressure, size and scroll values. pointerStarts carries state
 * across calls, so a sequence that starts on a button-free mouse-kind pointer from source 8194 is
 * rewritten to changes 7 to 9 and reports its start point plus an offset. When trackEvents is set,
 * each event is also copied into the shared MotionEventPool under a new id.
 */
package app.view.bridge;

import android.content.Context;
import android.graphics.Matrix;
import android.util.LongSparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;



import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.PriorityQueue;

public final class PointerEventEncoder {
    public static final Matrix IDENTITY_MATRIX = new Matrix();
    /**
     * Holds start positions keyed by the combined tool-type and pointer-id value, boxed as
     * Integer. An entry lives from the event that records it until an event rewritten to change 9
     * has been written.
     */
    public final HashMap pointerStarts = new HashMap();
    public final io.flutter.embedding.engine.renderer.j_2 renderer;
    public final MotionEventPool eventPool;
    public final boolean trackEvents;

    public PointerEventEncoder(io.flutter.embedding.engine.renderer.j_2 renderer, boolean trackEvents) {
        this.renderer = renderer;
        if (MotionEventPool.instance == null) {
            MotionEventPool.instance = new MotionEventPool();
        }
        this.eventPool = MotionEventPool.instance;
        this.trackEvents = trackEvents;
    }

    /**
     * Actions 0 and 5 give 4, 1 and 6 give 6, 2 gives 5, 7 and 8 give 3, and 3 gives 0. Any other
     * action gives -1, which encodePointerEvent treats as nothing to write.
     */
    public static int mapActionToPhase(int action) {
        if (action != 0) {
            if (action != 1) {
                if (action == 5) {
                    return 4;
                }
                if (action != 6) {
                    if (action == 2) {
                        return 5;
                    }
                    if (action != 7) {
                        if (action == 3) {
                            return 0;
                        }
                        if (action != 8) {
                            return -1;
                        }
                    }
                    return 3;
                }
            }
            return 6;
        }
        return 4;
    }

    /**
     * Writes 36 eight-byte fields (288 bytes) in a fixed order, using the caller's byte order. If
     * the buffer has less room left, ByteBuffer throws BufferOverflowException partway through.
     * Nothing is written when pointerChange is -1, or when a recorded sequence meets a change
     * other than 0, 4, 5 or 6.
     */
    public final void encodePointerEvent(MotionEvent motionEvent, int pointerIndex, int pointerChange, int platformData, Matrix matrix, ByteBuffer byteBuffer, Context context) {
        double scaledVerticalScrollFactor;
        double scaledHorizontalScrollFactor;
        if (pointerChange == -1) {
            return;
        }
        int pointerId = motionEvent.getPointerId(pointerIndex);
        // The low three bits hold the raw tool type and the higher bits the pointer id, so pointer
        // 2 with tool type 3 gives 3 | 16 = 19.
        int toolType = motionEvent.getToolType(pointerIndex) & 7 | (pointerId << 3);
        int rawToolType = motionEvent.getToolType(pointerIndex);
        // 0 touch, 1 mouse, 2 stylus, 3 eraser, 5 unknown
        int deviceKind = 3;
        // Raw tool type 1 maps to 0, 2 to 2 and 3 to 1, while 4 keeps the initial 3; any other
        // value, 0 included, maps to 5.
        if (rawToolType != 1) {
            if (rawToolType != 2) {
                if (rawToolType != 3) {
                    if (rawToolType != 4) {
                        deviceKind = 5;
                    }
                } else {
                    deviceKind = 1;
                }
            } else {
                deviceKind = 2;
            }
        } else {
            deviceKind = 0;
        }
        float[] position = {motionEvent.getX(pointerIndex), motionEvent.getY(pointerIndex)};
        matrix.mapPoints(position);
        long buttons = 0;
        HashMap hashMap = this.pointerStarts;
        if (deviceKind == 1) {
            // Mouse-kind pointers keep the low five button bits, so a state of 0x41 gives 1.
            // Stylus pointers shift away the low four bits first, so 0x20 gives 2.
            buttons = motionEvent.getButtonState() & 31;
            // A start is recorded only with no buttons pressed, from source 8194, and on change 4.
            // The check below then finds the new entry, so this same event is rewritten to 7.
            if (buttons == 0 && motionEvent.getSource() == 8194 && pointerChange == 4) {
                hashMap.put(toolType, position);
            }
        } else if (deviceKind == 2) {
            buttons = (motionEvent.getButtonState() >> 4) & 15;
        }
        boolean containsKey = hashMap.containsKey(toolType);
        if (containsKey) {
            if (pointerChange == 4) {
                pointerChange = 7;
            } else if (pointerChange == 5) {
                pointerChange = 8;
            } else if (pointerChange == 6 || pointerChange == 0) {
                pointerChange = 9;
            } else {
                pointerChange = -1;
            }
            if (pointerChange == -1) {
                return;
            }
        }
        long eventId;
        if (this.trackEvents) {
            // Each tracked event takes a new id from the shared counter and stores a copy made
            // with MotionEvent.obtain, both by id and in the pending queue; untracked events carry
            // id 0.
            eventId = EventIdCounter.counter.incrementAndGet();
            Object counter = EventIdCounter.counter;
            MotionEvent trackedEvent = MotionEvent.obtain(motionEvent);
            ((LongSparseArray) this.eventPool.eventsById).put(eventId, trackedEvent);
            ((PriorityQueue) this.eventPool.pendingIds).add(eventId);
        } else {
            eventId = 0L;
        }
        boolean isScroll = motionEvent.getActionMasked() == 8;
        // getEventTime is in milliseconds and is scaled to microseconds, so 1500 becomes 1500000.
        long eventTime = motionEvent.getEventTime() * 1000;
        byteBuffer.putLong(eventId);
        byteBuffer.putLong(eventTime);
        if (containsKey) {
            byteBuffer.putLong(pointerChange);
            byteBuffer.putLong(4L);
        } else {
            byteBuffer.putLong(pointerChange);
            byteBuffer.putLong(deviceKind);
        }
        byteBuffer.putLong(isScroll ? 1L : 0L);
        byteBuffer.putLong(toolType);
        byteBuffer.putLong(0L);
        // A recorded sequence reports its start as the position and writes the current offset
        // further down. For a start of (100, 50) and a current point of (130, 40), the position
        // stays 100, 50 and the offsets are 30 and -10.
        if (containsKey) {
            byteBuffer.putDouble(((float[]) hashMap.get(toolType))[0]);
            byteBuffer.putDouble(((float[]) hashMap.get(toolType))[1]);
        } else {
            byteBuffer.putDouble(position[0]);
            byteBuffer.putDouble(position[1]);
        }
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(0.0d);
        byteBuffer.putLong(buttons);
        byteBuffer.putLong(0L);
        byteBuffer.putLong(0L);
        byteBuffer.putDouble(motionEvent.getPressure(pointerIndex));
        double pressureMin = 0.0;
        double pressureMax = 1.0;
        InputDevice.MotionRange motionRange;
        if (motionEvent.getDevice() != null && (motionRange = motionEvent.getDevice().getMotionRange(2)) != null) {
            pressureMin = motionRange.getMin();
            pressureMax = motionRange.getMax();
        }
        byteBuffer.putDouble(pressureMin);
        byteBuffer.putDouble(pressureMax);
        if (deviceKind == 2) {
            byteBuffer.putDouble(motionEvent.getAxisValue(24, pointerIndex));
        } else {
            byteBuffer.putDouble(0.0d);
        }
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(motionEvent.getSize(pointerIndex));
        byteBuffer.putDouble(motionEvent.getToolMajor(pointerIndex));
        byteBuffer.putDouble(motionEvent.getToolMinor(pointerIndex));
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(motionEvent.getAxisValue(8, pointerIndex));
        if (deviceKind == 2) {
            byteBuffer.putDouble(motionEvent.getAxisValue(25, pointerIndex));
        } else {
            byteBuffer.putDouble(0.0d);
        }
        byteBuffer.putLong(platformData);
        // The scroll deltas are the negated axis 10 and axis 9 values times the scaled factors
        // from ViewConfiguration, or times 48 when there is no context; an axis 9 value of 1
        // without a context gives a vertical delta of -48.
        if (isScroll) {
            if (context != null) {
                scaledHorizontalScrollFactor = ViewConfiguration.get(context).getScaledHorizontalScrollFactor();
            } else {
                scaledHorizontalScrollFactor = 48.0d;
            }
            double scrollDeltaX = (-motionEvent.getAxisValue(10, pointerIndex)) * scaledHorizontalScrollFactor;
            if (context != null) {
                scaledVerticalScrollFactor = ViewConfiguration.get(context).getScaledVerticalScrollFactor();
            } else {
                scaledVerticalScrollFactor = 48.0d;
            }
            double scrollDeltaY = (-motionEvent.getAxisValue(9, pointerIndex)) * scaledVerticalScrollFactor;
            byteBuffer.putDouble(scrollDeltaX);
            byteBuffer.putDouble(scrollDeltaY);
        } else {
            byteBuffer.putDouble(0.0d);
            byteBuffer.putDouble(0.0d);
        }
        if (containsKey) {
            byteBuffer.putDouble(position[0] - ((float[]) hashMap.get(toolType))[0]);
            byteBuffer.putDouble(position[1] - ((float[]) hashMap.get(toolType))[1]);
        } else {
            byteBuffer.putDouble(0.0d);
            byteBuffer.putDouble(0.0d);
        }
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(0.0d);
        byteBuffer.putDouble(1.0d);
        byteBuffer.putDouble(0.0d);
        byteBuffer.putLong(0L);
        // The entry is removed only after writing, so the ending event still reads its start point
        // and offset.
        if (containsKey && pointerChange == 9) {
            hashMap.remove(Integer.valueOf(toolType));
        }
    }
}
