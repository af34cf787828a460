package esa.sentinel.ui.activities;

import android.location.Location;

/**
 * Contract for a tracking screen. Callers drive it through these requests, and read its state
 * through getLastLocation, getSectionIndex, getAppStateUrl and isBottomLayoutExpanded.
 */
public interface TrackingContract {
    /**
     * Request to hide the loading overlay of a shared view
     */
    void hideSharedViewLoading();

    /**
     * Request to show the loading overlay of a shared view
     */
    void showSharedViewLoading();

    /**
     * Select the section with the given name
     */
    void selectSection(String sectionName);

    /**
     * Collapse the bottom layout
     */
    void collapseBottomLayout(boolean animated);

    /**
     * Expand the bottom layout
     */
    void expandBottomLayout(boolean animated);

    /**
     * Return the last location
     */
    Location getLastLocation();

    /**
     * Forget the app state url the screen was started with
     */
    void clearAppStateUrl();

    /**
     * Return the index of the selected section
     */
    int getSectionIndex();

    /**
     * Return the app state url the screen was started with
     */
    String getAppStateUrl();

    /**
     * Return true if the bottom layout is expanded
     */
    boolean isBottomLayoutExpanded();

}
