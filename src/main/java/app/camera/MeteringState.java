/*
 * Tracks a tap-to-meter request as a versioned state with a focus point and a set of metering
 * modes, with every transition synchronized on this object. Each transition returns a
 * NativeBridgeHandler that pairs an immutable copy of the state with the MeteringAction set the
 * caller should apply. startMetering and resetMetering bump the version, so a lock acknowledgement
 * carrying an older version is ignored. A reset leaves state 1, a start leaves state 2, and
 * acknowledgement only moves state 3 to 4.
 */
package app.camera;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import app.image.NativeBridgeHandler;

public final class MeteringState {
    public Set flags;
    public float focusX;
    public float focusY;
    public int state;
    public long version;

    /**
     * flags starts null, and copy calls EnumSet.copyOf on it, so snapshot and buildResult need a
     * prior resetMetering or startMetering.
     */
    public MeteringState() {
    }

    public synchronized MeteringState snapshot() {
        return this.copy();
    }

    public synchronized NativeBridgeHandler acknowledgeLock(long expectedVersion, EnumSet targets) {
        // An acknowledgement is dropped when a later start or reset has bumped the version, or
        // when the state is not 3. In either case the current snapshot is returned with an empty
        // action set.
        if (this.version != expectedVersion || this.state != 3) {
            return this.buildResult();
        }
        // An empty target set means nothing locked, so metering falls back to the defaults with
        // cause 8.
        if (targets.isEmpty()) {
            return this.resetMetering(8);
        }
        this.state = 4;
        this.flags = EnumSet.copyOf(targets);
        return this.buildResult();
    }

    public synchronized NativeBridgeHandler resetMetering(int cause) {
        // Incrementing here invalidates any lock acknowledgement still in flight for the previous
        // request.
        ++this.version;
        this.state = 1;
        this.focusX = 0.5f;
        this.focusY = 0.5f;
        this.flags = EnumSet.noneOf(MeteringMode.class);
        EnumSet<MeteringAction> enumSet2 = EnumSet.of(MeteringAction.APPLY_DEFAULT_CONTINUOUS);
        // APPLY_DEFAULT_CONTINUOUS is always returned; RESET_USER_EXPOSURE is added only for
        // causes that Strings.isLockedState accepts.
        if (Strings.isLockedState(cause)) {
            enumSet2.add(MeteringAction.RESET_USER_EXPOSURE);
        }
        return new NativeBridgeHandler(this.copy(), enumSet2);
    }

    public MeteringState copy() {
        int state = this.state;
        float focusX = this.focusX;
        float focusY = this.focusY;
        long version = this.version;
        // The cast holds because this object's own flags are only ever assigned EnumSets; only the
        // copies receive the unmodifiable wrapper.
        EnumSet flags = (EnumSet) this.flags;
        MeteringState result = new MeteringState();
        result.state = state;
        result.focusX = focusX;
        result.focusY = focusY;
        result.version = version;
        // The snapshot gets its own copy, so later reassignments of this object's flags do not
        // show through it.
        result.flags = Collections.unmodifiableSet(EnumSet.copyOf(flags));
        return result;
    }

    public synchronized NativeBridgeHandler startMetering(float focusX, float focusY, EnumSet targets) {
        // As in acknowledgeLock, an empty target set resets with cause 8 instead of starting.
        if (targets.isEmpty()) {
            return this.resetMetering(8);
        }
        ++this.version;
        this.state = 2;
        this.focusX = focusX;
        this.focusY = focusY;
        this.flags = EnumSet.copyOf(targets);
        return this.buildResult(MeteringAction.APPLY_CONTINUOUS, MeteringAction.RESET_USER_EXPOSURE);
    }

    /**
     * Called with no arguments, it returns the snapshot with an empty action set.
     */
    public NativeBridgeHandler buildResult(MeteringAction ... actions) {
        EnumSet enumSet2 = EnumSet.noneOf(MeteringAction.class);
        Collections.addAll(enumSet2, actions);
        return new NativeBridgeHandler(this.copy(), enumSet2);
    }

}
