/*
 * Hosts the WebView globe and drives it through a WebViewBridge. On creation it starts
 * SentinelService for TLEs, plan files, achievements and, when needed, a token check; the replies
 * come back as local broadcasts that the receivers turn into bridge calls. When the page signals
 * it has loaded, onGlobeReady pushes the tab mode, the layer settings, custom locations,
 * subscriptions and the user location; a saved view that arrives earlier waits in
 * pendingAppStateUrl. The page calls back through GlobeInterface to save views, subscribe areas,
 * download products, open PDFs, fill the statistics legend and report flyby windows, which become
 * exact alarms. webViewBridge is set only between onCreateView and onDestroyView.
 */
package esa.sentinel.ui.fragments.tabs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.data.db.AchievementStore;
import esa.sentinel.data.db.AoiItemStore;
import esa.sentinel.data.db.AoiSatelliteStore;
import esa.sentinel.data.db.DeepLinkStore;
import esa.sentinel.data.db.NotificationSettingsStore;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.data.http.WebViewBridge;
import esa.sentinel.data.receivers.AlarmReceiver;
import esa.sentinel.dialogs.ToastHelper;
import esa.sentinel.settings.AppSettings;
import esa.sentinel.splash.StatisticsLegendBuilder;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.models.AOIItem;
import esa.sentinel.ui.models.AppState;
import esa.sentinel.ui.models.DownloadProductModel;
import esa.sentinel.ui.models.KMLFile;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.Notification;
import esa.sentinel.ui.models.NotificationSettingsItem;
import esa.sentinel.ui.models.Pinpoint;
import esa.sentinel.ui.models.SatelliteUnitItem;
import esa.sentinel.ui.models.SpacecraftDefinition;
import esa.sentinel.util.FileUtils;
import esa.sentinel.util.ParcelUtils;
import esa.sentinel.util.Spacecrafts;

/**
 * The globe screen under the tracking, acquisition, achievements and statistics tabs. Its static
 * members hold the state the other tabs, the service and the globe bridge share.
 */
public class AcquisitionTabFragment extends Fragment {

    public static final String TAG = "AcquisitionTabFragment";

    /**
     * The spacecraft the globe focuses on for tabs 0, 1, 2 and 8, and the one whose plan files
     * sendPlans picks.
     */
    public static SpacecraftDefinition selectedSpacecraft = Spacecrafts.sentinel1A;
    /**
     * Reassigned each time the view is created.
     */
    public static CheckBox copernicusCheckBox;
    public static Location targetLocation;
    /**
     * Set by GlobeInterface.downloadProduct just before the service is started with
     * download_request; the intent carries only the type, so this field is how the product reaches
     * the service.
     */
    public static DownloadProductModel downloadProduct;

    // Search state of the AOI subscriptions
    public static List<String> spacecraftShortNames = new ArrayList<>();
    /**
     * spacecraftShortNames and aoiProductTypes only grow in this class, in subscribeAoi;
     * sendSubscription reads just the last short name.
     */
    public static List<String> aoiProductTypes = new ArrayList<>();
    public static LocationProduct aoiLocation;
    /**
     * The orbit number of the latest area subscribed from the globe.
     */
    public static int relativeOrbit;

    /**
     * The bridge to the globe page on screen, null while no globe is shown.
     */
    private static WebViewBridge webViewBridge;

    /**
     * The acquisition plan shown spans the next 12 hours.
     */
    private static final long PLAN_WINDOW_MILLIS = 12 * 3600 * 1000L;

    private SentinelApplication app = SentinelApplication.getInstance();
    private TrackingContract activityListener;
    private View loadingStatistics;
    private RelativeLayout statisticsLegendLayout;
    private ListView statisticsLegendList;
    private StatisticsLegendBuilder statisticsLegendBuilder;
    /**
     * The story PDF asked of the service, opened when its reply arrives.
     */
    private File pendingPdf;
    /**
     * The latest achievements from the service, null until they arrive.
     */
    private List<Pinpoint> pinpoints;
    /**
     * A saved view that arrived before the page finished loading.
     */
    private String pendingAppStateUrl;

