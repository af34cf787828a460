/*
 * Hosts the home screen: a bottom tab bar of eleven tabs whose selection runs showPage, which
 * either puts an overlay fragment in one container or removes it, and always makes sure an
 * acquisition fragment sits in the tracking container. In parallel it connects a GoogleApiClient
 * for low-power fused location, keeps the newest fix in lastLocation and rebroadcasts each fix
 * through LocalBroadcastManager. A connectivity receiver drives an animated no-network banner and
 * broadcasts the network state, and a one-second timer counts usage toward a rate-app dialog.
 * Fragments reach the activity through the TrackingContract methods, which read or change the
 * shared state: the selected tab, lastFragmentTag, lastLocation, appStateUrl and the bottom
 * layout. The calls follow the lifecycle: onCreate builds and connects the client, onConnected or
 * the permission result starts location updates, onResume registers the receiver and starts the
 * timer, and onPause undoes both.
 */
package esa.sentinel.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.dialogs.ErrorDialogFragment;
import esa.sentinel.dialogs.ToastHelper;
import esa.sentinel.data.http.WebViewBridge;
import esa.sentinel.settings.AppRatePrefs;
import esa.sentinel.ui.fragments.tabs.AboutFragment;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.fragments.tabs.MissionsFragment;
import esa.sentinel.ui.fragments.tabs.ModelFragment;
import esa.sentinel.ui.fragments.tabs.MultimediaFragment;
import esa.sentinel.ui.fragments.tabs.NewsFragment;
import esa.sentinel.ui.fragments.tabs.ProductsFragment;
import esa.sentinel.ui.fragments.tabs.SettingsFragment;
import esa.sentinel.ui.view.ExpandableRelativeLayout;
import esa.sentinel.ui.view.font.ButtonWithFont;
import esa.sentinel.ui.view.font.TextViewWithFont;
import esa.sentinel.util.DisplayInfo;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the screen itself, the class serves as the libGDX fragment host, the Play services
 * connection and location listener, the TrackingContract that fragments call, and the listener for
 * the error dialog's dismissal.
 */
