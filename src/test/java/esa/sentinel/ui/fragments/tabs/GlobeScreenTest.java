/*
 * Drives HomeActivity under Robolectric while a WebView shadow records every script the app
 * evaluates, so each test reads the JSON commands sent to the globe page and answers through the
 * page's "App" JavaScript interface by reflection. A typical test builds the activity, plays the
 * page load so the app sends its startup commands, switches bottom tabs, then checks recorded
 * commands or calls interface methods and inspects the database, alarms, notifications, toasts and
 * settings lists. Service work never runs by itself: runService takes a queued intent and runs
 * SentinelService by hand. setUp and tearDown reset the static state the app and the tests share.
 */
package esa.sentinel.ui.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.adapters.AoiAdapter;
import esa.sentinel.adapters.AppStateAdapter;
import esa.sentinel.data.db.AoiItemStore;
import esa.sentinel.data.db.AoiSatelliteStore;
import esa.sentinel.data.db.NotificationSettingsStore;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.dialogs.ToastHelper;
import esa.sentinel.ui.activities.HomeActivity;
import esa.sentinel.stubs.DataServer;
import esa.sentinel.ui.models.AOIItem;
import esa.sentinel.ui.models.AppState;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.NotificationSettingsItem;
import esa.sentinel.ui.models.SatelliteUnitItem;
import esa.sentinel.util.FileUtils;
import esa.sentinel.util.Spacecrafts;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The globe screen's joins, the test playing the globe page: it reads every command the app sends
 * and calls the app's interface object "App" as the page would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlobeScreenTest.RecordingWebView.class)
public class GlobeScreenTest {

    /** Keeps every script a WebView is given, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so every WebView shadow in the process writes to one list. setUp clears it, and
         * a test may clear it again so that commands() sees only what a later step sent.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recording before delegating keeps the list in call order, and the super call keeps
            // ShadowWebView's own last-script tracking working.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The application's one database; tests write fixtures into it before building the activity
     * and read the app's writes back from it.
     */
    private final SQLiteDatabase db = ((SentinelApplication) app).getDatabase();
    /**
     * Set only by homeWithGlobe. tearDown calls pause on it without a null check, so every test
     * must build the activity.
     */
    private ActivityController<HomeActivity> home;
    private WebView globe;

    @Before
    public void setUp() {
        // These keep the Application of the test that loaded them in a static field: give them this one.
        for (Class<?> type : new Class<?>[]{SettingsFragment.class, ToastHelper.class, AoiAdapter.class,
                AppStateAdapter.class}) {
            // The field named "app" is used when the class has one, otherwise "application"; a
            // class with neither makes setStaticField throw.
            ReflectionHelpers.setStaticField(type, ReflectionHelpers.hasField(type, "app") ? "app" : "application", app);
        }
        // Without this the list would still hold scripts from earlier tests, since the field is
        // static.
        RecordingWebView.scripts.clear();
        // Tests change the followed spacecraft, and the app reads this static when it picks what
        // to show, so it is reset before and after each test.
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
    }

    @After
    public void tearDown() {
        System.clearProperty("sentinel.dataServer");
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
        AcquisitionTabFragment.spacecraftShortNames.clear();
        AcquisitionTabFragment.aoiProductTypes.clear();
        // Ends the lifecycle so the next test's activity does not share receivers or fragments
        // with this one.
        home.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every main-looper task that is already due, without moving the clock past now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HomeActivity homeWithGlobe() {
        // setup() takes the activity through create, start, resume and visible in one call.
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        idle();
        globe = home.get().findViewById(R.id.webview_globe);
        // ShadowWebView only records the URL it was given and never finishes a page load, so the
        // test reports the load finished itself; the app's startup commands to the globe follow
        // from this call.
        shadowOf(globe).getWebViewClient().onPageFinished(globe, shadowOf(globe).getLastLoadedUrl());
        return home.get();
    }

    private void tab(int position) {
        ((TabLayout) home.get().findViewById(R.id.expandable_tabs_bottom)).getTabAt(position).select();
        // Lets the fragment transaction and any globe commands it posts run before the caller
        // looks at views or scripts.
        idle();
    }

    /** The commands of this type the page got, in order. */
    private static List<String> commands(String type) {
        List<String> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            // The prefix ends with the closing quote of the type, so "nextVisibility" does not
            // also match a longer type that starts the same way. A command only matches when
            // "type" is its first key.
            if (script.startsWith("actionInput({\"type\":\"" + type + "\"")) found.add(script);
        }
        return found;
    }

