/*
 * Supplies a location to attach to a capture, or null. Nothing is returned unless the
 * location_enabled preference is on and fine or coarse permission is granted. It prefers the
 * newest valid cached fix from the network and gps providers if that fix is recent. Otherwise, and
 * only off the main thread, it requests live updates and blocks up to 1.5 s for the first valid
 * fix a SingleLocationListener receives.
 */
package app.camera6;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.prefs.SharedPrefsCache;
import app.util.Logger;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class CaptureLocations {
    /**
     * Fixed query order: network before gps. When two cached fixes have the same time, the
     * provider queried first wins.
     */
    public static final List LOCATION_PROVIDERS = Arrays.asList(new String[]{"network", "gps"});

    public static Location currentCaptureLocation(Context context) {
        List providers = LOCATION_PROVIDERS;
        
        // The preference defaults to false, so no location is used until it has been turned on.
        if (!SharedPrefsCache.getBoolean
        ("ai.lm.cam_view", "location_enabled", false)
        ) {
            return null;
        } else if (ContextCompat.checkSelfPermission
                (context, "android.permission.ACCESS_FINE_LOCATION") != 0
                && ContextCompat.checkSelfPermission
                (context, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            // Reached only when neither fine nor coarse permission is granted; checkSelfPermission
            // returns 0 for granted.
            Logger.warn(
                    "CameraCaptureLocation", "currentCaptureLocationIfEnabled: permission unavailable.");
            return null;
        } else {
            Object service = context.getSystemService("location");
            LocationManager manager = (LocationManager)
                    service;
            // A missing location service is treated as no location rather than an error.
            if (manager == null) {
                Logger.warn(
                        "CameraCaptureLocation", "currentCaptureLocationIfEnabled: LocationManager unavailable.");
                return null;
            }
            
            Location freshLocation;
            try {
                // Keeps the valid cached fix with the strictly greatest time. Null or invalid
                // fixes are skipped, and a tie keeps the fix found first.
                Iterator lastKnownIterator = providers.iterator();
                Location newestLocation = null;
                while (lastKnownIterator.hasNext()) {
                    Location lastKnownLocation = manager.getLastKnownLocation((String) lastKnownIterator.next());
                    if (!isValidLocation(lastKnownLocation)
                            || newestLocation != null && lastKnownLocation.getTime() <= newestLocation.getTime()) {
                        continue;
                    }
                    newestLocation = lastKnownLocation;
                }
                // Cached fixes older than five minutes are not used.
                if (newestLocation != null
                        && Math.abs(System.currentTimeMillis() - newestLocation.getTime()) <= 300000L) {
                    // Math.abs also accepts fixes stamped up to five minutes ahead of the device
                    // clock. The copy constructor returns a separate Location object.
                    freshLocation = new Location(newestLocation);
                } else {
                    freshLocation = null;
                }
            } catch (SecurityException e) {
                Logger.log(5
                        , "CameraCaptureLocation"
                        , "newestFreshLastKnownLocation: permission changed."
                        , e);
                // Permission can be revoked between the check and this call. The cached path then
                // yields null and falls through to the live request.
                freshLocation = null;
            }
            if (freshLocation != null) {
                Logger.info(
                        "CameraCaptureLocation", "currentCaptureLocationIfEnabled: use fresh cached location.");
                return freshLocation;
            } else if (Looper.myLooper() == Looper.getMainLooper()) {
                // Updates are delivered on the main looper, so waiting on the latch from the main
                // thread would block the very callback that releases it.
                Logger.warn(
                        "CameraCaptureLocation", "currentCaptureLocationIfEnabled: skip blocking request on main thread.");
                return null;
            } else {
                // The latch has a count of one and is released by the first valid fix, which
                // locationRef holds.
                CountDownLatch latch = new CountDownLatch(1);
                AtomicReference locationRef =
                        new AtomicReference();
                android.location.LocationListener listener = new SingleLocationListener(locationRef, latch);
                boolean requested = false;
                
                Location receivedLocation;
                try {
                    Iterator providerIterator = providers.iterator();
                    
                    while (providerIterator.hasNext()) {
                        String provider =
                                (String) providerIterator.next();
                        
                        try {
                            // Disabled providers are skipped. requested records whether any
                            // registration succeeded, which decides both the early return and
                            // whether removeUpdates is needed.
                            if (!
                            manager.isProviderEnabled
                                    (provider)
                            ) {
                                continue;
                            }
                            
                            // Zero interval and zero distance ask for fixes as soon as they are
                            // available. The main looper delivers them while this thread waits.
                            manager.requestLocationUpdates
                            (provider
                                    , 0L
                                    , 0.0F
                                    , listener
                                    , Looper.getMainLooper());
                            requested = true;
                        } catch (SecurityException e) {
                            // A failure on one provider is logged, and the loop moves on to the
                            // next provider.
                            Logger.log(5
                                    , "CameraCaptureLocation"
                                    , "requestCurrentLocation: provider permission unavailable=" + provider
                                    , e);
                        } catch (RuntimeException e) {
                            Logger.log(5
                                    , "CameraCaptureLocation"
                                    , "requestCurrentLocation: provider request failed=" + provider
                                    , e);
                        }
                    }
                    
                    // No provider accepted the request. Returning here still runs finally, which
                    // skips removal because nothing was registered.
                    if (!requested) {
                        Logger.warn(
                                "CameraCaptureLocation", "requestCurrentLocation: no enabled provider.");
                        return null;
                    } else {
                        // Waits at most 1500 ms. On timeout the result is null, even if a fix
                        // arrives later.
                        if (latch.await
                        (1500L, TimeUnit.MILLISECONDS)
                        ) {
                            receivedLocation =
                                    (Location) locationRef.get();
                        } else {
                            receivedLocation = null;
                        }
                        
                        StringBuilder message = new StringBuilder();
                        message.append("requestCurrentLocation: completed, received=");
                        boolean received = false;
                        if (receivedLocation != null) {
                            received = true;
                        }
                        
                        message.append(received);
                        Logger.info
                        ("CameraCaptureLocation", message.toString());
                        return receivedLocation;
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers can see it; the method then returns
                    // null after cleanup.
                    Thread.currentThread().interrupt();
                    Logger.log(5
                            , "CameraCaptureLocation"
                            , "requestCurrentLocation: interrupted."
                            , e);
                } finally {
                    // Once a listener is registered, it is removed whether the wait succeeded,
                    // timed out or was interrupted, so no provider keeps reporting to it.
                    if (requested) {
                        try {
                            manager.removeUpdates(listener);
                        } catch (SecurityException e) {
                            Logger.log(5
                                    , "CameraCaptureLocation"
                                    , "requestCurrentLocation: removeUpdates permission changed."
                                    , e);
                        } catch (RuntimeException e) {
                            Logger.log(5
                                    , "CameraCaptureLocation"
                                    , "requestCurrentLocation: removeUpdates failed."
                                    , e);
                        }
                    }

                }

                return null;
            }
        }
    }
    
    /**
     * Rejects null, NaN or out-of-range coordinates and the exact point (0, 0). For example, (0,
     * 10) passes, while (0, 0) and (91, 0) fail.
     */
    public static boolean isValidLocation(Location location) {
        if (location == null) {
            return false;
        } else {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            return !Double.isNaN(latitude) && !Double.isNaN(longitude)
                    && latitude >= -90.0
                    && latitude <= 90.0
                    && longitude >= -180.0 && longitude <= 180.0
                    && (latitude != 0.0 || longitude != 0.0);
        }
    }
}