    /**
     * Dispatches on the "type" extra of esa.sentinel.notify_tracking broadcasts; unknown types are
     * ignored.
     */
    private BroadcastReceiver trackingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            if (type == null) {
                // A push notification names the spacecraft to follow
                if (intent.getStringExtra("message") != null) {
                    webViewBridge.focusFromNotification(intent.getStringExtra("message"));
                }
                return;
            }

            switch (type) {
                case "update_section_index":
                    // A missing section_id gives 0, the tracking mode.
                    showSection(intent.getIntExtra("section_id", 0));
                    break;
                case "settings_updated":
                    // A settings change redraws custom locations, recomputes flyby alarms and
                    // reapplies the layer switches.
                    sendCustomLocations();
                    requestVisibilities();
                    applySettings();
                    break;
                case "get_tle":
                    // New element sets change the predicted passes, so visibilities are asked
                    // again after the TLEs reach the page.
                    sendTle(intent.getStringExtra("tle_data"));
                    requestVisibilities();
                    break;
                case "get_kml_files":
                    sendPlans(intent.getParcelableArrayListExtra("kml_files"));
                    break;
                case "get_achievements":
                    // On error the spinner is hidden, but pinpoints stays null, so showSection
                    // shows it again on the next visit to tab 2.
                    if (intent.hasExtra("achievements_data_error")) {
                        loadingStatistics.setVisibility(View.GONE);
                    } else {
                        showPinpoints((List<Pinpoint>) intent.getExtras().get("achievements_data"));
                    }
                    break;
                case "validate_token":
                    // The extra is read as "toke_valid". Only a valid reply stores the token; if
                    // none was ever stored, onCreate asks for validation again next time.
                    if (intent.getBooleanExtra("toke_valid", false)) {
                        app.getPreferences().setProductsToken(intent.getStringExtra("token_value"));
                    }
                    break;
                case "get_pdf_file":
                    openPendingPdf();
                    break;
                case "update_from_settings_item":
                    // The row arrives as marshalled bytes; when unmarshalling gives null, nothing
                    // is focused.
                    NotificationSettingsItem item = ParcelUtils.unmarshall(
                            intent.getByteArrayExtra("settings_item"), NotificationSettingsItem.CREATOR);
                    if (item != null) {
                        webViewBridge.focusFromNotification(item.getSpacecraftName());
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver appStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through openAppState, so a view that arrives before the page has loaded is kept
            // for onGlobeReady.
            openAppState(intent.getStringExtra("app_state_url"));
        }
    };

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("location");
            if (location != null) {
                // Moves the user marker on the globe and also hands the fix to the notification
                // settings store.
                webViewBridge.setUserLocation(location.getLatitude(), location.getLongitude());
                new NotificationSettingsStore(app.getDatabase()).resetUserLocation(location);
            }
        }
    };

    /**
     * The AOI updates and deletions of the settings screen.
     */
    private BroadcastReceiver aoiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both AOI actions carry the coordinates as strings, the form LocationProduct keeps.
            LocationProduct location = new LocationProduct();
            location.setLatitude(intent.getStringExtra("latitude"));
            location.setLongitude(intent.getStringExtra("longitude"));
            String constellationName = intent.getStringExtra("aoiConstellationName");

            // A deletion is sent as a whole Notification built from the extras. Any other action
            // in the filter, that is the update one, goes to sciHubUpdateNotification.
            if ("esa.sentinel.aoi_delete_www".equals(intent.getAction())) {
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("aoiUUID"));
                notification.setLocationName(intent.getStringExtra("aoiLocationName"));
                notification.setConstellationName(constellationName);
                notification.setLocation(location);
                webViewBridge.sciHubRemoveNotification(notification);
            } else {
                // The constellation is sent as its first unit's short name, taken from
                // firstUnitOf; the two flags come from the intent and default to false.
                webViewBridge.sciHubUpdateNotification(intent.getStringExtra("aoiUUID"),
                        intent.getStringExtra("aoiLocationName"), firstUnitOf(constellationName), location,
                        intent.getBooleanExtra("aoiIsSimpleSearch", false), false,
                        intent.getBooleanExtra("aoiIsNotification", false));
            }
        }
    };

    public AcquisitionTabFragment() {
        // Required empty public constructor
    }

    public static AcquisitionTabFragment newInstance() {
        return new AcquisitionTabFragment();
    }

    /**
     * Subscribes the AOI with this id to new-product notifications, with the search state above
     * (set by the caller just before).
     */
    public static void sendSubscription(String uniqId) {
        // Does nothing while no globe is shown or while no unit has been added. The location name
        // is sent as null, and only the newest unit name is used with aoiLocation.
        if (webViewBridge != null && !spacecraftShortNames.isEmpty()) {
            webViewBridge.sciHubAddNotification(uniqId, null,
                    spacecraftShortNames.get(spacecraftShortNames.size() - 1), aoiLocation);
        }
    }

    /**
     * Removes the subscription of the AOI with this id.
     */
    public static void deleteSubscription(String uniqId) {
        if (webViewBridge != null) {
            Notification notification = new Notification();
            notification.setId(uniqId);
            webViewBridge.sciHubRemoveNotification(notification);
        }
    }

    /**
     * The short name of a constellation's first unit, the form the bridge takes: "S-1" gives "S1A",
     * "S-5P" gives "S5P"; an unknown or missing name gives "".
     */
    private static String firstUnitOf(String constellationName) {
        if (!TextUtils.isEmpty(constellationName)) {
            // The order of Spacecrafts.missions decides which unit is chosen: the first whose
            // short name starts with the given text wins.
            for (SpacecraftDefinition spacecraft : Spacecrafts.missions) {
                if (spacecraft.nameShort.startsWith(constellationName)) {
                    return spacecraft.nameShort.replace("-", "");
                }
            }
        }
        return "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TrackingContract, or this cast throws
        // ClassCastException on attach.
        activityListener = (TrackingContract) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service answers these with broadcasts to this screen
        for (String type : new String[]{"get_tle", "get_kml_files", "get_achievements"}) {
            startService(type);
        }
        // Validation is requested only while no token is stored; trackingReceiver stores the
        // reply.
        if (app.getPreferences().getProductsToken() == null) {
            startService("validate_token");
        }
    }

    /**
     * Each request is an intent to SentinelService carrying only a type extra. Any answer comes
     * back as a broadcast on the actions registered in onCreateView, not as a return value.
     */
    private void startService(String type) {
        Intent service = new Intent(app, SentinelService.class);
        service.putExtra("type", type);
        app.startService(service);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acquisition_tab, container, false);

        copernicusCheckBox = view.findViewById(R.id.copernicus_check_box);
        loadingStatistics = view.findViewById(R.id.loading_statistics);
        statisticsLegendLayout = view.findViewById(R.id.statistics_legend_layout);
        statisticsLegendList = view.findViewById(R.id.statistics_legend_list);
        statisticsLegendBuilder = new StatisticsLegendBuilder(getContext());

        WebView webView = view.findViewById(R.id.webview_globe);
        // JavaScript must be enabled and the "App" object added before loadUrl, so the page can
        // call GlobeInterface from its first script.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new GlobeInterface(), "App");
        // A new view replaces the static bridge, so the receivers and the static subscription
        // methods always reach the page now on screen.
        webViewBridge = new WebViewBridge(webView, false, requireActivity());
        // The client keeps this view's own bridge, so the pageReady flag it sets belongs to the
        // page that actually finished loading, even if the static field has since changed.
        final WebViewBridge bridge = webViewBridge;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // pageReady is set before onGlobeReady runs; openAppState checks it to decide
                // between applying a view now and deferring it.
                bridge.pageReady = true;
                onGlobeReady();
            }
        });
        webView.loadUrl("file:///android_asset/www/globe.html");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireActivity());
        // The receivers are registered after the bridge is set and unregistered in onDestroyView
        // before it is cleared, so every onReceive runs while webViewBridge is non-null.
        broadcastManager.registerReceiver(trackingReceiver, new IntentFilter("esa.sentinel.notify_tracking"));
        broadcastManager.registerReceiver(appStateReceiver, new IntentFilter("esa.sentinel.app_started_from_saved_state"));
        broadcastManager.registerReceiver(locationReceiver, new IntentFilter("esa.sentinel.update_location"));
        IntentFilter aoiFilter = new IntentFilter("esa.sentinel.aoi_update_notification_www");
        // A single receiver handles both AOI actions and tells them apart by action.
        aoiFilter.addAction("esa.sentinel.aoi_delete_www");
        broadcastManager.registerReceiver(aoiReceiver, aoiFilter);

        // The view the app was launched with
        if (savedInstanceState == null && !TextUtils.isEmpty(activityListener.getAppStateUrl())) {
            // Only on a fresh creation, so a recreated fragment does not reapply the launch view.
            // openAppState defers it unless the page already reports that it is ready.
            openAppState(activityListener.getAppStateUrl());
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireActivity());
        broadcastManager.unregisterReceiver(trackingReceiver);
        broadcastManager.unregisterReceiver(appStateReceiver);
        broadcastManager.unregisterReceiver(locationReceiver);
        broadcastManager.unregisterReceiver(aoiReceiver);
        // Cleared after the receivers are gone, so sendSubscription and deleteSubscription do
        // nothing until a new view exists.
        webViewBridge = null;
        super.onDestroyView();
    }

    /**
     * The page has loaded: it gets the tab's mode, the display settings, the user location and a
     * saved view waiting for it.
     */
    private void onGlobeReady() {
        showSection(activityListener.getSectionIndex());
        applySettings();
        sendCustomLocations();
        // All stored AOIs are sent in one call as the page's subscription list.
        webViewBridge.sciHubSetNotifications(new AoiItemStore(app.getDatabase()).getAll());
        // Visibilities are requested only once the page is loaded, because the page computes them
        // and answers through GlobeInterface.nextVisibility.
        requestVisibilities();

        Location location = activityListener.getLastLocation();
        if (location != null) {
            webViewBridge.setUserLocation(location.getLatitude(), location.getLongitude());
        }

        // A deferred view is applied last, over the defaults sent above, and then cleared so it
        // runs only once.
        if (pendingAppStateUrl != null) {
            applyAppState(pendingAppStateUrl);
            pendingAppStateUrl = null;
        }
    }

    /**
     * Shows the host's loading overlay until the saved view has been applied to the globe.
     */
    private void openAppState(String appStateUrl) {
        activityListener.showSharedViewLoading();
        // Before the page reports ready, the URL waits; a later call replaces an earlier one that
        // is still waiting.
        if (webViewBridge.pageReady) {
            applyAppState(appStateUrl);
        } else {
            pendingAppStateUrl = appStateUrl;
        }
    }

    private void applyAppState(String appStateUrl) {
        AppState appState = new AppState();
        // An unparsable URL leaves the globe and the section as they were, but the overlay is
        // hidden below in either case.
        if (appState.setStateFromURL(appStateUrl)) {
            webViewBridge.setWwwState(appState);
            activityListener.selectSection(appState.getSectionName());
        }
        activityListener.hideSharedViewLoading();
    }

    /**
     * Sets the globe's mode for tabs 0, 1, 2 and 8, where the globe follows the spacecraft chosen
     * on the other tabs; the other tabs cover the globe.
     */
    private void showSection(int section) {
        // The spinner shows on tab 2 only until the first achievements list arrives, and the
        // legend shows on tab 8 only. Example: section 2 with pinpoints null shows the spinner;
        // section 5 hides both.
        loadingStatistics.setVisibility(section == 2 && pinpoints == null ? View.VISIBLE : View.GONE);
        statisticsLegendLayout.setVisibility(section == 8 ? View.VISIBLE : View.GONE);
        if (section <= 2 || section == 8) {
            webViewBridge.changeFocus(selectedSpacecraft.nameLong);
        }
        switch (section) {
            case 0:
                webViewBridge.setTrackingMode();
                break;
            case 1:
                long now = System.currentTimeMillis();
                // Local plan files for the next 12 hours are drawn at once, then the service is
                // asked to refresh them; any files it sends back arrive as get_kml_files and are
                // drawn again through sendPlans.
                sendPlans(SentinelService.listLocalKmlFiles(now, now + PLAN_WINDOW_MILLIS));
                webViewBridge.setAcquisitionMode();
                startService("update_kml_files_if_case");
                break;
            case 2:
                webViewBridge.setPinpointsMode();
                markPinpointsSeen();
                break;
            case 8:
                webViewBridge.setStatisticsMode();
                break;
        }
    }

    private void applySettings() {
        AppSettings settings = app.getPreferences();
        webViewBridge.setConstellationsVisibility(settings.readShowConstellations());
        webViewBridge.setAtmosphereVisibility(settings.readShowAtmosphericVisibility());
        webViewBridge.setElevationModelVisibility(settings.readShowElevation());
        webViewBridge.setTopologyVisibility(settings.readShowTopology());
    }

    /**
     * Sends the followed spacecraft's plan files that cover the shown window, each with its KML
     * text. A file is named after its unit (S1A_...) and its url is the local path.
     */
    private void sendPlans(List<KMLFile> kmlFiles) {
        long now = System.currentTimeMillis();
        Date start = new Date(now);
        Date end = new Date(now + PLAN_WINDOW_MILLIS);
        // The hyphen-free short name is the file-name prefix: a short name "S-1A" gives "S1A" and
        // matches files whose base names start with S1A.
        String unit = selectedSpacecraft.nameShort.replace("-", "");
        List<KMLFile> plans = new ArrayList<>();
        for (KMLFile kmlFile : kmlFiles) {
            // Only files of the followed unit that fall inside the window are read from disk. The
            // text is stored on the KMLFile object that was passed in.
            if (FileUtils.getBaseName(kmlFile.url).startsWith(unit) && kmlFile.inInterval(start, end)) {
                kmlFile.content = FileUtils.readFile(new File(kmlFile.url));
                plans.add(kmlFile);
            }
        }
        // The call is made even when no file matched, with an empty list; the interval sent is the
        // same 12-hour window.
        webViewBridge.planAcquisition(selectedSpacecraft.nameLong, "acquisition", now, now + PLAN_WINDOW_MILLIS,
                true, plans, null);
    }

    /**
     * Each CustomLocation row with coordinates, shown as its switch says.
     */
    private void sendCustomLocations() {
        for (NotificationSettingsItem item : new NotificationSettingsStore(app.getDatabase()).getAll()) {
            // Only rows named CustomLocation that have coordinates are drawn. A disabled row is
            // still sent, with its enabled flag false.
            if ("CustomLocation".equals(item.getLocationName()) && item.getLocation() != null) {
                webViewBridge.setCustomLocation(item.getSpacecraftName(), item.getLocation().getLatitude(),
                        item.getLocation().getLongitude(), item.isEnabled());
            }
        }
    }

    /**
     * Asks the page for the next visibility of every enabled row with coordinates, unless flyby
     * is off; rows switched off, or all of them when flyby is off, lose their alarm. The page
     * answers through {@link GlobeInterface#nextVisibility}.
     */
    private void requestVisibilities() {
        NotificationSettingsStore store = new NotificationSettingsStore(app.getDatabase());
        boolean flybyOff = app.getPreferences().getDisableAllFlyby();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling comes first, so a row that was switched off, or every row when flyby is off,
        // loses any alarm set earlier. Cancel finds an alarm by its request code and target class,
        // not by its extras, so a freshly built PendingIntent matches the old one.
        for (NotificationSettingsItem item : flybyOff ? store.getAll() : store.getByEnabled(false)) {
            alarmManager.cancel(flybyAlarm(item));
        }
        if (flybyOff) {
            return;
        }
        long now = System.currentTimeMillis();
        // Rows without coordinates are skipped. Each remaining row sends its short name,
        // coordinates, elevation limit and the current time, and the answers arrive later through
        // GlobeInterface.
        for (NotificationSettingsItem item : store.getByEnabled(true)) {
            Location location = item.getLocation();
            if (location != null) {
                webViewBridge.nextVisibility(item.getSpacecraftNameShort(), location.getLatitude(),
                        location.getLongitude(), item.getElevationLimit(), now);
            }
        }
    }

    /**
     * The alarm that sends AlarmReceiver the row, one per row id.
     */
    private PendingIntent flybyAlarm(NotificationSettingsItem item) {
        Intent intent = new Intent(app, AlarmReceiver.class);
        intent.putExtra("settings_item", ParcelUtils.marshall(item));
        // The row id, cast to int, is the request code, so each row has its own alarm;
        // FLAG_UPDATE_CURRENT replaces the extras with the latest marshalled row.
        return PendingIntent.getBroadcast(app, (int) item.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens the story PDF asked for when the service has it in the pinpoint files; the service
     * reports false for a file it already had, so the file itself is looked at.
     */
    private void openPendingPdf() {
        // A missing or empty file counts as unavailable and shows a toast. The field is cleared in
        // both cases, so a later reply without a new request only shows the toast.
        if (pendingPdf != null && pendingPdf.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(pendingPdf), "application/pdf");
            startActivity(intent);
        } else {
            ToastHelper.showShortRes(R.string.story_pdf_unavailable);
        }
        pendingPdf = null;
    }

    /**
     * The globe page's calls into the app, as the JavaScript object "App". The page calls them on
     * its own thread; what touches the screen runs on the main thread.
     */
    private class GlobeInterface {

        /**
         * Only the work posted through this handler runs on the main thread; saveView,
         * downloadProduct, statisticsLegend and nextVisibility run on the thread that called them.
         */
        private final Handler mainThread = new Handler(Looper.getMainLooper());

        /**
         * Saves the view the page shows, given as the arguments of AppState.setStateFromWWW, unless
         * a saved view already has its name.
         */
        @JavascriptInterface
        public void saveView(String name, String displayMode, String satellite, boolean showAsConstellation,
                             long timestamp, String timestampString, String timeWindow, String cameraLatitude,
                             String cameraLongitude, String cameraTilt, String cameraHeading, String cameraRange,
                             String userAction, String productType, String poiLatitude, String poiLongitude,
                             String colorPalette) {
            DeepLinkStore store = new DeepLinkStore(app.getDatabase());
            // A taken name stops the save: nothing is stored, and the toast is posted to the main
            // thread.
            if (!store.isNameFree(name)) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showShortRes(R.string.saved_view_name_taken);
                    }
                });
                return;
            }
            AppState appState = new AppState();
            appState.setStateFromWWW(name, displayMode, satellite, showAsConstellation, timestamp, timestampString,
                    timeWindow, cameraLatitude, cameraLongitude, cameraTilt, cameraHeading, cameraRange, userAction,
                    productType, poiLatitude, poiLongitude, colorPalette);
            store.insertState(appState);
        }

        /**
         * Stores an area to watch under a new id and subscribes it, as the settings screen does.
         */
        @JavascriptInterface
        public void subscribeAoi(final String locationName, final String latitude, final String longitude,
                                 final String productType, final String unitShortName, final int relativeOrbitNumber) {
            // The work is posted to the main thread because it writes the static search state and
            // calls sendSubscription, which reads webViewBridge.
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    AOIItem aoiItem = new AOIItem();
                    // One random id keys the AOI row, its unit row and the subscription sent to
                    // the page.
                    aoiItem.setUniqID(UUID.randomUUID().toString());
                    aoiItem.setLocationName(locationName);
                    aoiItem.setLocation(new LocationProduct());
                    aoiItem.getLocation().setLatitude(latitude);
                    aoiItem.getLocation().setLongitude(longitude);
                    aoiItem.setProductType(productType);
                    aoiItem.setRelativeOrbitNumber(relativeOrbitNumber);
                    // The new area is stored with both flags set to 1.
                    aoiItem.setEnableNotification(1);
                    aoiItem.setPreviousState(1);
                    new AoiItemStore(app.getDatabase()).insertItem(aoiItem);
                    SatelliteUnitItem unit = new SatelliteUnitItem();
                    unit.setUniqID(aoiItem.getUniqID());
                    unit.setSpacecraftShortName(unitShortName);
                    new AoiSatelliteStore(app.getDatabase()).insertItem(unit);

                    // The static search state is filled before sendSubscription, which reads the
                    // last entry of spacecraftShortNames and aoiLocation.
                    aoiProductTypes.add(productType);
                    spacecraftShortNames.add(unitShortName);
                    aoiLocation = new LocationProduct();
                    aoiLocation.setLatitude(latitude);
                    aoiLocation.setLongitude(longitude);
                    relativeOrbit = relativeOrbitNumber;
                    sendSubscription(aoiItem.getUniqID());
                }
            });
        }

        /**
         * Asks the service to download the product offered, with the stored products token.
         */
        @JavascriptInterface
        public void downloadProduct(String url, String fileName, String spacecraftName, String instrumentShortName,
                                    String beginPosition, String size) {
            DownloadProductModel product = new DownloadProductModel();
            // The stored token is copied as it is, and may be null if no validation has succeeded.
            product.setToken(app.getPreferences().getProductsToken());
            product.setUrl(url);
            product.setFilename(fileName);
            product.setSpacecraftname(spacecraftName);
            product.setInstrumentshortname(instrumentShortName);
            product.setBeginPosition(beginPosition);
            product.setSize(size);
            downloadProduct = product;
            startService("download_request");
        }

        /**
         * Asks the service for an achievement's story PDF; its reply opens it.
         */
        @JavascriptInterface
        public void openStoryPdf(final String pdfLink) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    // The expected local file is the link's base name inside the pinpoint files
                    // folder; openPendingPdf looks at that file when the get_pdf_file reply comes.
                    // A second request made before the reply replaces the first.
                    pendingPdf = new File(FileUtils.pinpointFilesDir, FileUtils.getBaseName(pdfLink));
                    app.startService(new Intent(app, SentinelService.class).putExtra("type", "get_pdf_file")
                            .putExtra("pdfLink", pdfLink));
                }
            });
        }

        /**
         * The legend of the statistics shown: JSON arrays of the colours ("#RRGGBB") and of the
         * values beside them. It shows on the statistics tab only.
         */
        @JavascriptInterface
        public void statisticsLegend(String colors, String values) {
            Gson gson = new Gson();
            // TypeToken keeps the List<String> element type that erasure would lose. Colors and
            // values are parsed into two parallel lists, matched by position.
            Type strings = new TypeToken<List<String>>() {}.getType();
            statisticsLegendBuilder.populateLegend(gson.<List<String>>fromJson(colors, strings),
                    gson.<List<String>>fromJson(values, strings), statisticsLegendLayout, statisticsLegendList);
        }

        /**
         * The answer to a nextVisibility request, named by its spacecraft and coordinates: the
         * window is stored in the rows asked for and an alarm is set at its start.
         */
        @JavascriptInterface
        public void nextVisibility(String name, double latitude, double longitude, long start, long end) {
            // A reply that arrives after flyby was switched off sets nothing.
            if (app.getPreferences().getDisableAllFlyby()) {
                return;
            }
            NotificationSettingsStore store = new NotificationSettingsStore(app.getDatabase());
            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (NotificationSettingsItem item : store.getByEnabled(true)) {
                Location location = item.getLocation();
                // Rows are matched by short name and by exact double equality with the coordinates
                // requestVisibilities sent, so the page must return them unchanged; several
                // enabled rows at the same spot for the same spacecraft all match.
                if (item.getSpacecraftNameShort().equals(name) && location != null
                        && location.getLatitude() == latitude && location.getLongitude() == longitude) {
                    store.updateVisibilityWindow(item.getId(), start, end);
                    // The row is read back after the update so the alarm carries the stored
                    // window. RTC_WAKEUP fires at start in wall-clock time, even while the device
                    // sleeps.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, start, flybyAlarm(store.getById(item.getId())));
                }
            }
        }
    }

    /**
     * The TLE text holds sets of three lines: the name, then the two element lines.
     */
    private void sendTle(String tleData) {
        if (tleData == null) {
            return;
        }
        String[] lines = tleData.trim().split("\\r?\\n");
        for (int i = 0; i + 2 < lines.length; i += 3) {
            webViewBridge.updateTle(lines[i].trim(), lines[i + 1].trim(), lines[i + 2].trim());
        }
    }

    /**
     * An achievement is new, and highlighted, while the store has not marked it seen and it was
     * published after the achievements tab was last opened.
     */
    private void showPinpoints(List<Pinpoint> list) {
        // The list is kept even when null, so the spinner test in showSection reflects the latest
        // reply.
        pinpoints = list;
        if (list != null) {
            AchievementStore store = new AchievementStore(app.getDatabase());
            long lastSeen = app.getPreferences().getUserActionAchievements();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (Pinpoint pinpoint : list) {
                // The flag is reset first, so entries without a uuid or date, or with an
                // unparsable date, end up not highlighted.
                pinpoint.isHighlighted = false;
                if (pinpoint.uuid == null || pinpoint.publicationDate == null) {
                    continue;
                }
                // A new uuid is stored with its date; after that, the stored row's highlight flag,
                // together with the date, decides.
                store.insertIfAbsent(pinpoint.uuid, pinpoint.publicationDate);
                Pinpoint stored = store.findByUuid(pinpoint.uuid);
                try {
                    // Dates are parsed as midnight in the device's time zone and compared in
                    // milliseconds with the time the tab was last opened. Example: an achievement
                    // still flagged in the store and published after that time is highlighted.
                    pinpoint.isHighlighted = stored != null && stored.isHighlighted
                            && format.parse(pinpoint.publicationDate).getTime() > lastSeen;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // The whole list goes to the page, highlighted entries or not, and a null list is passed
        // on as null.
        webViewBridge.setPinpointsLocations(list);
    }

    /**
     * Opening the achievements tab marks its new achievements seen; they stay highlighted on the
     * globe until the next list arrives.
     */
    private void markPinpointsSeen() {
        // With nothing highlighted, the last-seen time is not moved either.
        if (WebViewBridge.highlightedPinpoints == null || WebViewBridge.highlightedPinpoints.isEmpty()) {
            return;
        }
        AchievementStore store = new AchievementStore(app.getDatabase());
        for (Pinpoint pinpoint : WebViewBridge.highlightedPinpoints) {
            store.clearHighlight(pinpoint.uuid);
        }
        WebViewBridge.highlightedPinpoints.clear();
        // Moving the last-seen time to now stops the current achievements from counting as new
        // when the next list arrives.
        app.getPreferences().setUserActionAchievements(System.currentTimeMillis());
    }
}