    private static String last(String type) {
        List<String> found = commands(type);
        // An empty string rather than null, so a missing command fails a contains() assertion
        // instead of throwing, and shows up in the message.
        return found.isEmpty() ? "" : found.get(found.size() - 1);
    }

    /** Calls the app's interface object as the page does. */
    private void pageCalls(String method, Object... args) throws Exception {
        // The object the app registered under the name "App", the same one the page script would
        // call.
        Object app = shadowOf(globe).getJavascriptInterface("App");
        // Only public methods are searched and the first one with a matching name is taken, with
        // no choice among overloads; the arguments must fit its parameter types after boxing, or
        // invoke throws.
        for (Method candidate : app.getClass().getMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                candidate.invoke(app, args);
                return;
            }
        }
        // A misspelled method name fails the test here instead of passing silently.
        throw new AssertionError("no " + method);
    }

    /** Runs the next request of this type that the app sent the service. */
    private void runService(String type) {
        Intent request;
        do {
            // Other queued service requests are consumed and dropped; when no request of the type
            // is left, the queue yields null and the loop throws.
            request = shadowOf(app).getNextStartedService();
        } while (!type.equals(request.getStringExtra("type")));
        // handleIntent runs the service's work on the test thread, so the request finishes before
        // idle delivers whatever it posted back to the main looper.
        Robolectric.buildIntentService(SentinelService.class, request).create().handleIntent();
        idle();
    }

    private DataServer dataServer() throws Exception {
        DataServer server = new DataServer(new File("stubs/data"), 0);
        // tearDown clears this property, so a later test never sees the address of a server that
        // has already stopped.
        System.setProperty("sentinel.dataServer", server.baseUrl());
        return server;
    }

    private NotificationSettingsItem setting(String spacecraft, String location) {
        // Returns the first setting for this spacecraft with the given location name, or null when
        // none exists.
        for (NotificationSettingsItem item : new NotificationSettingsStore(db).getBySpacecraftName(spacecraft)) {
            if (item.getLocationName().equals(location)) return item;
        }
        return null;
    }

    @Test
    public void flybySwitchedOnIsAskedOfThePageAndItsAnswerSetsAnAlarmThatPostsTheNotification() throws Exception {
        HomeActivity activity = homeWithGlobe();
        tab(9);
        // Opening the settings tab and clicking the master flyby switch and the Matera switch once
        // each leaves the Matera ground station turned on for the followed spacecraft.
        activity.findViewById(R.id.switch_disable_flyby).performClick();
        activity.findViewById(R.id.switch_matera).performClick();
        Location user = new Location("fused");
        user.setLatitude(52.5);
        user.setLongitude(4.25);
        // This user position is what the S-5P request must carry, as the assertion below checks.
        activity.onLocationChanged(user);
        idle();
        // Clearing here keeps the scripts sent while settings were open out of the count below.
        RecordingWebView.scripts.clear();
        tab(0);

        NotificationSettingsItem matera = setting(Spacecrafts.sentinel1A.nameLong, "Matera");
        List<String> asked = commands("nextVisibility");
        // Returning to the globe asks the page once per mission, plus once more; the S-1A request
        // carries the Matera latitude.
        assertEquals(1 + Spacecrafts.missions.size(), asked.size());
        assertTrue(asked.toString(), asked.toString().contains("\"name\":\"S-1A\",\"latitude\":40.666379"));
        assertTrue(asked.toString().contains("\"name\":\"S-5P\",\"latitude\":52.5,\"longitude\":4.25,\"elevationLimit\":50.0"));

        // A pass one hour ahead (3,600,000 ms) lasting ten minutes (600,000 ms).
        long start = System.currentTimeMillis() + 3_600_000;
        pageCalls("nextVisibility", "S-1A", matera.getLocation().getLatitude(), matera.getLocation().getLongitude(),
                start, start + 600_000);
        // The page's answer is stored on the Matera setting as its visibility start.
        assertEquals(start, new NotificationSettingsStore(db).getById(matera.getId()).getVisibilityStart());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set exactly at the pass start, and firing it posts the notification under
        // the setting id cast to int.
        assertEquals(start, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        idle();
        android.app.Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification((int) matera.getId());
        assertEquals(app.getString(R.string.notification_msg_visibility_gs, Spacecrafts.sentinel1A.nameLong, "Matera"),
                shadowOf(shown).getContentText());

        // A second answer one day later (86,400,000 ms added) must leave an alarm scheduled.
        pageCalls("nextVisibility", "S-1A", matera.getLocation().getLatitude(), matera.getLocation().getLongitude(),
                start + 86_400_000, start + 87_000_000);
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        tab(9);
        activity.findViewById(R.id.switch_matera).performClick();
        tab(0);
        // Turning Matera off and returning to the globe removes every scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void plansCarryTheirKmlTextAndOnlyTheFollowedSpacecraftsFilesOfTheWindow() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // The plan window runs from yesterday to two days ahead, both as UTC days, so it contains
        // now; the third file's window lies wholly in the past.
        String current = "_acquisition_plan_" + day.format(now - 86_400_000L) + "_" + day.format(now + 2 * 86_400_000L) + ".kml";
        File dir = new File(FileUtils.acquisitionPlanDir);
        dir.mkdirs();
        Files.write(new File(dir, "S1A" + current).toPath(), "<kml>S1A now</kml>".getBytes());
        Files.write(new File(dir, "S1B" + current).toPath(), "<kml>S1B now</kml>".getBytes());
        Files.write(new File(dir, "S1A_acquisition_plan_20200101_20200113.kml").toPath(), "<kml>S1A old</kml>".getBytes());
        homeWithGlobe();

        Robolectric.buildIntentService(SentinelService.class,
                new Intent(app, SentinelService.class).putExtra("type", "get_kml_files")).create().handleIntent();
        idle();
        String plans = last("acquisitionPlanWithStringContent");
        assertTrue(plans, plans.contains("\"name\":\"SENTINEL-1A\"") && plans.contains("<kml>S1A now</kml>"));
        // Only the followed spacecraft's plan is sent, S-1A from setUp, and only the file whose
        // window contains now.
        assertFalse(plans.contains("S1B now") || plans.contains("S1A old"));

        // Changed outside the UI, so the tab switch after it is what resends the plans, now for
        // S-1B.
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1B;
        tab(1);
        plans = last("acquisitionPlanWithStringContent");
        assertTrue(plans, plans.contains("\"name\":\"SENTINEL-1B\"") && plans.contains("<kml>S1B now</kml>"));
        assertFalse(plans.contains("S1A"));
        // Also proves the app queued an update request; with none queued, runService throws.
        runService("update_kml_files_if_case");
    }

    @Test
    public void loadedPageGetsCustomLocationStoredAoisAndTheFollowedSpacecraftAndTheTokenIsAskedFor() {
        Location custom = new Location("CustomLocation");
        custom.setLatitude(-33.5);
        custom.setLongitude(151.25);
        NotificationSettingsStore settings = new NotificationSettingsStore(db);
        settings.setLocation(Spacecrafts.sentinel2A.nameLong, "CustomLocation", custom);
        // An enabled custom location for S-2A, which the page must receive on load.
        settings.setEnabled(Spacecrafts.sentinel2A.nameLong, "CustomLocation", true);
        AOIItem aoi = new AOIItem();
        aoi.setUniqID("aoi-1");
        aoi.setLocationName("Rome");
        aoi.setLocation(new LocationProduct());
        aoi.getLocation().setLatitude("41.9");
        aoi.getLocation().setLongitude("12.5");
        new AoiItemStore(db).insertItem(aoi);
        SatelliteUnitItem unit = new SatelliteUnitItem();
        // The shared unique id links the satellite row to the AOI row, which lets the AOI's S2A
        // unit become the S-2 constellation on the globe.
        unit.setUniqID("aoi-1");
        unit.setSpacecraftShortName("S2A");
        new AoiSatelliteStore(db).insertItem(unit);
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel2A;

        homeWithGlobe();
        assertEquals("actionInput({\"type\":\"setCustomLocation\",\"name\":\"SENTINEL-2A\",\"latitude\":-33.5,"
                + "\"longitude\":151.25,\"enable\":true})", last("setCustomLocation"));
        assertTrue(last("sciHubSetNotifications").contains("\"constellationName\":\"S-2\",\"locationName\":\"Rome\",\"id\":\"aoi-1\""));
        assertTrue(last("changeFocus").contains("\"name\":\"SENTINEL-2A\""));
        boolean tokenAsked = false;
        // Drains every queued service request; token validation must be among them.
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            tokenAsked |= "validate_token".equals(request.getStringExtra("type"));
        }
        assertTrue(tokenAsked);

        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel5P;
        // The spacecraft was changed outside the UI; going through tab 4 and then tab 8 is what
        // makes the app send the new focus.
        tab(4);
        tab(8);
        assertTrue(last("changeFocus").contains("\"name\":\"SENTINEL-5P\""));
    }

    @Test
    public void viewSavedFromThePageShowsInSettingsAndATakenNameIsRefused() throws Exception {
        HomeActivity activity = homeWithGlobe();
        // Seventeen values in the order the page passes them, from the view name through to the
        // trailing empty fields.
        Object[] view = {"Rome plans", "acquisition", "S2A", false, 0L, "2020-03-10T10:00:00", "12_hours", "41.9",
                "12.5", "30", "0", "2000000", "", "", "", "", ""};
        pageCalls("saveView", view);
        // Saving the same name again is refused with a toast, and no second row is stored.
        pageCalls("saveView", view);
        idle();
        assertEquals(app.getString(R.string.saved_view_name_taken),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());

        tab(9);
        activity.findViewById(R.id.display_app_states_btn).performClick();
        idle();
        ListView list = activity.findViewById(R.id.settings_app_states);
        assertEquals(1, list.getAdapter().getCount());
        // The settings list shows the one stored view under its name.
        assertEquals("Rome plans", ((AppState) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void aoiFromThePageIsStoredSubscribedOnTheGlobeAndListedInSettings() throws Exception {
        HomeActivity activity = homeWithGlobe();
        pageCalls("subscribeAoi", "Rome", "41.9", "12.5", "S2MSI1C", "S2A", 22);
        idle();

        // The AOI id is made by the app, so the test reads it back from the store to build the
        // expected command.
        String id = new AoiItemStore(db).getAll().get(0).getUniqID();
        assertTrue(last("sciHubAddNotification"), last("sciHubAddNotification").contains(
                "\"constellationName\":\"S-2\",\"id\":\"" + id + "\",\"type\":\"savedSearch\",\"location\":{\"latitude\":\"41.9\""));
        tab(9);
        activity.findViewById(R.id.display_aoi_btn).performClick();
        idle();
        assertEquals(1, ((ListView) activity.findViewById(R.id.settings_aoi_items)).getAdapter().getCount());
    }

    @Test
    public void productDownloadReachesTheDataServerWithTheStoredToken() throws Exception {
        DataServer server = dataServer();
        try {
            homeWithGlobe();
            // Runs the token check first, so the download request that follows has a stored token
            // to send.
            runService("validate_token");
            pageCalls("downloadProduct", "https://data.example/odata/v1/Products(1)/$value", "S2A_MSIL1C.zip",
                    "Sentinel-2A", "MSI", "2026-12-15T10:00:00.000Z", "800 MB");
            runService("download_request");
            // The first log line under the down_req tag reports the 201 status the data server
            // answered.
            assertEquals("Downnload request created with status 201", ShadowLog.getLogsForTag("down_req").get(0).msg);
        } finally {
            server.stop();
        }
    }

    @Test
    public void storyPdfServedByTheDataServerIsOpenedWithItsType() throws Exception {
        // Marks external storage as mounted before the PDF is fetched.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataServer server = dataServer();
        try {
            homeWithGlobe();
            pageCalls("openStoryPdf", "https://data.example/sentinel-images/pdf/po-valley.pdf");
            idle();
            runService("get_pdf_file");

            Intent opened;
            do {
                opened = shadowOf(app).getNextStartedActivity();
            } while (!Intent.ACTION_VIEW.equals(opened.getAction()));
            assertEquals("application/pdf", opened.getType());
            assertEquals(new File("stubs/data/data.example/sentinel-images/pdf/po-valley.pdf").length(),
                    new File(FileUtils.pinpointFilesDir, opened.getData().getLastPathSegment()).length());

            pageCalls("openStoryPdf", "https://data.example/sentinel-images/pdf/missing.pdf");
            idle();
            runService("get_pdf_file");
            // A PDF the data server does not have ends in the unavailable toast instead of a
            // viewer.
            assertEquals(app.getString(R.string.story_pdf_unavailable),
                    ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void statisticsLegendShowsARowPerColourOnTheStatisticsTabOnly() throws Exception {
        HomeActivity activity = homeWithGlobe();
        pageCalls("statisticsLegend", "[\"#D32F2F\",\"#1976D2\"]", "[\"over 1000\",\"under 1000\"]");
        idle();

        // One list row per colour: two colours and two labels give two rows.
        assertEquals(2, ((ListView) activity.findViewById(R.id.statistics_legend_list)).getAdapter().getCount());
        tab(8);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.statistics_legend_layout).getVisibility());
        tab(0);
        // The legend layout shows on the statistics tab and hides again when the globe tab is
        // selected.
        assertEquals(View.GONE, activity.findViewById(R.id.statistics_legend_layout).getVisibility());
    }
}
