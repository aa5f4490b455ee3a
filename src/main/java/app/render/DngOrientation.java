/*
 * Carries the orientation facts for a DNG capture as one immutable value. It holds the EXIF
 * orientation code, the raw and post-develop rotations in degrees, and whether the image is
 * mirrored. Equality and hashing use exactly these four fields, so instances with the same values
 * act alike as map or set keys.
 */
package app.render;

import app.platform.ComposeNodeHelper;
import app.camera.Strings;

public final class DngOrientation {
    public final boolean isMirrored;
    public final int postDevelopOrientationDegrees;
    public final int rawOrientationDegrees;
    public final int exifOrientation;

    public DngOrientation(int exifOrientation, int rawOrientationDegrees, int postDevelopOrientationDegrees, boolean isMirrored) {
        this.exifOrientation = exifOrientation;
        this.rawOrientationDegrees = rawOrientationDegrees;
        this.postDevelopOrientationDegrees = postDevelopOrientationDegrees;
        this.isMirrored = isMirrored;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DngOrientation)) {
            return false;
        }
        DngOrientation dngCaptureOrientationInfo = (DngOrientation) obj;
        // All four fields must match; a difference in any single one makes the objects unequal.
        if (this.exifOrientation != dngCaptureOrientationInfo.exifOrientation || this.rawOrientationDegrees != dngCaptureOrientationInfo.rawOrientationDegrees || this.postDevelopOrientationDegrees != dngCaptureOrientationInfo.postDevelopOrientationDegrees || this.isMirrored != dngCaptureOrientationInfo.isMirrored) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash starts from exifOrientation times 31, folds in rawOrientationDegrees and then
        // postDevelopOrientationDegrees through combineHash, and adds the mirror flag's hash last.
        int hash = Integer.hashCode(this.exifOrientation) * 31;
        int combined = ComposeNodeHelper.combineHash(this.rawOrientationDegrees, hash, 31);
        combined = ComposeNodeHelper.combineHash(this.postDevelopOrientationDegrees, combined, 31);
        return Boolean.hashCode(this.isMirrored) + combined;
    }

    @Override
    public final String toString() {
        // The printed label for postDevelopOrientationDegrees reads
        // postDevelopCaptureOrientationDegrees, so search logs for that text.
        return Strings.buildIntPair(this.exifOrientation, this.rawOrientationDegrees, "DngOrientation(exifOrientation=", ", rawOrientationDegrees=",
                ", postDevelopCaptureOrientationDegrees=").append(this.postDevelopOrientationDegrees).append(", isMirrored=").append(this.isMirrored).append(")")
                .toString();
    }
}
