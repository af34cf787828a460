package esa.sentinel.data.http;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import b.c.c.g;
import b.c.c.m;

import com.google.android.material.tabs.TabLayout;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.models.AOIItem;
import esa.sentinel.ui.models.AppState;
import esa.sentinel.ui.models.KMLFile;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.Notification;
import esa.sentinel.ui.models.Pinpoint;
import esa.sentinel.util.Spacecrafts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sends commands to the page in the WebView by calling its actionInput or controlStatistics
 * function. A command is dropped, not queued, when the WebView is null or pageReady is false at
 * the moment it runs.
 */
public class WebViewBridge {

    public WebView webView;
    public boolean pageReady;
    public Context context;

    /**
     * Static and shared by every instance. Each setPinpointsLocations call replaces it with a new
     * list, and buildPinpoint fills it, so it holds only the highlighted pinpoints from the latest
     * call.
     */
    public static List<Pinpoint> highlightedPinpoints;
    private ConstraintLayout loadingLayout;

    /**
     * pageReady is public; commands stay dropped until it is true.
     */
    public WebViewBridge(WebView webView, boolean
            pageReady, Context context) {
        SentinelApplication.getInstance();
        this.webView = webView;
        this.pageReady = pageReady;
        this.context = context;
    }

    /**
     * context must be an Activity, or the cast throws. Running on the UI thread lets callers use
     * any thread. webView and pageReady are checked when the runnable runs, not when it is posted.
     * The argument is pasted into the script as is, so it must already be a valid script
     * expression. The script result is ignored.
     */
    private void sendAction(final String jsonAction) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    if (pageReady) {
                        webView.evaluateJavascript("actionInput(" + jsonAction + ")", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Same guards as sendAction but calls controlStatistics; in this class only sendSearchRequest
     * uses it.
     */
    private void evaluateStatistics(final String jsonAction) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    if (pageReady) {
                        webView.evaluateJavascript("controlStatistics(" + jsonAction + ")", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {

                            }
                        });
                    }
                }
            }
        });
    }


    public void setMercatorProjection() {
        m data = new m();
        data.v("type", "setProjection");
        data.v("projection", "mercator");
        sendAction(data.toString());
    }

    public void setAtmosphereVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setAtmosphereVisibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void setConstellationsVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setConstellationsVisibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void showAll() {
        m data = new m();
        data.v("type", "showAll");
        sendAction(data.toString());
    }

    /**
     * Custom location
     */
    public void setCustomLocation(String name, double latitude, double longitude, boolean enable) {
        m data = new m();
        data.v("type", "setCustomLocation");
        data.v("name", name);
        data.u("latitude", latitude);
        data.u("longitude", longitude);
        data.s("enable", enable);
        sendAction(data.toString());
    }

    /**
     * Composition
     */

    public void setEcmwfCoTotalColumnVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setECMWFLayer_composition_co_totalcolumn_Visibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void setEcmwfHchoTotalColumnVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setECMWFLayer_composition_hcho_totalcolumn_Visibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void setEcmwfNo2TotalColumnVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setECMWFLayer_composition_no2_totalcolumn_Visibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void setEcmwfO3TotalColumnVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setECMWFLayer_composition_o3_totalcolumn_Visibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void setEcmwfSo2TotalColumnVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setECMWFLayer_composition_so2_totalcolumn_Visibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void setElevationModelVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setElevationModelVisibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void setGroundStationVisibility(String groundStationNetwork, String stationName, boolean enable) {
        m data = new m();
        data.v("type", "setGroundStationVisibility");
        data.v("name", groundStationNetwork);
        data.v("groundStationName", stationName);
        data.s("enable", enable);
        sendAction(data.toString());
    }

    /**
     * One of four displayMode values sent with type setMode: pinpoints, statistics, tracking and
     * acquisition.
     */
    public void setPinpointsMode() {
        m data = new m();
        data.v("type", "setMode");
        data.v("displayMode", "pinpoints");
        sendAction(data.toString());
    }

    /**
     * Groups pinpoints by mission, ignoring case, into the fixed order S1, S2, S3, S5P. Pinpoints
     * with a null or any other mission are skipped. A null or empty list still sends a message
     * carrying only the type, and highlightedPinpoints is left empty.
     */
    public void setPinpointsLocations(List<Pinpoint> pinpointsList) {
        TabLayout tabLayoutBottom = ((Activity) context).findViewById(R.id.expandable_tabs_bottom);
        loadingLayout = ((Activity) context).findViewById(R.id.loading_statistics);

        m data = new m();
        data.v("type", "setPinpointsLocations");

        // Reset before the loop so buildPinpoint adds only this call's highlighted pinpoints.
        highlightedPinpoints = new ArrayList<>();

        if (pinpointsList != null && !pinpointsList.isEmpty()) {
            g s1Pinpoint = new g();
            g s2Pinpoint = new g();
            g s3Pinpoint = new g();
            g s5pPinpoint = new g();

            for (int i = 0; i < pinpointsList.size(); i++) {
                if (pinpointsList.get(i).mission != null) {
                    if (pinpointsList.get(i).mission.equalsIgnoreCase("sentinel-1")){
                        // The index passed in becomes the pinpoint id, so ids are positions in the
                        // full list, not within the mission group.
                        m pinpoint = buildPinpoint(pinpointsList, i, "s1-pinpoint.png", "s1-pinpoint-highlighted.png");
                        s1Pinpoint.r(pinpoint);

                    }else if (pinpointsList.get(i).mission.equalsIgnoreCase("sentinel-2")){
                        m pinpoint = buildPinpoint(pinpointsList, i, "s2-pinpoint.png", "s2-pinpoint-highlighted.png");
                        s2Pinpoint.r(pinpoint);

                    }else if (pinpointsList.get(i).mission.equalsIgnoreCase("sentinel-3")){
                        m pinpoint = buildPinpoint(pinpointsList, i, "s3-pinpoint.png", "s3-pinpoint-highlighted.png");
                        s3Pinpoint.r(pinpoint);

                    }else if (pinpointsList.get(i).mission.equalsIgnoreCase("sentinel-5p")){
                        m pinpoint = buildPinpoint(pinpointsList, i, "s5-pinpoint.png", "s5-pinpoint-highlighted.png");
                        s5pPinpoint.r(pinpoint);
                    }
                }
            }

            // All four groups are always sent, even empty ones, each named by the short name of
            // that constellation's first spacecraft.
            m s1Object = new m();
            s1Object.v("name", Spacecrafts.sentinel1A.nameShort);
            s1Object.r("pinpoints", s1Pinpoint);

            m s2Object = new m();
            s2Object.v("name", Spacecrafts.sentinel2A.nameShort);
            s2Object.r("pinpoints", s2Pinpoint);

            m s3Object = new m();
            s3Object.v("name", Spacecrafts.sentinel3A.nameShort);
            s3Object.r("pinpoints", s3Pinpoint);

            m s5pObject = new m();
            s5pObject.v("name", Spacecrafts.sentinel5P.nameShort);
            s5pObject.r("pinpoints", s5pPinpoint);

            g spaceCraftPinpoints = new g();
            spaceCraftPinpoints.r(s1Object);
            spaceCraftPinpoints.r(s2Object);
            spaceCraftPinpoints.r(s3Object);
            spaceCraftPinpoints.r(s5pObject);

            data.r("achievementsPinpoints", spaceCraftPinpoints);
        }

        sendAction(data.toString());

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    public void setStatisticsMode() {
        m data = new m();
        data.v("type", "setMode");
        data.v("displayMode", "statistics");
        sendAction(data.toString());
    }

    public void setTopologyVisibility(boolean enable) {
        m data = new m();
        data.v("type", "setTopologyVisibility");
        data.s("enable", enable);
        sendAction(data.toString());
    }

    public void setTrackingMode() {
        m data = new m();
        data.v("type", "setMode");
        data.v("displayMode", "tracking");
        sendAction(data.toString());
    }

    public void setTrackingFromGround() {
        m data = new m();
        data.v("type", "setTrackingFromGround");
        sendAction(data.toString());
    }

    /**
     * Also stores the position in AcquisitionTabFragment.targetLocation, even when the command is
     * dropped because the page is not ready.
     */
    public void setUserLocation(double userLatitude, double userLongitude) {
        m data = new m();
        data.v("type", "setUserLocation");
        data.u("latitude", userLatitude);
        data.u("longitude", userLongitude);
        sendAction(data.toString());

        AcquisitionTabFragment.targetLocation = new Location("Point B");
        AcquisitionTabFragment.targetLocation.setLatitude(userLatitude);
        AcquisitionTabFragment.targetLocation.setLongitude(userLongitude);
    }

    /**
     * A timestamp of 0 is sent as "NOW"; any other value is sent as its decimal string, so 1500
     * becomes "1500". showAsConstellation is true only when the stored value is exactly 1.
     */
    public void setWwwState(AppState appState) {
        m data = new m();
        data.v("type", "setWWWState");
        data.v("displayMode", appState.getSectionName());
        data.v("latitude", appState.getCameraLatitude());
        data.v("longitude", appState.getCameraLongitude());
        data.v("range", appState.getCameraRange());
        data.v("tilt", appState.getCameraTilt());
        data.v("heading", appState.getCameraHeading());
        long timeFromTimestampString = appState.getTimeFromTimestampString();
        data.v("timestamp", timeFromTimestampString != 0 ? Long.toString(timeFromTimestampString) : "NOW");
        data.v("timeWindow", appState.getTimeWindow());
        data.v("satelliteName", appState.getSatelliteNameIgnoringConstellation());
        data.s("showAsConstellation", appState.getShowAsConstellation() == 1);
        data.v("colorPalette", appState.getColorPalette());

        new b.c.c.e();

        if (webView != null) {
            sendAction(data.toString());
        }
    }

    public void sendSliderUpdate(String satelliteName, long millis) {
        m data = new m();
        data.v("type", "fromSlider");
        data.v("name", satelliteName);
        data.u("date", millis);
        sendAction(data.toString());
    }

    public void updatePinpointIcon(int id, boolean isHighlighted) {
        m data = new m();
        data.v("type", "updatePinpointIcon");
        data.u("pinpointId", id);
        data.s("isHighlighted", isHighlighted);
        sendAction(data.toString());
    }

    public void updateTle(String tleName, String tleLine1, String tleLine2) {
        m data = new m();
        data.v("type", "updateTLE");
        data.v("name", tleName);
        data.v("line1", tleLine1);
        data.v("line2", tleLine2);
        sendAction(data.toString());
    }

    /**
     * downloadKmlFile is always true. The showAsConstellation key is left out when the argument is
     * null. The kmlFiles key is left out when the list is null or empty.
     */
    public void planAcquisition(String name, String mode, long dateStart, long dateEnd, boolean view, List<KMLFile> kmlFileList, Boolean showAsConstellation) {
        m data = new m();
        data.v("type", "acquisitionPlanWithStringContent");
        data.v("name", name);
        data.v("mode", mode);
        data.u("dateStart", dateStart);
        data.u("dateEnd", dateEnd);
        data.s("enable", view);
        data.s("downloadKmlFile", true);
        if (showAsConstellation != null)
            data.s("showAsConstellation", showAsConstellation);
        if (kmlFileList != null && !kmlFileList.isEmpty()) {
            b.c.c.e gson = new b.c.c.e();
            g files = new g();
            for (KMLFile kmlFile : kmlFileList)
                files.r(gson.r(kmlFile));
            data.r("kmlFiles", files);
        }

        sendAction(data.toString());
    }

    public void changeFocus(String spacecraft) {
        m data = new m();
        data.v("type", "changeFocus");
        data.v("name", spacecraft);
        sendAction(data.toString());
    }

    public void focusFromNotification(String spacecraft) {
        m data = new m();
        data.v("type", "focusFromNotification");
        data.v("name", spacecraft);
        sendAction(data.toString());
    }

    /**
     * index must be within the list. The name falls back to title when locationName is null. Each
     * coordinate falls back to the pin's own value when the location value is exactly 0:
     * locationLat 0 with latitude 12.5 sends 12.5. highlightedPinpoints must already be a list, so
     * setPinpointsLocations has to run first.
     */
    public m buildPinpoint(List<Pinpoint> pinpointsList, int index, String picSource, String highlightedPicSource) {
        m object = new m();
        object.u("id", index);
        object.v("name", pinpointsList.get(index).locationName == null ? pinpointsList.get(index).title : pinpointsList.get(index).locationName);
        object.u("latitude", pinpointsList.get(index).locationLat == 0 ? pinpointsList.get(index).latitude : pinpointsList.get(index).locationLat);
        object.u("longitude", pinpointsList.get(index).locationLon == 0 ? pinpointsList.get(index).longitude : pinpointsList.get(index).locationLon);
        // Parses yyyy-MM-dd in the default time zone, so the value sent is local midnight in
        // milliseconds. A date that fails to parse leaves publicationDate out.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (pinpointsList.get(index).publicationDate != null) {
            Date date = null;
            try {
                date = inputFormat.parse(pinpointsList.get(index).publicationDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null)
                object.u("publicationDate", date.getTime());
        }
        object.v("icon", picSource);
        object.v("iconHighlighted", highlightedPicSource);
        object.s("isHighlighted", pinpointsList.get(index).isHighlighted);
        if (pinpointsList.get(index).isHighlighted)
            highlightedPinpoints.add(pinpointsList.get(index));
        return object;
    }

    public void dehighlightFootprint() {
        m data = new m();
        data.v("type", "dehighlightFootprint");
        sendAction(data.toString());
    }

    /**
     * The date argument is sent under the key id.
     */
    public void nextVisibility(String spacecraft, double latitude, double longitude, double elevationLimit, long date) {
        m data = new m();
        data.v("type", "nextVisibility");
        data.v("name", spacecraft);
        data.u("latitude", latitude);
        data.u("longitude", longitude);
        data.u("elevationLimit", elevationLimit);
        data.u("id", date);
        sendAction(data.toString());
    }

    public void getWwwState() {
        m data = new m();
        data.v("type", "getWWWState");
        sendAction(data.toString());
    }

    public void lastDownlink(String spacecraft) {
        m data = new m();
        data.v("type", "lastDownlink");
        data.v("name", spacecraft);
        sendAction(data.toString());
    }

    public void lastEdrsAVisibility() {
        m data = new m();
        data.v("type", "lastEdrsAVisibility");
        sendAction(data.toString());
    }

    public void lastUserVisibility(String spacecraft) {
        m data = new m();
        data.v("type", "lastUserVisibility");
        data.v("name", spacecraft);
        sendAction(data.toString());
    }

    public void nextUserVisibility(String spacecraft) {
        m data = new m();
        data.v("type", "nextUserVisibility");
        data.v("name", spacecraft);
        sendAction(data.toString());
    }

    public void now(String spacecraft) {
        m data = new m();
        data.v("type", "now");
        data.v("name", spacecraft);
        sendAction(data.toString());
    }

    /**
     * Maps short names to constellation labels: S1A and S1B give S-1, S2A and S2B give S-2, S3A
     * and S3B give S-3, and S5P gives S-5P. Any other name leaves the label unset. A null name
     * throws when the switch runs. The type is always savedSearch.
     */
    public void sciHubAddNotification(String id,
                                      String locationName,
                                      String spacecraftShortName,
                                      LocationProduct location) {
        m data = new m();
        data.v("type", "sciHubAddNotification");

        Notification notification = new Notification();

        notification.setId(id);

        switch (spacecraftShortName) {
            case "S1A":
            case "S1B":
                notification.setConstellationName("S-1");
                break;
            case "S2A":
            case "S2B":
                notification.setConstellationName("S-2");
                break;
            case "S3A":
            case "S3B":
                notification.setConstellationName("S-3");
                break;
            case "S5P":
                notification.setConstellationName("S-5P");
                break;
        }

        notification.setLocationName(locationName);
        notification.setLocation(location);
        notification.setType("savedSearch");

        b.c.c.e gson = new b.c.c.e();

        data.r("notification", gson.r(notification));

        if (webView != null)
            sendAction(data.toString());
    }

    /**
     * aoiItems must not be null. An enable flag of exactly 1 gives type notification; any other
     * value gives savedSearch. Constellation labels use the same mapping as sciHubAddNotification.
     */
    public void sciHubSetNotifications(List<AOIItem> aoiItems) {
        m data = new m();
        data.v("type", "sciHubSetNotifications");

        b.c.c.e gson = new b.c.c.e();

        g notifications = new g();

        for (AOIItem aoiItem : aoiItems) {
            Notification notification = new Notification();

            notification.setId(aoiItem.getUniqID());
            notification.setLocationName(aoiItem.getLocationName());

            if (aoiItem.getEnableNotification() == 1) {
                notification.setNotification(true);
                notification.setType("notification");
            } else {
                notification.setNotification(false);
                notification.setType("savedSearch");
            }

            switch (aoiItem.getSatelliteUnitItem().getSpacecraftShortName()) {
                case "S1A":
                case "S1B":
                    notification.setConstellationName("S-1");
                    break;
                case "S2A":
                case "S2B":
                    notification.setConstellationName("S-2");
                    break;
                case "S3A":
                case "S3B":
                    notification.setConstellationName("S-3");
                    break;
                case "S5P":
                    notification.setConstellationName("S-5P");
                    break;
            }
            notification.setLocation(aoiItem.getLocation());

            notifications.r(gson.r(notification));
        }

        data.r("notifications", notifications);

        if (webView != null)
            sendAction(data.toString());
    }

    public void sciHubRemoveNotification(Notification notification) {
        m data = new m();
        data.v("type", "sciHubRemoveNotification");

        b.c.c.e gson = new b.c.c.e();

        data.r("notification", gson.r(notification));

        if (webView != null)
            sendAction(data.toString());
    }

    /**
     * locationProduct must not be null. Only its longitude and latitude are copied into a new
     * object before it is sent.
     */
    public void focusOnLocation(LocationProduct locationProduct, String locationName) {
        m data = new m();
        data.v("type", "focusOnLocation");

        LocationProduct myLocation = new LocationProduct();

        myLocation.setLongitude(locationProduct.getLongitude());
        myLocation.setLatitude(locationProduct.getLatitude());
        myLocation.setAltitude(locationName);

        b.c.c.e gson = new b.c.c.e();

        data.r("location", gson.r(myLocation));

        if (webView != null)
            sendAction(data.toString());
    }

    /**
     * A null location sends nothing.
     */
    public void sciHubHideSearch(LocationProduct location) {
        if (location == null)
            return;
        m data = new m();
        data.v("type", "sciHubHideSearch");

        b.c.c.e gson = new b.c.c.e();

        data.r("location", gson.r(location));

        if (webView != null)
            sendAction(data.toString());
    }

    /**
     * missions and products must not be null. Both arrays are sent when either list has items, so
     * one array may go out empty. When both lists are empty, neither key is sent. location and
     * fromAppState are serialized even when null.
     */
    public void sciHubQuery(List<String> missions,
                            List<String> products,
                            LocationProduct location, Boolean fromAppState) {
        m data = new m();
        data.v("type", "sciHubQuery");

        if (!missions.isEmpty() || !products.isEmpty()) {
            b.c.c.e gson = new b.c.c.e();
            g missionNames = new g();
            for (String name : missions)
                missionNames.r(gson.r(name));

            data.r("shortNames", missionNames);

            gson = new b.c.c.e();
            g productNames = new g();
            for (String product : products)
                productNames.r(gson.r(product));

            data.r("products", productNames);
        }

        b.c.c.e gson = new b.c.c.e();
        data.r("location", gson.r(location));
        data.r("fromAppState", gson.r(fromAppState));

        if (webView != null)
            sendAction(data.toString());
    }

    public void sciHubSearchFilter(boolean playing,
                                   String scroll,
                                   LocationProduct location, boolean sameTrack, String sameTile) {
        m data = new m();
        data.v("type", "sciHubSearchFilter");
        data.s("playing", playing);
        data.v("scroll", scroll);

        data.s("sameTrack", sameTrack);
        data.v("sameTile", sameTile);

        b.c.c.e gson = new b.c.c.e();
        data.r("location", gson.r(location));

        if (webView != null)
            sendAction(data.toString());
    }

    /**
     * Goes to controlStatistics, not actionInput. searchMode is also the message type. The filter
     * key is spacecraftnames only when searchMode is "missions", otherwise sensornames, so
     * searchMode must be non-null whenever filters has items. outputMode is sent as colorPalette.
     */
    public void sendSearchRequest(List<String> filters, String searchMode, List<String> dates, String outputMode) {
        m data = new m();

        if (filters != null && !filters.isEmpty()) {
            b.c.c.e gson = new b.c.c.e();
            g filterArr = new g();
            for (String item : filters)
                filterArr.r(gson.r(item));
            data.r(searchMode.equals("missions") ? "spacecraftnames" : "sensornames", filterArr);
        }
        data.v("type", searchMode);

        if (dates != null && !dates.isEmpty()) {
            b.c.c.e gson = new b.c.c.e();
            g datesArr = new g();
            for (String date : dates)
                datesArr.r(gson.r(date));
            data.r("dates", datesArr);
        }
        data.v("colorPalette", outputMode);
        if (webView != null)
            evaluateStatistics(data.toString());
    }

    /**
     * Constellation labels use the same mapping as sciHubAddNotification.
     */
    public void sciHubUpdateNotification(String id,
                                         String locationName,
                                         String spacecraftShortName,
                                         LocationProduct location,
                                         boolean simpleSearch,
                                         boolean areNewProducts,
                                         boolean notification) {
        m data = new m();
        data.v("type", "sciHubUpdateNotification");

        Notification params = new Notification();

        params.setId(id);

        switch (spacecraftShortName) {
            case "S1A":
            case "S1B":
                params.setConstellationName("S-1");
                break;
            case "S2A":
            case "S2B":
                params.setConstellationName("S-2");
                break;
            case "S3A":
            case "S3B":
                params.setConstellationName("S-3");
                break;
            case "S5P":
                params.setConstellationName("S-5P");
                break;
        }

        params.setLocationName(locationName);

        params.setLocation(location);

        params.setNotification(simpleSearch);
        params.setAreNewProducts(areNewProducts);
        params.setSimpleSearch(notification);

        // The first match wins. notification true always gives simpleSearch. Otherwise
        // simpleSearch and areNewProducts both false give savedSearch, simpleSearch alone gives
        // notification, and both true give notificationWithProducts. simpleSearch false with
        // areNewProducts true sets no type.
        if (notification) {
            params.setType("simpleSearch");
        } else if (!simpleSearch && !areNewProducts) {
            params.setType("savedSearch");
        } else if (simpleSearch && !areNewProducts) {
            params.setType("notification");
        } else if (simpleSearch) {
            params.setType("notificationWithProducts");
        }

        b.c.c.e gson = new b.c.c.e();
        data.r("notification", gson.r(params));

        if (webView != null)
            sendAction(data.toString());
    }

    public void setAcquisitionMode() {
        m data = new m();
        data.v("type", "setMode");
        data.v("displayMode", "acquisition");
        sendAction(data.toString());
    }

    public void set3dProjection() {
        m data = new m();
        data.v("type", "setProjection");
        data.v("projection", "3d");
        sendAction(data.toString());
    }
}
