/*
 * Entry screen that, on first creation, starts the data update service and shows the splash
 * fragment, then forwards to the home screen when the splash reports it is done. Each creation
 * also inspects the launch intent. A push notification "id" extra is rebroadcast locally for
 * tracking. An app state id taken from a link or from shared plain text is stored in appStateUrl
 * and broadcast locally. The stored id is later handed to the home screen, and pressing back sets
 * a flag that stops the forward to it.
 */
package esa.sentinel.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.splash.SplashFragment;

import java.util.Objects;

/**
 * Launcher Activity that shows the Splash screen.
 */
public class LauncherActivity extends AppCompatActivity implements SplashFragment.SplashListener {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Read once when the class loads; it gates the info logging below.
     */
    private static boolean debug = SentinelApplication.isDebuggable();

    private SentinelApplication app = SentinelApplication.getInstance();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stays empty unless the launch intent carries a link or shared text; the empty value means no
     * extra is passed on to the home screen.
     */
    private String appStateUrl = "";

    /**
     * Set by onBackPressed and checked by both forward methods, so a splash finishing after the
     * user has left does not open the home screen.
     */
    private boolean backPressed;

    /**
     * Start the service to update the app data
     */
    private void startUpdateService() {
        Intent service = new Intent(this, SentinelService.class);
        // The "type" extra tells the service which job to run when it starts.
        service.putExtra("type", "update_data_app_init");
        startService(service);
    }

    public void startHomeActivity() {

        if (!backPressed) {
            if (debug) {
                Log.i(TAG, "startHomeActivity()");
            }

            Intent intent = new Intent(LauncherActivity.this, HomeActivity.class);
            // Only a non-empty id is forwarded, so the home screen sees the extra only for
            // launches from a saved state.
            if (!appStateUrl.equals("")) {
                intent.putExtra("app_state_url", appStateUrl);
            }

            startActivity(intent);
            // Finishing removes this screen from the back stack, so back from the home screen does
            // not return to the splash.
            finish();
        }
    }

    /**
     * Callback from the SplashFragment class
     */
    @Override
    public void onSplashFinished() {
        if (!backPressed) {
            if (debug) {
                Log.i(TAG, "startHomeActivity()");
            }

            // startHomeActivity applies the same back-pressed check and finishes this activity
            // itself.
            startHomeActivity();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        // Runs only on first creation; after a recreation the fragment manager restores the splash
        // fragment and the service is not started again, while the intent handling below runs
        // every time.
        if (savedInstanceState == null) {

            // Start the update service
            startUpdateService();

            // Show the Splash screen
            SplashFragment fragment = SplashFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, fragment, SplashFragment.TAG);
            transaction.commit();


        }

        // Init broadcast managers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Test notification tracking
        Bundle notificationData = getIntent().getExtras();
        if (notificationData != null) {
            // Only the "id" key matters; the loop stops at the first match, so at most one
            // tracking broadcast is sent.
            for (String key : notificationData.keySet()) {
                // Test for tracking push notification
                if (key.equals("id")) {
                    Object value = notificationData.get(key);
                    // A present but null "id" value makes requireNonNull throw here.
                    String message = Objects.requireNonNull(value).toString();

                    // Send the broadcast with the push notification message
                    Intent intent = new Intent("esa.sentinel.notify_tracking");
                    intent.putExtra("message", message);
                    localBroadcastManager.sendBroadcast(intent);

                    // No need to check other keys
                    break;

                }
            }
        }

        // Check if the app was launched from a state save
        Intent intent = getIntent();
        Uri data = intent.getData();

        if (data != null) {
            // Launched from a URL

            // Extract the app state id
            String fullUrl = data.toString();
            String[] tokens = fullUrl.split("/");
            if (tokens.length > 0) {
                appStateUrl = tokens[tokens.length - 1];
            }

            // Send a broadcast event
            Intent appStartedIntent = new Intent("esa.sentinel.app_started_from_saved_state");
            appStartedIntent.putExtra("app_state_url", appStateUrl);
            // The broadcast is sent even when no token was found, carrying the previous, normally
            // empty, value.
            localBroadcastManager.sendBroadcast(appStartedIntent);
        } else if (intent.getType() != null && intent.getType().equals("text/plain")) {
            // Launched with shared plain text

            if (intent.getClipData() != null) {
                // Text delivered as clip data
                if (intent.getClipData().getItemCount() > 0 && intent.getClipData().getItemAt(0) != null) {
                    // The text may be styled, so it is read as a CharSequence.
                    CharSequence clipText = intent.getClipData().getItemAt(0).getText();
                    // A clip item holding only a URI or intent has no text, giving null here.
                    String fullUrl = clipText != null ? clipText.toString() : null;

                    if (fullUrl == null) {
                        // Returning ends onCreate early; the splash and service were already
                        // started above, so only the state broadcast is skipped.
                        return;
                    }

                    String[] tokens = fullUrl.split("/");
                    if (tokens.length > 0) {
                        appStateUrl = tokens[tokens.length - 1];
                    }

                    // Send a broadcast event
                    Intent appStartedIntent = new Intent("esa.sentinel.app_started_from_saved_state");
                    appStartedIntent.putExtra("app_state_url", appStateUrl);
                    localBroadcastManager.sendBroadcast(appStartedIntent);
                }
            } else {
                // Text delivered as an extra
                String fullUrl = intent.getStringExtra(Intent.EXTRA_TEXT);

                // Without EXTRA_TEXT there is nothing to parse, so the state broadcast is skipped.
                if (fullUrl == null) {
                    return;
                }

                String[] tokens = fullUrl.split("/");
                if (tokens.length > 0) {
                    appStateUrl = tokens[tokens.length - 1];
                }

                // Send a broadcast event
                Intent appStartedIntent = new Intent("esa.sentinel.app_started_from_saved_state");
                appStartedIntent.putExtra("app_state_url", appStateUrl);
                localBroadcastManager.sendBroadcast(appStartedIntent);
            }
        }
    }
}
