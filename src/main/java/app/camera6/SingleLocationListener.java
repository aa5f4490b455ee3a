/*
 * Captures the first valid fix from location updates for the blocking request in CaptureLocations.
 * The waiting thread reads the fix from the shared reference once this listener counts the shared
 * latch down. Provider and status changes are only logged.
 */
package app.camera6;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import app.camera.Strings;
import app.util.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class SingleLocationListener implements LocationListener {
    public final AtomicReference locationRef;
    
    public final CountDownLatch latch
    ;
    // 锁存器
    public SingleLocationListener(AtomicReference locationRef, CountDownLatch latch) {
        this.locationRef = locationRef
        ;
        this.latch = latch
        ;
    }
    
    public void onStatusChanged(String provider, int status
    , Bundle extras) {
        Logger.info
        ("CameraCaptureLocation", "requestCurrentLocation: provider status changed, provider=" + provider + ", status=" + status
    );
    }
    
    public void onProviderEnabled(String provider) {
        Strings.logConcat(
                "requestCurrentLocation: provider enabled=", provider, "CameraCaptureLocation");
    }
    
    public void onProviderDisabled(String provider) {
        Strings.logConcat(
                "requestCurrentLocation: provider disabled=", provider, "CameraCaptureLocation");
    }
    
    /**
     * Invalid fixes are ignored. A copy is stored only if the reference is still empty, and only
     * that winning call counts the latch down, so later fixes never replace the first. The loop
     * retries only while the reference still reads null.
     */
    public void onLocationChanged(Location location) {
        if (CaptureLocations.isValidLocation(location)) {
            Location copy = new Location(location);

            while (true) {
                if (this.locationRef.compareAndSet((Object) null, copy)) {
                    this.latch
                            .countDown();
                    break;
                }

                if (this.locationRef.get() != null) {
                    break;
                }
            }

        }
    }
}