public class HomeActivity extends AppCompatActivity implements
        AndroidFragmentApplication.Callbacks,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        TrackingContract,
        ErrorDialogFragment.ErrorDialogListener{
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Read once, when the class loads; every verbose Log.i call below is guarded by it.
     */
    private static boolean debugEnabled = (SentinelApplication.isDebuggable());

    /**
     * Taken at field initialization; isNetworkConnected on this object decides the banner state
     * both in the receiver and in onResume.
     */
    private SentinelApplication app = SentinelApplication.getInstance();
    private Location lastLocation;
    private GoogleApiClient apiClient;
    private static final String STATE_LOCATION = "state_location_key";
    private static final String RESOLVING_ERROR = "resolving_error";
    private static final String STATE_EXPANDABLE_BOTTOM = "state_expandable_bottom";
    private static final String STATE_CURRENT_FRAGMENT_TAG = "state_last_fragment_tag";
    private static final String STATE_CURRENT_TAB = "state_current_tab";
    /**
     * Static and public, so other classes read it directly; null until Firebase reports a token,
     * and set to an empty string if the fetch throws.
     */
    public static String fcmToken = null;
    private FirebaseInstanceId firebaseInstanceId;
    /**
     * Guard that lets only one resolution activity or error dialog run at a time; onActivityResult
     * and onDialogDismissed clear it, and it survives recreation through RESOLVING_ERROR.
     */
    private boolean resolvingError = false;
    /**
     * Set by handleIntent from the "app_state_url" extra, read through getAppStateUrl and reset to
     * empty by clearAppStateUrl.
     */
    private String appStateUrl = "";
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private LocationRequest locationRequest;
    /**
     * The same request code is used by all three permission requests, and
     * onRequestPermissionsResult acts only on this code.
     */
    private final static int MY_PERMISSION_FINE_LOCATION = 2;
    private RelativeLayout noNetworkLayout;
    private ButtonWithFont closeNoNetworkButton;
    private ExpandableRelativeLayout bottomExpandableLayout;
    private TabLayout tabLayoutBottom;
    private ImageView arrowLeftTabs;
    private ImageView arrowRightTabs;
    private Animation scaleUpAnimation;
    private Animation scaleDownAnimation;
    /**
     * True for two seconds after the first back press; a second press within that window leaves
     * the screen.
     */
    private boolean backPressedOnce;
    /**
     * Title text of the tab whose overlay fragment is in container_tracking_overlay, which is also
     * that fragment's tag; null or empty while a tab without an overlay is shown.
     */
    private String lastFragmentTag;
    private ConstraintLayout loadingConstraint;
    private TextViewWithFont loadingMessage;

    /**
     * Last state passed to setNoNetworkVisible, so the banner animates only on a change and not on
     * every broadcast.
     */
    private boolean noNetworkVisible;
    /**
     * The index in this array is the tab position; tabTitles must have the same length because
     * onCreate indexes both with one counter, and showPage, tabIndexForName and the getTabAt calls
     * use these positions as fixed numbers.
     */
    private final int[] tabIcons = {
            R.drawable.icv_tracking,
            R.drawable.icv_aquisition,
            R.drawable.icv_achivements,
            R.drawable.icv_model,
            R.drawable.icv_mission,
            R.drawable.icv_news,
            R.drawable.icv_products,
            R.drawable.icv_media,
            R.drawable.icv_statistics,
            R.drawable.icv_setings,
            R.drawable.icv_about};

    private final int[] tabTitles = {
            R.string.new_tab_item_tracking,
            R.string.new_tab_item_acquisition,
            R.string.new_tab_item_achievements,
            R.string.new_tab_item_model,
            R.string.new_tab_item_mission,
            R.string.new_tab_item_news,
            R.string.new_tab_item_products,
            R.string.new_tab_item_multimedia,
            R.string.new_tab_item_statistics,
            R.string.new_tab_item_settings,
            R.string.new_tab_item_about
    };

    /**
     * Registered in onResume and unregistered in onPause; it ignores the intent's content and asks
     * the application for the current state each time, then both updates the banner and tells the
     * news receivers.
     */
    private BroadcastReceiver connectivityReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (!app.isNetworkConnected()) {
                setNoNetworkVisible(true);
                sendNetworkStatus(false);
            } else {
                setNoNetworkVisible(false);
                sendNetworkStatus(true);
            }
        }
    };

    static {
        // Runs once when the class loads, before any instance inflates views, so vector drawables
        // used as tab icons can load through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Start receiving location updates.
     */
    private void startLocationUpdates() {
        if (debugEnabled) Log.i(TAG, "startLocationUpdates()");
        // Without fine permission it asks for both permissions and returns; the answer arrives in
        // onRequestPermissionsResult, which calls back here if the client is connected.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_FINE_LOCATION);
        } else {
            // Updates go to this activity's onLocationChanged using the parameters set in
            // createLocationRequest.
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    /**
     * Stop receiving location updates.
     */
    private void stopLocationUpdates() {
        if (debugEnabled) Log.i(TAG, "stopLocationUpdates()");
        // Called from onPause only when the client is connected; the client itself stays connected
        // until onDestroy.
        LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /**
     * Written on the timer's background thread and read on the UI thread in showRateAppDialog.
     */
    public int elapsedSeconds;
    public Timer timer;

    // Function to keep track of the time that the app has been open.
    private void startElapsedTimer(){
        // Starts from the count stored in AppRatePrefs, so usage time adds up across sessions; for
        // example a stored 3590 reaches 3600 after ten ticks, and the eleventh tick posts the
        // dialog.
        elapsedSeconds = AppRatePrefs.getInstance(getApplicationContext()).getLaunchCount();

        timer = new Timer();
        // The first tick runs immediately (delay 0), then once every 1000 ms on the Timer's own
        // thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (elapsedSeconds < 3600) { // 01 hr
                    elapsedSeconds = ++elapsedSeconds;

                    // Stored on every tick, so time counted before a pause is not lost when
                    // onPause cancels the timer.
                    AppRatePrefs.getInstance(getApplicationContext()).setLaunchCount(elapsedSeconds);
                } else {
                    // The dialog must be created on the UI thread, which the Timer thread is not.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRateAppDialog();
                        }
                    });

                    // Stops further ticks once the limit is reached; onResume creates a new Timer
                    // on the next resume.
                    timer.cancel();
                }
            }
        }, 0, 1000);
    }

    // Function to check whether to show the Arrow Left and Arrow Right buttons or not.
    private void updateArrowVisibility() {
        // Does nothing until onCreate has bound all three views.
        if (tabLayoutBottom != null && arrowLeftTabs != null && arrowRightTabs != null) {
            // Direction -1 tests whether the strip can scroll back toward its start, so each arrow
            // shows only when more tabs lie on its side.
            if (tabLayoutBottom.canScrollHorizontally(-1)) {
                arrowLeftTabs.setVisibility(View.VISIBLE);
            } else {
                arrowLeftTabs.setVisibility(View.GONE);
            }

            if (tabLayoutBottom.canScrollHorizontally(1)) {
                arrowRightTabs.setVisibility(View.VISIBLE);
            } else {
                arrowRightTabs.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a GoogleApiClient instance.
     */
    private synchronized void buildApiClient() {
        if (debugEnabled) Log.i(TAG, "Building GoogleApiClient");
        // The activity registers itself for both connection results, so the outcome of connect
        // lands in onConnected or onConnectionFailed.
        GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(this);
        apiClientBuilder.addConnectionCallbacks(this);
        apiClientBuilder.addOnConnectionFailedListener(this);

        apiClientBuilder.addApi(LocationServices.API);

        apiClient = apiClientBuilder.build();
        Log.d("mGoogleApiClient", apiClient.toString());
        // The request is built here, before onCreate calls connect, so it exists by the time
        // onConnected starts updates.
        createLocationRequest();
    }

    /**
     * Built fresh for each showing; it has only the rate and ask-later buttons, and dismissing it
     * any other way leaves both stored values as they were.
     */
    private AlertDialog buildRateDialog(String title, String message)  {
        // The rate button sets the rate flag to false, after which showRateAppDialog skips the
        // dialog. Ask-later sets the counted seconds back to 0, so the dialog comes again after
        // another hour of use.
        return new AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.dialog_app_rate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store page opens before the flag is cleared, so the flag is cleared
                        // even if the user comes straight back.
                        openPlayStore(HomeActivity.this);
                        AppRatePrefs.getInstance(getApplicationContext()).setAppRateEnabled(false);
                    }
                })
                .setNeutralButton(getString(R.string.dialog_ask_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AppRatePrefs.getInstance(getApplicationContext()).setLaunchCount(0);
                    }
                })
                .setMessage(message)
                .setTitle(title).create();
    }

    /**
     * Initialize the parameters for the GPS location request.
     */
    private void createLocationRequest() {
        // With low-power priority and a 10 km minimum move, fixes come rarely; the fastest
        // interval caps delivery at one per minute even when other clients get location more
        // often.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(3600000); // frecuency of GPS
        locationRequest.setFastestInterval(60000); // GPS location update every 1 minute
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER); // low power priority
        locationRequest.setSmallestDisplacement(10000); // Smallest displacement in the position (10Km)
        Log.d("mLocationRequest", locationRequest.toString());
    }

    // PUSH NOTIFICATIONS
    /**
     * Fetches reg ID from firebase
     */
    private void fetchFcmToken() {
        // The work runs on a background thread, but the token itself arrives later through the
        // success listener, so the value returned here is whatever fcmToken held at that moment,
        // usually null on the first run.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Only the first run for this activity instance asks Firebase; later runs just
                    // return the current token.
                    if (firebaseInstanceId == null) {
                        firebaseInstanceId = FirebaseInstanceId.getInstance();
                        Log.d("fm", firebaseInstanceId.getId());
                        // Registering with the activity ties the listener to its lifecycle, and
                        // the callback runs on the main thread.
                        firebaseInstanceId.getInstanceId().addOnSuccessListener(HomeActivity.this, new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                fcmToken = instanceIdResult.getToken();
                                Log.d("newToken", fcmToken);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure while asking Firebase leaves an empty token rather than null.
                    fcmToken = "";
                }
                TextUtils.isEmpty(fcmToken);
                return fcmToken;
            }

            @Override
            protected void onPostExecute(String token) {
                TextUtils.isEmpty(fcmToken);
            }
        }.execute(null, null, null);
    }

    /**
     * Matching ignores case, and any unknown name falls back to tab 0; for example "Statistics"
     * gives 8 and "pinpoints" gives the achievements tab at 2. A null name throws in toLowerCase.
     */
    private int tabIndexForName(String name) {
        switch (name.toLowerCase()) {
            case "acquisition":
                return 1;
            case "pinpoints":
                return 2;
            case "statistics":
                return 8;
            case "tracking":
            default:
                return 0;
        }
    }

    /**
     * Updates the current tab and fragment
     *
     * @param intent    intent with the section_index
     * @param isRefresh use default section_index on fragment refresh
     */
    private void handleIntent(Intent intent, boolean isRefresh) {
        // Tab 0 is used when there is no intent, no extras, or an app-state URL.
        int section_index = 0;
        Boolean appRequest = false;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            // An app-state URL wins over section_id: the URL is stored for fragments to fetch, the
            // index stays 0, and the page is shown even when this is not a refresh.
            if (extras != null && extras.containsKey("app_state_url")) {
                appStateUrl = intent.getStringExtra("app_state_url");
                appRequest = true;
            } else {
                section_index = intent.getIntExtra("section_id", 0);
            }
        }
        // Selecting a tab that is not yet selected fires onTabSelected and so showPage; selecting
        // the tab that is already selected does not, which is why showPage is also called below.
        // The call is skipped below KitKat because java.util.Objects needs that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Objects.requireNonNull(
                    Objects.requireNonNull(tabLayoutBottom.getTabAt(section_index))
            ).select();
        }
        Log.d("tabLayoutBottom", tabLayoutBottom.toString());

        // From onNewIntent isRefresh is false, so a plain section_id change relies on the tab
        // listener alone.
        if (isRefresh || appRequest) {
            showPage(section_index);
        }
    }

    /**
     * Order matters: the index is broadcast first, then the settings-leaving notice is sent while
     * lastFragmentTag still names the old overlay, then the overlay is swapped or removed, and
     * finally the acquisition fragment is made present.
     */
    private void showPage(int myPosition) {
        if (debugEnabled) Log.i(TAG, "newPageSelected: " + myPosition);
        sendSectionIndex(myPosition);

        // Fragment tags are tab titles, so leaving Settings is detected by comparing the stored
        // tag with the text of tab 9; for example going from Settings to News sends
        // "settings_updated" before News replaces Settings.
        if (!TextUtils.isEmpty(lastFragmentTag)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && lastFragmentTag.
                    equalsIgnoreCase(Objects.requireNonNull(Objects.requireNonNull(tabLayoutBottom.getTabAt(9)).getText()).toString())) {
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(
                        new Intent("esa.sentinel.notify_tracking").putExtra("type", "settings_updated"));
            }
        }

        // Positions with an overlay fragment are handled first; positions 0, 1, 2 and 8 show only
        // what is in the tracking container.
        switch (myPosition) {
            case 3: // Model
            case 4: // Mission
            case 5: // News
            case 6: // Products
            case 7: // Multimedia
            case 9: // Settings
            case 10: { // About
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The tab title becomes the tag used to find and replace the fragment; below
                    // KitKat the tag is not updated here.
                    lastFragmentTag = Objects.requireNonNull(Objects.requireNonNull(tabLayoutBottom.getTabAt(myPosition)).getText()).toString();
                }
                Log.d("lastFragmentTag", lastFragmentTag);

                // A fragment already in the manager under this tag is reused; otherwise a new one
                // is made for the position.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(lastFragmentTag);
                if (fragment == null) {
                    if (myPosition == 3) fragment = ModelFragment.newInstance();
                    else if (myPosition == 4) fragment = MissionsFragment.newInstance();
                    else if (myPosition == 5) fragment = NewsFragment.newInstance();
                    else if (myPosition == 6) fragment = ProductsFragment.newInstance();
                    else if (myPosition == 7) fragment = MultimediaFragment.newInstance();
                    else if (myPosition == 9) fragment = SettingsFragment.newInstance();
                    else if (myPosition == 10) fragment = AboutFragment.newInstance();
                }

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // Replace removes whatever overlay was in the container before adding this one.
                fragmentTransaction.replace(R.id.container_tracking_overlay, fragment, lastFragmentTag);
                // commitAllowingStateLoss does not throw when called after the state was saved,
                // for example from onNewIntent; the change may be lost if the activity is then
                // restored.
                fragmentTransaction.commitAllowingStateLoss();
                break;
            }

            case 0: // Tracking
            case 1: // Acquisition
            case 2: // Achievements
            case 8: { // Statistics
                // Removes any overlay and clears the tag, so the settings check above does not
                // fire again and the next overlay tab starts from a clean container.
                if (!TextUtils.isEmpty(lastFragmentTag)) {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(lastFragmentTag);
                    if (fragment != null) {
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }

                    Log.d("lastFragmentTag", lastFragmentTag);

                    lastFragmentTag = null;
                }

                break;
            }
        }


        // The acquisition fragment is added once, the first time any page is shown, and stays in
        // container_tracking across every later tab change.
        String currentFragmentTag = AcquisitionTabFragment.TAG;

        if (getSupportFragmentManager().findFragmentByTag(currentFragmentTag) == null) {
            AcquisitionTabFragment fragment = AcquisitionTabFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.container_tracking, fragment, currentFragmentTag);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reads the state straight from the bottom layout.
     */
    @Override
    public boolean isBottomLayoutExpanded() {
        if (bottomExpandableLayout.isExpanded()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (debugEnabled) Log.i(TAG, "Connection suspended");
        // Asks the client to connect again; the result comes back through onConnected or
        // onConnectionFailed.
        apiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (debugEnabled) Log.i(TAG, "Connected to GoogleApiClient");

        // This branch checks the coarse permission, while startLocationUpdates checks the fine
        // one. With only coarse granted, this branch asks again from inside startLocationUpdates.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_FINE_LOCATION);
        } else {
            // A location restored from saved state is kept; getLastLocation may still return null,
            // in which case nothing is broadcast yet.
            if (lastLocation == null) {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }

            if (lastLocation != null) {
                sendLocationBroadcast(lastLocation);
            }

            // startLocationUpdates checks the fine permission on its own before requesting
            // updates.
            startLocationUpdates();
        }
    }

    @Override
    public void expandBottomLayout(boolean animated) {
        // Does nothing if the layout has not been bound.
        if (bottomExpandableLayout != null) {
            bottomExpandableLayout.expand(animated);
        }
    }

    @Override
    public void collapseBottomLayout(boolean animated) {
        if (bottomExpandableLayout != null) {
            bottomExpandableLayout.collapse(animated);
        }
    }

    @Override
    public String getAppStateUrl() {
        return appStateUrl;
    }

    @Override
    public void onDialogDismissed() {
        // Clears the guard so that a later connection failure can show a dialog or start a
        // resolution again.
        resolvingError = false;
    }

    /**
     * Called by libGDX when the model tab's application exits. The home screen stays open.
     */
    @Override
    public void exit() {
    }

    /**
     * Static, so any Context can open the app's store page with a plain VIEW intent.
     */
    public static void openPlayStore(Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=esa.sentinel"));
        context.startActivity(rateIntent);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (debugEnabled) {
            Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        }
        // While a resolution or error dialog is under way, further failures are ignored.
        if (resolvingError) {
            return;
        } else if (connectionResult.hasResolution()) {
            try {
                // The flag is set before the resolution starts; its outcome comes back to
                // onActivityResult with REQUEST_RESOLVE_ERROR.
                resolvingError = true;
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                apiClient.connect();
            }
        } else {
            // With no resolution available the error dialog is shown, and the guard stays set
            // until onDialogDismissed clears it.
            showErrorDialog(connectionResult.getErrorCode());
            resolvingError = true;
        }
    }

    /**
     * Broadcasts the current location.
     */
    private void sendLocationBroadcast(Location location) {
        // A null location is dropped rather than sent.
        if (location == null) {
            return;
        }

        // Sent through LocalBroadcastManager, so only receivers in this app's process get the fix
        // under the "location" extra.
        LocalBroadcastManager.getInstance(HomeActivity.this).
                sendBroadcast(new Intent("esa.sentinel.update_location").putExtra("location", location));
    }

    /**
     * Broadcasts the network status to the news receivers.
     *
     * @param network_enabled - boolean value.
     */
    private void sendNetworkStatus(boolean network_enabled) {
        // News receivers tell messages apart by the "type" extra; the flag travels as
        // "network_enabled".
        LocalBroadcastManager.getInstance(HomeActivity.this).
                sendBroadcast(new Intent("esa.sentinel.notify_news").putExtra("type",
                        "update_network_status").putExtra("network_enabled", network_enabled));
    }

    /**
     * Broadcasts the selected tab index.
     *
     * @param section_index - position.
     */
    private void sendSectionIndex(int section_index) {
        // Tracking receivers get the index under "section_id" with type "update_section_index".
        LocalBroadcastManager.getInstance(HomeActivity.this).
                sendBroadcast(new Intent("esa.sentinel.notify_tracking").putExtra("type",
                        "update_section_index").putExtra("section_id", section_index));
    }

    @Override
    public void onLocationChanged(Location location) {
        if (debugEnabled) Log.i(TAG, "onLocationChanged: " + location.toString());
        // Stored before broadcasting, so getLastLocation and onSaveInstanceState see the newest
        // fix.
        lastLocation = location;
        sendLocationBroadcast(location);
    }

    /**
     * Shows a dialog returned by Google Play services for the
     * connection error.
     */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // The error code goes to the dialog under "dialog_error", and the dialog is shown with the
        // tag "errordialog".
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is ignored; for this one the guard is cleared whatever the
        // result.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            resolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                    // Reconnects only after the user resolved the problem and when the client is
                    // neither connected nor connecting, so no second connection attempt overlaps
                    // the first.
                    apiClient.connect();
                }
            }
        }
    }

    private void showRateAppDialog() {
        // The timer posts this call once the count has reached exactly 3600; the dialog is skipped
        // once rating has been turned off.
        if (AppRatePrefs.getInstance(getApplicationContext()).isAppRateEnabled() && elapsedSeconds == 3600) { // 01:00:00 HH:MM:SS
            AlertDialog dialog = buildRateDialog(
                    getString(R.string.rate_app_title),
                    getString(R.string.rate_app_message));
            dialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // A second press within the two-second window goes to the default back handling.
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }

        backPressedOnce = true;
        ToastHelper.showShortResWithIcon(R.string.press_again_exit, false,
                R.drawable.ic_info_white_24dp, Gravity.LEFT);

        // The Handler is created on the UI thread, so the flag is reset on that thread 2000 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_home);

        loadingMessage = findViewById(R.id.loading_shared_view_message);
        loadingConstraint = findViewById(R.id.loading_shared_view_constraint);

        // Asks early, before the client connects; if the answer arrives before the connection,
        // onConnected starts updates instead of onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSION_FINE_LOCATION);
        }

        fetchFcmToken();

        // Both listeners use noNetworkLayout, which is assigned further down but before any
        // animation can be started.
        scaleUpAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Scale-up makes the banner visible as it starts and scale-down hides it when it
                // ends, so both animations are seen.
                noNetworkLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scaleDownAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        scaleDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                noNetworkLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        noNetworkLayout = findViewById(R.id.no_network_layout);

        // Allow to refresh when connectivity changes
        noNetworkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while still offline does nothing, so the banner stays up.
                if (app.isNetworkConnected()) {
                    // After allowing to refresh, hide the message
                    // and refresh the news
                    setNoNetworkVisible(false);
                    sendNetworkStatus(true);
                }
            }
        });

        closeNoNetworkButton = findViewById(R.id.close_no_network_btn);
        closeNoNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the banner without sending any network status.
                setNoNetworkVisible(false); // Close the noNetworkLayout.
            }
        });

        arrowLeftTabs = findViewById(R.id.arrow_left_tabs_bottom);
        arrowRightTabs = findViewById(R.id.arrow_right_tabs_bottom);

        bottomExpandableLayout = findViewById(R.id.expandable_layout_bottom);
        bottomExpandableLayout.setOnExpandListener(new ExpandableRelativeLayout.ExpandListener() {
            @Override
            public void onExpand(boolean expand) {
            }

            @Override
            public void onCollapse(boolean collapse) {
            }
        });

        tabLayoutBottom = findViewById(R.id.expandable_tabs_bottom);
        // Each tab gets its icon and title from the same index; the first tab added becomes
        // selected before the listener is attached, so this loop never calls showPage.
        for (int i = 0; i < tabIcons.length; i++) {
            TabLayout.Tab tab = tabLayoutBottom.newTab();
            tab.setCustomView(R.layout.custom_tab_bottom);
            tab.setIcon(tabIcons[i]);
            tab.setText(tabTitles[i]);

            /* For removing the divider space between icon and text in the bottom menu */
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getCustomView().findViewById(android.R.id.icon).getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            tab.getCustomView().findViewById(android.R.id.icon).setLayoutParams(layoutParams);
            // Tabs are added in array order, so the tab position equals the array index.
            tabLayoutBottom.addTab(tab);
            Log.d("tabLayoutBottom", tab.toString());
        }

        tabLayoutBottom.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Every selection shows the page, restores the normal acquisition icon, and sets
                // the achievements icon from the highlighted pinpoints: a non-empty set gives the
                // red variant, an empty set the normal one, and null leaves the icon unchanged.
                showPage(tab.getPosition());
                Objects.requireNonNull(tabLayoutBottom.getTabAt(1)).setIcon(R.drawable.icv_aquisition);

                if (WebViewBridge.highlightedPinpoints != null) {
                    if (WebViewBridge.highlightedPinpoints.isEmpty()){
                        Objects.requireNonNull(tabLayoutBottom.getTabAt(2)).setIcon(R.drawable.icv_achivements);
                    } else {
                        Objects.requireNonNull(tabLayoutBottom.getTabAt(2)).setIcon(R.drawable.ic_achivements_white_red);
                    }
                }

                // The arrows are checked again 400 ms later, after the strip's scroll position may
                // have changed with the new selection.
                tabLayoutBottom.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateArrowVisibility();
                    }
                }, 400);
            }
        });

        // On a fresh start the launch intent decides the page; on recreation the saved tab is
        // selected, which runs showPage through the listener when it is not tab 0.
        if (savedInstanceState == null) {
            handleIntent(getIntent(), true);
        } else {
            if (savedInstanceState.keySet().contains(STATE_LOCATION)) {
                // The saved state may not contain a location
                lastLocation = savedInstanceState.getParcelable(STATE_LOCATION);
            }

            // With the restored tag showPage finds the overlay the fragment manager restored
            // instead of making a new one.
            lastFragmentTag = savedInstanceState.getString(STATE_CURRENT_FRAGMENT_TAG);

            // Missing or -1 values make getTabAt return null, and requireNonNull then throws.
            int section_index = savedInstanceState.getInt(STATE_CURRENT_TAB);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Objects.requireNonNull(
                        Objects.requireNonNull(tabLayoutBottom.getTabAt(section_index))
                ).select();
            }
            Log.d("tabLayoutBottom", tabLayoutBottom.toString());
        }

        // Restored so that a resolution already under way before recreation is not started a
        // second time.
        resolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(RESOLVING_ERROR, false);

        // The client must be built before connect; the result then arrives at onConnected or
        // onConnectionFailed.
        buildApiClient();
        apiClient.connect();

        tabLayoutBottom.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Checked on every touch event; returning false below leaves the event to the tab
                // strip, so scrolling still works.
                updateArrowVisibility();

                // When the finger lifts the arrows are checked again after 550 ms, when the strip
                // may have stopped scrolling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    tabLayoutBottom.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateArrowVisibility();
                        }
                    }, 550);
                }

                // Return false to allow the event to propagate if needed
                return false;
            }
        });

        // Check the visibility of the arrow when view is rendered for the first time
        tabLayoutBottom.post(new Runnable() {
            @Override
            public void run() {
                updateArrowVisibility();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disconnects the client built in onCreate before the activity is destroyed.
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents without extras change nothing; the two keys are handled independently, so one
        // intent can do both.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("section_id")) {
                // isRefresh is false here, so the page changes only when the tab changes, unless
                // the intent carries an app-state URL.
                handleIntent(intent, false);
            }

            if (extras.containsKey("settings_item")) {

                // The bytes are forwarded unchanged to the tracking receivers, which decode them.
                byte[] serializedItem = extras.getByteArray("settings_item");

                LocalBroadcastManager.getInstance(HomeActivity.this).
                        sendBroadcast(new Intent("esa.sentinel.notify_tracking")
                                .putExtra("type", "update_from_settings_item")
                                .putExtra("settings_item", serializedItem));
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops the usage count while paused; onResume starts a new Timer from the stored count.
        timer.cancel();
        /* Stop location updates to save battery, but don't disconnect the GoogleApiClient object */
        if (apiClient.isConnected()) {
            stopLocationUpdates();
        }

        // Must use the same branch as onResume: on N and above the receiver was registered with
        // the system, below that with LocalBroadcastManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            unregisterReceiver(connectivityReceiver);
        } else {
            // Unregister receiver
            LocalBroadcastManager.getInstance(HomeActivity.this).
                    unregisterReceiver(connectivityReceiver);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_FINE_LOCATION) {
            // Acts only when both permissions were granted, matching the two-item requests above;
            // a partial grant or a denial does nothing here.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (lastLocation == null) {
                    // Checked again so the location call below runs only with a permission in
                    // place.
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }
                if (lastLocation != null) {
                    sendLocationBroadcast(lastLocation);
                }

                // When the client is not connected yet, onConnected starts the updates instead.
                if (apiClient.isConnected()) {
                    startLocationUpdates();
                }
            }
        }
    }

    @Override
    public void clearAppStateUrl(){
        // Afterwards getAppStateUrl returns an empty string until handleIntent sets a new URL.
        appStateUrl = "";
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (debugEnabled) {
            DisplayInfo.logScreenInfo();
        }

        // Updates restart only when the client is connected and fine permission is held; otherwise
        // onConnected or the permission result start them.
        if (apiClient.isConnected()) {
            if (ContextCompat.checkSelfPermission(HomeActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates();
            }
        }

        // Register receiver to listen to network changes
        setNoNetworkVisible(!app.isNetworkConnected());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and above the system connectivity action is used; below N the receiver listens
            // on LocalBroadcastManager for "NetworkStateChanged".
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            IntentFilter filter = new IntentFilter("NetworkStateChanged");
            LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(connectivityReceiver, filter);
        }

        /* Show rate app dialog */
        startElapsedTimer();
    }

    /**
     * The tab position comes from getSectionIndex, which is 0 before the tab layout is bound. The
     * location is saved only when one is held, which is why onCreate checks for the key.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (lastLocation != null) {
            bundle.putParcelable(STATE_LOCATION, lastLocation);
        }

        bundle.putBoolean(RESOLVING_ERROR, resolvingError);
        // The expanded state of the bottom layout is stored under its own key.
        bundle.putBoolean(STATE_EXPANDABLE_BOTTOM, bottomExpandableLayout.isExpanded());
        bundle.putInt(STATE_CURRENT_TAB, getSectionIndex());
        bundle.putString(STATE_CURRENT_FRAGMENT_TAG, lastFragmentTag);
    }


    @Override
    public void selectSection(String sectionName) {
        // If the tab is already selected, select would not fire the listener, so the index is
        // broadcast directly; otherwise select runs showPage, which broadcasts it.
        int section_index = tabIndexForName(sectionName);
        TabLayout.Tab tab = tabLayoutBottom.getTabAt(section_index);
        if (Objects.requireNonNull(tab).isSelected()) {
            sendSectionIndex(section_index);
        } else {
            tab.select();
        }
    }

    @Override
    public int getSectionIndex() {
        if (tabLayoutBottom != null) {
            // Returns -1 from TabLayout when no tab is selected.
            return tabLayoutBottom.getSelectedTabPosition();
        } else {
            return 0;
        }
    }

    @Override
    public void showSharedViewLoading() {
        // Posted to the UI thread, so fragments may call this from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                loadingMessage.setText("Loading app from shared view");
                loadingConstraint.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideSharedViewLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Also posted to the UI thread, so hiding works from any thread.
                loadingConstraint.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Synchronized, and it animates only on a real change; for example two calls with true run the
     * scale-up once, and a later false runs the scale-down once.
     */
    private synchronized void setNoNetworkVisible(boolean visible) {

        if (visible && !noNetworkVisible){
            noNetworkLayout.startAnimation(scaleUpAnimation);
        } else if (!visible && noNetworkVisible){
            noNetworkLayout.startAnimation(scaleDownAnimation);
        }

        noNetworkVisible = visible;
    }
}
