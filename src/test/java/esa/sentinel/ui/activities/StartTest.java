/*
 * Runs the app end to end under Robolectric. LauncherActivity is started with various intents, and
 * the activity it starts is handed to HomeActivity. The globe WebView is then marked as loaded by
 * calling its WebViewClient's onPageFinished. After that, tabs, local broadcasts, location
 * callbacks, SentinelService intents served by a local DataServer, push messages and alarms are
 * driven directly. The results are checked through the last JavaScript the globe evaluated, views,
 * prefs and notifications. home and globe are set only through home(Intent), and tearDown destroys
 * any activity still held there and clears the sentinel.dataServer property.
 */
package esa.sentinel.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import esa.sentinel.R;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.data.http.WebViewBridge;
import esa.sentinel.data.receivers.AlarmReceiver;
import esa.sentinel.firebase.FireBaseMessagingService;
import esa.sentinel.settings.PrefsProvider;
import esa.sentinel.stubs.DataServer;
import esa.sentinel.ui.fragments.tabs.AboutFragment;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.NotificationSettingsItem;
import esa.sentinel.util.CoordinateFormat;
import esa.sentinel.util.ParcelUtils;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Gives the data-server test a fresh folder that is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Left null by tests that never show HomeActivity, which is why tearDown checks it; a test
     * that destroys the activity itself sets it back to null.
     */
    private ActivityController<HomeActivity> home;
    /**
     * The globe WebView, found again every time home(Intent) runs.
     */
    private WebView globe;

    @After
    public void tearDown() {
        // System properties outlive the test instance, so the address set by the data-server test
        // is cleared after every test.
        System.clearProperty("sentinel.dataServer");
        if (home != null) {
            home.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts LauncherActivity as a launcher does and lets the splash pass; returns what it starts. */
    private Intent launch(Intent intent) {
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        // Advancing the looper clock by 2 s runs any start the splash posted with a delay within
        // that time; if none ran, getNextStartedActivity returns null.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Shows HomeActivity; the globe page is still loading. */
    private HomeActivity home(Intent intent) {
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        // Lets the activity's posted work and fragment transactions run before the WebView is
        // looked up.
        idle();
        globe = home.get().findViewById(R.id.webview_globe);
        return home.get();
    }

    private HomeActivity homeWithGlobe() {
        HomeActivity activity = home(new Intent(app, HomeActivity.class));
        loadGlobe();
        return activity;
    }

    /** The globe page finishes loading, as the WebView reports it. */
    private void loadGlobe() {
        // Hands the client the URL the WebView last loaded, as a real page finish would.
        shadowOf(globe).getWebViewClient().onPageFinished(globe, shadowOf(globe).getLastLoadedUrl());
    }

    private String globeCommand() {
        // Only the latest script is kept, so each check must follow the call that should have sent
        // it.
        return shadowOf(globe).getLastEvaluatedJavascript();
    }

    private TabLayout tabs() {
        return home.get().findViewById(R.id.expandable_tabs_bottom);
    }

    @Test
    public void launchShowsSplashThenHomeWithElevenTabs() {
        Intent started = launch(new Intent(Intent.ACTION_MAIN));

        // A plain launch must first start a service whose "type" extra is "update_data_app_init".
        assertEquals("update_data_app_init", shadowOf(app).getNextStartedService().getStringExtra("type"));
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // Without a link, the launcher passes no saved view on to HomeActivity.
        assertFalse(started.hasExtra("app_state_url"));
        home(started);
        assertEquals(11, tabs().getTabCount());
        assertEquals(0, tabs().getSelectedTabPosition());
    }

    @Test
    public void linkAndSharedTextOpenTheSavedViewOnTheGlobe() {
        // The saved view: the part of the link after the host, which the launcher must pass on
        // unchanged as app_state_url.
        String view = "acquisition?satellite=S2A&time=NOW&time-window=12_hours&camera-lat=45.0&camera-long=10.0"
                + "&camera-tilt=0&camera-heading=0&camera-range=5000000";
        String link = "sentinelcopapp://www.sentinelcopapp.local/" + view;
        Intent styled = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The third intent carries the link only as a SpannableString in ClipData, with no
        // EXTRA_TEXT, so styled shared text is covered too.
        styled.setClipData(ClipData.newPlainText(null, new SpannableString(link)));
        // A VIEW link, plain shared text and styled shared text must all give the same result.
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse(link)),
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), styled}) {
            Intent started = launch(intent);
            assertEquals(view, started.getStringExtra("app_state_url"));

            View overlay = home(started).findViewById(R.id.loading_shared_view_constraint);
            // The shared-view overlay stays up while the globe page is still loading.
            assertEquals(View.VISIBLE, overlay.getVisibility());
            loadGlobe();
            // The script is passed as the failure message so a mismatch shows the command actually
            // sent.
            assertTrue(globeCommand(), globeCommand().contains("\"type\":\"setWWWState\",\"displayMode\":\"acquisition\""));
            assertTrue(globeCommand().contains("\"satelliteName\":\"S2A\""));
            assertEquals(View.GONE, overlay.getVisibility());
            idle();
            // After idling, tab 1 is selected for the acquisition view.
            assertEquals(1, tabs().getSelectedTabPosition());
            home.pause().stop().destroy();
            // Each round destroys its own activity and clears the field so tearDown does not
            // destroy it a second time.
            home = null;
        }
    }

    @Test
    public void pushIdGivenToTheLauncherFocusesTheGlobe() {
        homeWithGlobe();
        // A second launch while HomeActivity is already up; its "id" extra must reach the globe.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("id", "SENTINEL-2A"));

        assertTrue(globeCommand().contains("\"type\":\"focusFromNotification\",\"name\":\"SENTINEL-2A\""));
    }

    @Test
    public void tabsPutAndRemoveOverlaysAndSetTheGlobeMode() {
        HomeActivity activity = homeWithGlobe();

        // The overlays are opaque: nothing of the globe screen shows through them
        for (int position : new int[]{3, 4, 5, 6, 7, 9, 10}) {
            tabs().getTabAt(position).select();
            idle();
            View overlay = activity.getSupportFragmentManager().findFragmentById(R.id.container_tracking_overlay).requireView();
            // An alpha of 0xFF means a fully opaque background.
            assertEquals(0xFF, ((ColorDrawable) overlay.getBackground()).getAlpha());
        }
        // The loop ends on tab 10, which leaves AboutFragment in the container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container_tracking_overlay) instanceof AboutFragment);

        tabs().getTabAt(8).select();
        idle();
        // Tab 8 clears the overlay container and switches the globe to statistics mode.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.container_tracking_overlay));
        assertTrue(globeCommand().contains("\"displayMode\":\"statistics\""));

        tabs().getTabAt(9).select();
        idle();
        // The topology preference changes while tab 9 is open; going back to tab 0 must send it to
        // the globe.
        PrefsProvider.getSettingsPrefs().edit().putBoolean("st_show_topology", true).apply();
        tabs().getTabAt(0).select();
        idle();
        // Exact equality means the topology command is the very last script evaluated on return to
        // tab 0.
        assertEquals("actionInput({\"type\":\"setTopologyVisibility\",\"enable\":true})", globeCommand());
    }

    @Test
    public void aoiSubscriptionsAndTheirChangesReachTheGlobe() {
        homeWithGlobe();
        // Static state read by sendSubscription: with "S2A" in the short names, the command names
        // the S-2 constellation.
        AcquisitionTabFragment.spacecraftShortNames.add("S2A");
        AcquisitionTabFragment.aoiLocation = new LocationProduct();

        AcquisitionTabFragment.sendSubscription("aoi-1");
        assertTrue(globeCommand().contains("\"type\":\"sciHubAddNotification\""));
        assertTrue(globeCommand().contains("\"constellationName\":\"S-2\",\"id\":\"aoi-1\""));

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("esa.sentinel.aoi_update_notification_www")
                .putExtra("aoiUUID", "aoi-1").putExtra("aoiConstellationName", "S-2").putExtra("aoiLocationName", "Po")
                .putExtra("latitude", "45.0").putExtra("longitude", "10.0").putExtra("aoiIsNotification", true));
        // The update broadcast goes through LocalBroadcastManager, so it is handled only once the
        // looper is idled.
        idle();
        assertTrue(globeCommand().contains("\"type\":\"sciHubUpdateNotification\""));
        assertTrue(globeCommand().contains("\"constellationName\":\"S-2\",\"locationName\":\"Po\",\"id\":\"aoi-1\""));

        AcquisitionTabFragment.deleteSubscription("aoi-1");
        assertTrue(globeCommand().contains("\"type\":\"sciHubRemoveNotification\",\"notification\":{"));
        // The short-name list is static and outlives the test, so the name added above is removed
        // again.
        AcquisitionTabFragment.spacecraftShortNames.clear();
    }

    @Test
    public void playServicesErrorDialogLeavesOnceDismissed() {
        HomeActivity activity = homeWithGlobe();
        // A SERVICE_MISSING result must show an error dialog fragment tagged "errordialog".
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        idle();
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("errordialog");

        error.getDialog().dismiss();
        idle();
        // Dismissing the dialog must also remove its fragment from the manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("errordialog"));
    }

    @Test
    public void backTwiceLeaves() {
        HomeActivity activity = homeWithGlobe();

        // The first back press only shows a toast; the second one finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noNetworkBannerFollowsConnectivity() {
        View banner = homeWithGlobe().findViewById(R.id.no_network_layout);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        // No active network means offline, which must show the banner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A second of looper time lets the system broadcast and any relay behind it be delivered
        // before the banner is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A connected Wi-Fi network must hide the banner again.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void locationFromTheLocationClientReachesTheGlobeAndTheSettings() {
        HomeActivity activity = homeWithGlobe();
        // Tab 9 is opened so the view holding my_location_lat_text is present when the location
        // arrives.
        tabs().getTabAt(9).select();
        idle();
        Location location = new Location("fused");
        location.setLatitude(52.5);
        location.setLongitude(4.25);

        activity.onLocationChanged(location);
        idle();

        // 52.5 and 4.25 are exact in binary floating point, so the JSON text carries them exactly
        // as written.
        assertTrue(globeCommand().contains("\"type\":\"setUserLocation\",\"latitude\":52.5,\"longitude\":4.25"));
        assertEquals(location, activity.getLastLocation());
        TextView settingsLatitude = activity.findViewById(R.id.my_location_lat_text);
        // The settings field must show the latitude as CoordinateFormat formats it.
        assertEquals(CoordinateFormat.formatLatitude(52.5), settingsLatitude.getText().toString());
    }

    @Test
    public void serviceRepliesReachTheGlobeAndNewAchievementsStayNewUntilTheirTabOpens() throws Exception {
        // The server's TLE path is keyed by today's date, so the file is written under today's
        // folder in yyyy-MM-dd form.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        File root = tmp.newFolder("data");
        File tle = new File(root, "data.example/tle-server/" + today + "/resource.txt");
        tle.getParentFile().mkdirs();
        Files.write(tle.toPath(), ("SENTINEL-2A\n1 40697U 15028A   26350.5 .00000001 00000-0 0 0  9990\n"
                + "2 40697  98.5 60.0 0001 90.0 270.0 14.3 0\n").getBytes());
        // Two stories, one published today and one in 2020; only the one dated today is expected
        // to be highlighted.
        File stories = new File(root, "data.example/sentinel-images/stories.json");
        stories.getParentFile().mkdirs();
        Files.write(stories.toPath(), ("[{\"uuid\":\"new\",\"title\":\"Flood\",\"mission\":\"Sentinel-1\",\"publicationDate\":\""
                + today + "\"},{\"uuid\":\"old\",\"title\":\"Fire\",\"mission\":\"Sentinel-2\",\"publicationDate\":\"2020-01-01\"}]").getBytes());
        DataServer server = new DataServer(root, 0);
        // The server's base URL is handed to the app through this system property, which tearDown
        // clears.
        System.setProperty("sentinel.dataServer", server.baseUrl());
        try {
            homeWithGlobe();
            // Expected in the order the app queues its service requests: TLE, then acquisition
            // plan, then achievements.
            String[] expected = {"\"type\":\"updateTLE\",\"name\":\"SENTINEL-2A\"",
                    "\"type\":\"acquisitionPlanWithStringContent\"", "\"isHighlighted\":true"};
            for (String command : expected) {
                // Each round takes the next service start the app asked for and runs its intent
                // synchronously.
                Intent request = shadowOf(app).getNextStartedService();
                Robolectric.buildIntentService(SentinelService.class, request).create().handleIntent();
                idle();
                assertTrue(globeCommand(), globeCommand().contains(command));
            }
            // Only the story published today is listed as highlighted.
            assertEquals(1, WebViewBridge.highlightedPinpoints.size());
            assertEquals("new", WebViewBridge.highlightedPinpoints.get(0).uuid);
            tabs().getTabAt(1).select();
            // While the list is not empty, tab 2 shows the red-marked achievements icon even after
            // another tab is selected.
            assertEquals(R.drawable.ic_achivements_white_red, shadowOf(tabs().getTabAt(2).getIcon()).getCreatedFromResId());

            tabs().getTabAt(2).select();
            idle();
            // Opening tab 2 empties the highlighted list, and from then on the icon goes back to
            // the plain one.
            assertTrue(WebViewBridge.highlightedPinpoints.isEmpty());
            tabs().getTabAt(0).select();
            assertEquals(R.drawable.icv_achivements, shadowOf(tabs().getTabAt(2).getIcon()).getCreatedFromResId());
            // Fetching achievements again must send no highlighted pinpoint.
            Robolectric.buildIntentService(SentinelService.class,
                    new Intent(app, SentinelService.class).putExtra("type", "get_achievements")).create().handleIntent();
            idle();
            assertFalse(globeCommand().contains("\"isHighlighted\":true"));

            Robolectric.buildIntentService(SentinelService.class,
                    new Intent(app, SentinelService.class).putExtra("type", "validate_token")).create().handleIntent();
            idle();
            assertEquals(6, PrefsProvider.getSentinelPrefs().getString("products_token", "").length());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void pushMessageShowsItsNotificationAndFocusesTheGlobe() {
        homeWithGlobe();
        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Sentinel-2A");
        push.putString("gcm.n.body", "Now over Europe");
        push.putString("id", "SENTINEL-2A");

        FireBaseMessagingService service = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        // A message with notification fields must post notification 0 showing its body and also
        // focus the globe on its "id".
        service.onMessageReceived(new RemoteMessage(push));
        idle();

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Now over Europe", shadowOf(shown).getContentText());
        assertTrue(globeCommand().contains("\"type\":\"focusFromNotification\",\"name\":\"SENTINEL-2A\""));

        Bundle dataOnly = new Bundle();
        dataOnly.putString("id", "SENTINEL-3A");
        // A data-only message, with just an "id", must still focus the globe.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        idle();
        assertTrue(globeCommand().contains("\"type\":\"focusFromNotification\",\"name\":\"SENTINEL-3A\""));
    }

    @Test
    public void alarmShowsTheFlybyAndItsTapFocusesTheGlobe() {
        homeWithGlobe();
        NotificationSettingsItem item = new NotificationSettingsItem();
        // The item's id is used as the notification id, which is why notification 7 is read below.
        item.setId(7);
        item.setSpacecraftName("SENTINEL-1A");
        item.setLocationName("Matera");

        // The receiver gets the item as marshalled parcel bytes in the "settings_item" extra.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class)
                .putExtra("settings_item", ParcelUtils.marshall(item)));

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals(app.getString(R.string.notification_msg_visibility_gs, "SENTINEL-1A", "Matera"),
                shadowOf(shown).getContentText());
        // Delivers the notification's content intent to the running HomeActivity, as tapping the
        // notification would.
        home.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        idle();
        assertTrue(globeCommand().contains("\"type\":\"focusFromNotification\",\"name\":\"SENTINEL-1A\""));
    }
}
