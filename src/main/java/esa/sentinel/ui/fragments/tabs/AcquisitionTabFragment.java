package esa.sentinel.ui.fragments.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.data.db.AchievementStore;
import esa.sentinel.data.http.SentinelService;
import esa.sentinel.data.http.WebViewBridge;
import esa.sentinel.settings.AppSettings;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.models.AppState;
import esa.sentinel.ui.models.DownloadProductModel;
import esa.sentinel.ui.models.KMLFile;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.Notification;
import esa.sentinel.ui.models.NotificationSettingsItem;
import esa.sentinel.ui.models.Pinpoint;
import esa.sentinel.ui.models.SpacecraftDefinition;
import esa.sentinel.util.ParcelUtils;
import esa.sentinel.util.Spacecrafts;

/**
 * The globe screen under the tracking, acquisition, achievements and statistics tabs. Its static
 * members hold the state the other tabs, the service and the globe bridge share.
 */
public class AcquisitionTabFragment extends Fragment {

    public static final String TAG = "AcquisitionTabFragment";

    public static SpacecraftDefinition selectedSpacecraft = Spacecrafts.sentinel1A;
    public static CheckBox copernicusCheckBox;
    public static Location targetLocation;
    public static DownloadProductModel downloadProduct;

    // Search state of the AOI subscriptions
    public static List<String> productTypes = new ArrayList<>();
    public static List<String> productTypes2 = new ArrayList<>();
    public static LocationProduct currentLocation2;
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
    /**
     * The latest achievements from the service, null until they arrive.
     */
    private List<Pinpoint> pinpoints;
    /**
     * A saved view that arrived before the page finished loading.
     */
    private String pendingAppStateUrl;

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
                    showSection(intent.getIntExtra("section_id", 0));
                    break;
                case "settings_updated":
                    applySettings();
                    break;
                case "get_tle":
                    sendTle(intent.getStringExtra("tle_data"));
                    break;
                case "get_kml_files":
                    ArrayList<KMLFile> kmlFiles = intent.getParcelableArrayListExtra("kml_files");
                    long now = System.currentTimeMillis();
                    webViewBridge.planAcquisition(selectedSpacecraft.nameLong, "acquisition", now,
                            now + PLAN_WINDOW_MILLIS, true, kmlFiles, null);
                    break;
                case "get_achievements":
                    if (intent.hasExtra("achievements_data_error")) {
                        loadingStatistics.setVisibility(View.GONE);
                    } else {
                        showPinpoints((List<Pinpoint>) intent.getExtras().get("achievements_data"));
                    }
                    break;
                case "validate_token":
                    if (intent.getBooleanExtra("toke_valid", false)) {
                        app.getPreferences().setProductsToken(intent.getStringExtra("token_value"));
                    }
                    break;
                case "update_from_settings_item":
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
            openAppState(intent.getStringExtra("app_state_url"));
        }
    };

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("location");
            if (location != null) {
                webViewBridge.setUserLocation(location.getLatitude(), location.getLongitude());
            }
        }
    };

    /**
     * The AOI updates and deletions of the settings screen.
     */
    private BroadcastReceiver aoiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocationProduct location = new LocationProduct();
            location.setLatitude(intent.getStringExtra("latitude"));
            location.setLongitude(intent.getStringExtra("longitude"));
            String constellationName = intent.getStringExtra("aoiConstellationName");

            if ("esa.sentinel.aoi_delete_www".equals(intent.getAction())) {
                Notification notification = new Notification();
                notification.setId(intent.getStringExtra("aoiUUID"));
                notification.setLocationName(intent.getStringExtra("aoiLocationName"));
                notification.setConstellationName(constellationName);
                notification.setLocation(location);
                webViewBridge.sciHubRemoveNotification(notification);
            } else {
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
        if (webViewBridge != null && !productTypes.isEmpty()) {
            webViewBridge.sciHubAddNotification(uniqId, null,
                    productTypes.get(productTypes.size() - 1), currentLocation2);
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
        activityListener = (TrackingContract) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service answers these with broadcasts to this screen
        for (String type : new String[]{"get_tle", "get_kml_files", "get_achievements"}) {
            Intent service = new Intent(getActivity(), SentinelService.class);
            service.putExtra("type", type);
            requireActivity().startService(service);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_acquisition_tab, container, false);

        copernicusCheckBox = view.findViewById(R.id.copernicus_check_box);
        loadingStatistics = view.findViewById(R.id.loading_statistics);

        WebView webView = view.findViewById(R.id.webview_globe);
        webView.getSettings().setJavaScriptEnabled(true);
        webViewBridge = new WebViewBridge(webView, false, requireActivity());
        final WebViewBridge bridge = webViewBridge;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                bridge.pageReady = true;
                onGlobeReady();
            }
        });
        webView.loadUrl("file:///android_asset/www/globe.html");

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireActivity());
        broadcastManager.registerReceiver(trackingReceiver, new IntentFilter("esa.sentinel.notify_tracking"));
        broadcastManager.registerReceiver(appStateReceiver, new IntentFilter("esa.sentinel.app_started_from_saved_state"));
        broadcastManager.registerReceiver(locationReceiver, new IntentFilter("esa.sentinel.update_location"));
        IntentFilter aoiFilter = new IntentFilter("esa.sentinel.aoi_update_notification_www");
        aoiFilter.addAction("esa.sentinel.aoi_delete_www");
        broadcastManager.registerReceiver(aoiReceiver, aoiFilter);

        // The view the app was launched with
        if (savedInstanceState == null && !TextUtils.isEmpty(activityListener.getCurrentTitle())) {
            openAppState(activityListener.getCurrentTitle());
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
        webViewBridge = null;
        super.onDestroyView();
    }

    /**
     * The page has loaded: it gets the tab's mode, the display settings, the user location and a
     * saved view waiting for it.
     */
    private void onGlobeReady() {
        showSection(activityListener.getStatusCode());
        applySettings();

        Location location = activityListener.getLastLocation();
        if (location != null) {
            webViewBridge.setUserLocation(location.getLatitude(), location.getLongitude());
        }

        if (pendingAppStateUrl != null) {
            applyAppState(pendingAppStateUrl);
            pendingAppStateUrl = null;
        }
    }

    /**
     * Shows the host's loading overlay until the saved view has been applied to the globe.
     */
    private void openAppState(String appStateUrl) {
        activityListener.refreshPosition();
        if (webViewBridge.pageReady) {
            applyAppState(appStateUrl);
        } else {
            pendingAppStateUrl = appStateUrl;
        }
    }

    private void applyAppState(String appStateUrl) {
        AppState appState = new AppState();
        if (appState.setStateFromURL(appStateUrl)) {
            webViewBridge.setWwwState(appState);
            activityListener.showMessage(appState.getSectionName());
        }
        activityListener.showProgress();
    }

    /**
     * Sets the globe's mode for tabs 0, 1, 2 and 8; the other tabs cover the globe.
     */
    private void showSection(int section) {
        loadingStatistics.setVisibility(section == 2 && pinpoints == null ? View.VISIBLE : View.GONE);
        switch (section) {
            case 0:
                webViewBridge.setTrackingMode();
                break;
            case 1:
                webViewBridge.setAcquisitionMode();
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
        pinpoints = list;
        if (list != null) {
            AchievementStore store = new AchievementStore(app.getDatabase());
            long lastSeen = app.getPreferences().getUserActionAchievements();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            for (Pinpoint pinpoint : list) {
                pinpoint.isHighlighted = false;
                if (pinpoint.uuid == null || pinpoint.publicationDate == null) {
                    continue;
                }
                store.insertIfAbsent(pinpoint.uuid, pinpoint.publicationDate);
                Pinpoint stored = store.findByUuid(pinpoint.uuid);
                try {
                    pinpoint.isHighlighted = stored != null && stored.isHighlighted
                            && format.parse(pinpoint.publicationDate).getTime() > lastSeen;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        webViewBridge.setPinpointsLocations(list);
    }

    /**
     * Opening the achievements tab marks its new achievements seen; they stay highlighted on the
     * globe until the next list arrives.
     */
    private void markPinpointsSeen() {
        if (WebViewBridge.highlightedPinpoints == null || WebViewBridge.highlightedPinpoints.isEmpty()) {
            return;
        }
        AchievementStore store = new AchievementStore(app.getDatabase());
        for (Pinpoint pinpoint : WebViewBridge.highlightedPinpoints) {
            store.clearHighlight(pinpoint.uuid);
        }
        WebViewBridge.highlightedPinpoints.clear();
        app.getPreferences().setUserActionAchievements(System.currentTimeMillis());
    }
}
