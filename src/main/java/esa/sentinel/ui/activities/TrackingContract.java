package esa.sentinel.ui.activities;

import android.location.Location;

/**
 * Contract for a tracking screen. Callers drive it through these requests, and read its state
 * through getLastLocation, getStatusCode, getCurrentTitle and isTracking.
 */
public interface TrackingContract {
    /**
     * Request to show a progress bar
     */
    void showProgress();

    /**
     * Request to refresh the position
     */
    void refreshPosition();

    /**
     * Show a message to the user
     */
    void showMessage(String message);

    /**
     * Show the refreshing icon or the tracking icon
     */
    void setRefreshing(boolean refreshing);

    /**
     * Request to change the tracking icon
     */
    void setLocationEnabled(boolean enabled);

    /**
     * Return the last location
     */
    Location getLastLocation();

    /**
     * Called when the location permission is denied
     */
    void onPermissionDenied();

    /**
     * Return the status code
     */
    int getStatusCode();

    /**
     * Return the current title
     */
    String getCurrentTitle();

    /**
     * Return true if the map is tracking the user location
     */
    boolean isTracking();

}
