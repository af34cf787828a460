/*
 * Builds HomeActivity, plays the globe page load, then selects one bottom tab by position and
 * works that tab's view, checking the activities and service requests the app started, database
 * rows, preferences, toasts and the last globe command. Tabs as used here: 4 missions, 5 news, 6
 * products, 7 multimedia, 9 settings, 10 about, and 3 to 7 each carrying a help button. The
 * started() and requested() helpers consume Robolectric's queues as they search, so each test
 * reads them in the order things happen. setUp resets the static state the app keeps across tests,
 * and tearDown destroys the activity and clears the data server address.
 */
package esa.sentinel.ui.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.popalay.tutors.Tutors;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.adapters.AoiAdapter;
import esa.sentinel.adapters.AppStateAdapter;
import esa.sentinel.adapters.NewsAdapter;
import esa.sentinel.adapters.ProductAdapter;
import esa.sentinel.data.db.AoiItemStore;
import esa.sentinel.data.db.AoiSatelliteStore;
import esa.sentinel.data.db.DeepLinkStore;
import esa.sentinel.data.db.NotificationSettingsStore;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.dialogs.AppStateDialogFragment;
import esa.sentinel.dialogs.OpenInBrowserDialogFragment;
import esa.sentinel.dialogs.ToastHelper;
import esa.sentinel.stubs.DataServer;
import esa.sentinel.ui.activities.HomeActivity;
import esa.sentinel.ui.activities.MissionDetailsActivity;
import esa.sentinel.ui.models.AOIItem;
import esa.sentinel.ui.models.AppState;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.MissionItem;
import esa.sentinel.ui.models.NotificationSettingsItem;
import esa.sentinel.ui.models.SatelliteUnitItem;
import esa.sentinel.util.FileUtils;
import esa.sentinel.util.Spacecrafts;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each tab's job, reached from HomeActivity by its tab. */
@RunWith(RobolectricTestRunner.class)
public class TabJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SQLiteDatabase db = ((SentinelApplication) app).getDatabase();
    /**
     * Held so tests can set the active network to null for offline and later put back the saved
     * one.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    /**
     * Set by home(); tearDown uses it without a null check, so every test must call home().
     */
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() {
        // These keep the Application of the test that loaded them in a static field: give them this one.
        for (Class<?> type : new Class<?>[]{SettingsFragment.class, AoiAdapter.class, AppStateAdapter.class,
                NewsAdapter.class, ProductAdapter.class, MissionDetailsActivity.class, ToastHelper.class,
                OpenInBrowserDialogFragment.class, AppStateDialogFragment.class}) {
            // Uses the field named "app" when the class has one, otherwise "application"; a class
            // with neither makes setStaticField throw.
            ReflectionHelpers.setStaticField(type, ReflectionHelpers.hasField(type, "app") ? "app" : "application", app);
        }
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel1A;
        // Removes a downloaded About.html another test may have left, since
        // aboutPageGetsTheAppVersion expects the bundled asset page.
        new File(FileUtils.dynamicContentDir, "About.html").delete();
    }

    @After
    public void tearDown() {
        System.clearProperty("sentinel.dataServer");
        home.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HomeActivity home() {
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        idle();
        WebView globe = home.get().findViewById(R.id.webview_globe);
        // ShadowWebView never finishes a load, so the finish is played here; the app's startup
        // globe commands follow from it.
        shadowOf(globe).getWebViewClient().onPageFinished(globe, shadowOf(globe).getLastLoadedUrl());
        return home.get();
    }

    private View tab(int position) {
        ((TabLayout) home.get().findViewById(R.id.expandable_tabs_bottom)).getTabAt(position).select();
        idle();
        // The selected tab's fragment root; requireView throws when the container has no fragment
        // with a view.
        return home.get().getSupportFragmentManager().findFragmentById(R.id.container_tracking_overlay).requireView();
    }

    private String globeCommand() {
        // Only the last script evaluated, so a check must follow straight after the step that
        // sends it.
        return shadowOf((WebView) home.get().findViewById(R.id.webview_globe)).getLastEvaluatedJavascript();
    }

    /** The next activity the app started with this action. */
    private Intent started(String action) {
        // Started activities with other actions are consumed and dropped; null once the queue is
        // empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** The next service request of this type the app made. */
    private Intent requested(String type) {
        // Same as started(), for service requests matched by their "type" extra.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (type.equals(intent.getStringExtra("type"))) return intent;
        }
        return null;
    }

    private Fragment browserDialog() {
        for (Fragment fragment : home.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OpenInBrowserDialogFragment) return fragment;
        }
        return null;
    }

    private NotificationSettingsItem setting(String spacecraft, String location) {
        for (NotificationSettingsItem item : new NotificationSettingsStore(db).getBySpacecraftName(spacecraft)) {
            if (item.getLocationName().equals(location)) return item;
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView binds only rows near the visible range, so it scrolls first; the idle
        // lets layout bind the holder before it is looked up.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap a second after the last one, so that it is no double tap. */
    private static void tap(RecyclerView list, int position) {
        // Moves the clock one second, so this tap is not taken as the second half of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = row(list, position);
        // getX and getY are relative to the list, so the row centre is already in the list's own
        // touch coordinates.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 10 ms apart at the same point make a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    @Config(qualifiers = "land")
    public void missionsListUnderHeadersOpensTheMissionPageOrItsWebLink() throws Exception {
        home();
        RecyclerView list = tab(4).findViewById(R.id.list);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // 15 adapter items, including section headers; position 2 is the satellites header.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("Copernicus' Sentinel satellites", text(row(list, 2), R.id.section_text));

        File downloaded = new File(FileUtils.dynamicContentDir, "MissionSentinel1.html");
        downloaded.getParentFile().mkdirs();
        // A downloaded mission page, which the details screen must load from file in preference to
        // its asset.
        Files.write(downloaded.toPath(), "<p>Sentinel-1</p>".getBytes());
        // Position 3 is the Sentinel-1 mission row.
        tap(list, 3);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("Sentinel-1", ((MissionItem) opened.getParcelableExtra("esa.sentinel.MISSION")).name);
        MissionDetailsActivity details = Robolectric.buildActivity(MissionDetailsActivity.class, opened).setup().get();
        WebView page = details.findViewById(R.id.webview);
        assertEquals("file://" + downloaded.getPath(), shadowOf(page).getLastLoadedUrl());
        downloaded.delete();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Local file pages stay in the WebView, while web links are taken over by the app.
        assertFalse(client.shouldOverrideUrlLoading(page, "file://" + downloaded.getPath()));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.esa.int"));
        // Sharing sends the mission's web link as text.
        shadowOf(details).clickMenuItem(R.id.action_share);
        assertEquals(((MissionItem) opened.getParcelableExtra("esa.sentinel.MISSION")).linkWeb,
                started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));

        tap(list, 8);
        // Position 8 opens the open-in-browser dialog while that preference is on.
        assertNotNull(browserDialog());
        ((SentinelApplication) app).getPreferences().setShowOpenInBrowser(false);
        tap(list, 8);
        // With the preference off, the same tap opens the web link straight away.
        assertTrue(started(Intent.ACTION_VIEW).getDataString().endsWith("/contributing-missions"));
    }

    @Test
    public void newsShowsEachFeedAndReloadsWhenTheNetworkIsBack() throws Exception {
        home();
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Offline, the news tab shows only its loading bar.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View news = tab(5);
        assertEquals(View.VISIBLE, news.findViewById(R.id.loading_progress).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, tapping the no-network layout asks the service for news.
        home.get().findViewById(R.id.no_network_layout).performClick();
        idle();
        assertNotNull(requested("get_news"));
        // Rotated while the news downloads, the screen asks again: the first reply finds no receiver.
        home.recreate();
        idle();
        Intent request = requested("get_news");
        assertNotNull(request);
        DataServer server = new DataServer(new File("stubs/data"), 0);
        System.setProperty("sentinel.dataServer", server.baseUrl());
        Robolectric.buildIntentService(SentinelService.class, request).create().handleIntent();
        // handleIntent has already finished the download, so the server can stop before the
        // results are delivered.
        server.stop();
        idle();
        // The recreate replaced the fragment, so its view is found again.
        news = home.get().getSupportFragmentManager().findFragmentById(R.id.container_tracking_overlay).requireView();
        RecyclerView list = news.findViewById(R.id.list);
        assertEquals(View.VISIBLE, news.findViewById(R.id.content_layout).getVisibility());
        assertEquals("Sentinel-1 acquisition plans updated", text(row(list, 0), R.id.news_title));
        // Rotated offline, the news downloaded shows again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        home.recreate();
        idle();
        news = home.get().getSupportFragmentManager().findFragmentById(R.id.container_tracking_overlay).requireView();
        list = news.findViewById(R.id.list);
        assertEquals(View.VISIBLE, news.findViewById(R.id.content_layout).getVisibility());
        assertEquals("Sentinel-1 acquisition plans updated", text(row(list, 0), R.id.news_title));
        // The filter buttons change the first row to that feed's first story; the Copernicus one
        // also makes Copernicus the followed spacecraft.
        news.findViewById(R.id.radio_btn_top_news_s5).performClick();
        assertEquals("Sentinel-5P methane maps", text(row(list, 0), R.id.news_title));
        news.findViewById(R.id.radio_btn_top_news_copernicus).performClick();
        assertEquals("Copernicus services in 2026", text(row(list, 0), R.id.news_title));
        assertSame(Spacecrafts.copernicus, AcquisitionTabFragment.selectedSpacecraft);

        // A story row opens the open-in-browser dialog.
        row(list, 0).performClick();
        idle();
        assertNotNull(browserDialog());
    }

    @Test
    public void productsListUnderTheDownloadStatisticsTheServiceStored() throws Exception {
        home();
        DataServer server = new DataServer(new File("stubs/data"), 0);
        System.setProperty("sentinel.dataServer", server.baseUrl());
        Robolectric.buildIntentService(SentinelService.class,
                new Intent(app, SentinelService.class).putExtra("type", "update_data_app_init")).create().handleIntent();
        server.stop();

        RecyclerView list = tab(6).findViewById(R.id.list);
        // Four product rows; the first row's numbers come from the stub data.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("4128390", text(row(list, 0), R.id.products_published_number));
        assertEquals("15204731", text(row(list, 0), R.id.products_downloaded_number));
    }

    @Test
    public void multimediaShowsTheChosenSpacecraftsPageAndBlanksItOffline() {
        // Set before the activity exists, so the multimedia tab opens on the Sentinel-2 page.
        AcquisitionTabFragment.selectedSpacecraft = Spacecrafts.sentinel2B;
        home();
        View multimedia = tab(7);
        WebView page = multimedia.findViewById(R.id.webview);
        assertEquals("file:///android_asset/HTML/MultimediaSentinel2.html", shadowOf(page).getLastLoadedUrl());

        multimedia.findViewById(R.id.radio_btn_top_multimedia_copernicus).performClick();
        assertEquals("file:///android_asset/HTML/MultimediaCopernicus.html", shadowOf(page).getLastLoadedUrl());
        assertSame(Spacecrafts.copernicus, AcquisitionTabFragment.selectedSpacecraft);
        // The Copernicus choice is also reflected in the acquisition tab's static Copernicus
        // checkbox.
        assertTrue(AcquisitionTabFragment.copernicusCheckBox.isChecked());
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/HTML/MultimediaSentinel1.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.esa.int/ESA_Multimedia/Videos"));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        multimedia.findViewById(R.id.radio_btn_top_multimedia_s1).performClick();
        // Offline, a new choice loads a blank page and shows the no-connection toast.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertEquals("No INTERNET conection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutPageGetsTheAppVersion() {
        home();
        WebView page = tab(10).findViewById(R.id.webview);
        assertEquals("file:///android_asset/HTML/About.html", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Finishing the page injects a script that writes the app version into the app-version
        // element.
        client.onPageFinished(page, "file:///android_asset/HTML/About.html");
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("getElementById('app-version').innerHTML = '1.0'"));

        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/HTML/About.html"));
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.esa.int"));
        // A web link is handed to the system as a view intent.
        assertEquals("https://www.esa.int", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void flybySwitchesShowPerSpacecraftAndTheMasterSwitchTurnsThemOffAndBack() {
        home();
        View settings = tab(9);
        CompoundButton matera = settings.findViewById(R.id.switch_matera);
        CompoundButton inuvik = settings.findViewById(R.id.switch_inuvik);
        CompoundButton master = settings.findViewById(R.id.switch_disable_flyby);
        String s1a = Spacecrafts.sentinel1A.nameLong;
        String s5p = Spacecrafts.sentinel5P.nameLong;
        // Inuvik is hidden for S-1A, the spacecraft chosen in setUp.
        assertEquals(View.GONE, inuvik.getVisibility());
        matera.performClick();
        ((Spinner) settings.findViewById(R.id.spacecraft_spinner)).setSelection(6);
        idle();
        assertEquals(View.GONE, matera.getVisibility());
        inuvik.performClick();
        assertTrue(setting(s1a, "Matera").isEnabled() && setting(s5p, "Inuvik").isEnabled());

        master.performClick();
        // After two clicks the disable-all preference is on, both stored switches are off and
        // Matera shows unchecked.
        master.performClick();
        assertTrue(((SentinelApplication) app).getPreferences().getDisableAllFlyby());
        assertFalse(setting(s1a, "Matera").isEnabled() || setting(s5p, "Inuvik").isEnabled());
        assertFalse(matera.isChecked());
        // A third click turns back on exactly the switches that were on before; Svalbard stays
        // off.
        master.performClick();
        assertTrue(setting(s1a, "Matera").isEnabled() && setting(s5p, "Inuvik").isEnabled());
        assertFalse(setting(s1a, "Svalbard").isEnabled());
        assertTrue(matera.isChecked());
    }

    @Test
    public void customLocationIsKeptInRangeAndStoredWithItsHemisphere() {
        home();
        View settings = tab(9);
        EditText latitude = settings.findViewById(R.id.input_lat);
        latitude.setText("95");
        // 95 is out of range, so the last digit typed is dropped, leaving 9, and the invalid-value
        // toast shows.
        assertEquals("9", latitude.getText().toString());
        assertEquals(app.getString(R.string.invalid_value), text(ShadowToast.getLatestToast().getView(), R.id.text));
        latitude.setText("45.5");
        // The S and W buttons store negative values: 45.5 S becomes -45.5 and 120 W becomes -120.
        settings.findViewById(R.id.btn_switch_lat_s).performClick();
        ((EditText) settings.findViewById(R.id.input_lng)).setText("120");
        settings.findViewById(R.id.btn_switch_lng_w).performClick();
        ((Spinner) settings.findViewById(R.id.spacecraft_spinner)).setSelection(2);
        idle();

        Location stored = setting(Spacecrafts.sentinel1A.nameLong, "CustomLocation").getLocation();
        assertEquals(-45.5, stored.getLatitude(), 1e-9);
        assertEquals(-120, stored.getLongitude(), 1e-9);

        // The flyby switch reloads every spacecraft's coordinates; the typed ones are stored first.
        latitude.setText("30");
        ((EditText) settings.findViewById(R.id.input_lng)).setText("40");
        settings.findViewById(R.id.switch_disable_flyby).performClick();
        // Position 2's spacecraft keeps the latitude typed just before the flyby switch.
        assertEquals(30, setting(Spacecrafts.missionNames.get(2), "CustomLocation").getLocation().getLatitude(), 1e-9);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aoiListEnablesDisablesAndDeletesOnTheGlobe() {
        AOIItem aoi = new AOIItem();
        aoi.setUniqID("aoi-1");
        aoi.setLocationName("Rome");
        aoi.setLocation(new LocationProduct());
        aoi.getLocation().setLatitude("41.9028");
        aoi.getLocation().setLongitude("12.4964");
        AoiItemStore store = new AoiItemStore(db);
        store.insertItem(aoi);
        SatelliteUnitItem unit = new SatelliteUnitItem();
        unit.setUniqID("aoi-1");
        unit.setSpacecraftShortName("S2A");
        new AoiSatelliteStore(db).insertItem(unit);
        home();
        View settings = tab(9);

        settings.findViewById(R.id.display_aoi_btn).performClick();
        idle();
        // xhdpi has a density factor of 2, so the expected height is 70 dp, or 140 pixels.
        assertEquals(2 * 70, settings.findViewById(R.id.aoi_items_layout).getLayoutParams().height);
        View row = ((ListView) settings.findViewById(R.id.settings_aoi_items)).getChildAt(0);
        row.findViewById(R.id.disable_aoi_checkbox).performClick();
        idle();
        // The first click stores notifications as on (1) and sends an update command to the globe;
        // the second stores 0.
        assertEquals(1, store.findByUniqId("aoi-1").getEnableNotification());
        assertTrue(globeCommand().contains("\"type\":\"sciHubUpdateNotification\""));
        row.findViewById(R.id.disable_aoi_checkbox).performClick();
        assertEquals(0, store.findByUniqId("aoi-1").getEnableNotification());
        row.findViewById(R.id.delete_aoi_checkbox).performClick();
        idle();
        // Deleting removes the AOI row and sends a remove command.
        assertTrue(store.getAll().isEmpty());
        assertTrue(globeCommand().contains("\"type\":\"sciHubRemoveNotification\""));
    }

    @Test
    public void savedViewsDeleteShareAndLoadOnTheGlobe() {
        DeepLinkStore store = new DeepLinkStore(db);
        for (String name : new String[]{"Rome plans", "Alps"}) {
            AppState state = new AppState();
            state.setStateFromWWW(name, "acquisition", "S2A", false, 0, "2020-03-10T10:00:00", "12_hours",
                    "41.9", "12.5", "30", "0", "2000000", "", "", "", "", "");
            store.insertState(state);
        }
        home();
        View settings = tab(9);
        settings.findViewById(R.id.display_app_states_btn).performClick();
        idle();
        ListView list = settings.findViewById(R.id.settings_app_states);

        // Deleting the second row leaves one stored view, which is then row 0.
        list.getChildAt(1).findViewById(R.id.settings_delete_view_btn).performClick();
        assertEquals(1, store.getAll().size());
        idle();
        View row = list.getChildAt(0);
        row.findViewById(R.id.settings_share_view_btn).performClick();
        // Sharing sends the view's URL text.
        assertEquals(store.getAll().get(0).getURLformatForSharing(),
                started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
        row.findViewById(R.id.settings_load_app_state_btn).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ((TabLayout) home.get().findViewById(R.id.expandable_tabs_bottom)).getSelectedTabPosition());
    }

    @Test
    public void helpSwitchReachesTheTabsAndTheDownloadManagerTokenShows() {
        ((SentinelApplication) app).getPreferences().setProductsToken("token-1");
        home();
        assertEquals(View.GONE, tab(4).findViewById(R.id.help_btn_mission).getVisibility());
        View settings = tab(9);
        // The token appears right after the section label.
        assertEquals(app.getString(R.string.download_manager_token) + "token-1", text(settings, R.id.section_title_Token));
        settings.findViewById(R.id.token_download_manager_info).performClick();
        assertEquals("https://apps.example/download-manager", started(Intent.ACTION_VIEW).getDataString());

        settings.findViewById(R.id.switch_show_help).performClick();
        // Turning help on shows the help button on the missions tab.
        assertEquals(View.VISIBLE, tab(4).findViewById(R.id.help_btn_mission).getVisibility());
    }

    @Test
    public void helpRunsTheTutorialThroughItsStepsAndCloses() {
        ((SentinelApplication) app).getPreferences().setShowHelp(true);
        HomeActivity activity = home();
        // Each row holds the tab position, its help button id and how many overlay clicks bring
        // the tutorial back to its first text.
        int[][] tabs = {{3, R.id.help_btn_model, 3}, {4, R.id.help_btn_mission, 1}, {5, R.id.help_btn_news, 2},
                {6, R.id.help_btn_products, 1}, {7, R.id.help_btn_multimedia, 2}};
        for (int[] tab : tabs) {
            View help = tab(tab[0]).findViewById(tab[1]);
            // The click hides the help button while the tutorial fragment is shown.
            help.performClick();
            idle();
            assertEquals(View.GONE, help.getVisibility());
            ViewGroup overlay = (ViewGroup) activity.getSupportFragmentManager()
                    .findFragmentByTag(Tutors.class.getName()).requireView();
            TextView text = (TextView) overlay.getChildAt(0);
            String first = text.getText().toString();
            for (int step = 1; step <= tab[2]; step++) {
                overlay.performClick();
                idle();
                // The text leaves the first step and returns to it only on the last click; for the
                // missions tab one click already brings it back.
                assertEquals(step == tab[2], first.equals(text.getText().toString()));
            }
            // The overlay's second child closes the tutorial; the fragment is removed and the help
            // button shows again.
            overlay.getChildAt(1).performClick();
            idle();
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(Tutors.class.getName()));
            assertEquals(View.VISIBLE, help.getVisibility());
        }
    }
}
