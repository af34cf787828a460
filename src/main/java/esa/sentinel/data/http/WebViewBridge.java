/*
 * Turns app actions into JSON commands for a JavaScript globe page and delivers them to a WebView.
 * Each public method builds a JsonObject whose "type" field names the command and passes its
 * string to one of two private senders. Most commands go through actionInput(...); statistics
 * searches go through controlStatistics(...). Both senders post to the UI thread of the Activity
 * held in context, and they drop the command if webView is null or pageReady is false when the
 * Runnable runs. Calls are fire-and-forget, and the JavaScript return value is ignored. Two pieces
 * of state are shared: setPinpointsLocations and buildPinpoint together rebuild the static
 * highlightedPinpoints list, and setUserLocation writes the static
 * AcquisitionTabFragment.targetLocation.
 */
package esa.sentinel.data.http;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import esa.sentinel.R;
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

public class WebViewBridge {

    /**
     * Read on the UI thread at send time; while null, every command is a silent no-op.
     */
    public WebView webView;
    /**
     * Delivery gate: a command sent while this is false is discarded, not queued. The owner must
     * set it true before commands are meant to reach the page.
     */
    public boolean pageReady;
    /**
     * Both senders and setPinpointsLocations cast this to Activity, so it must be one; any other
     * Context throws ClassCastException.
     */
    public Context context;

    /**
     * Static, so every bridge instance shares it. setPinpointsLocations replaces it with a fresh
     * list on each call, and buildPinpoint fills it with the pinpoints flagged isHighlighted. It
     * stays null until the first such call.
     */
    public static List<Pinpoint> highlightedPinpoints;
    /**
     * Looked up again on every setPinpointsLocations call and hidden after that call's command has
     * been posted.
     */
    private ConstraintLayout loadingLayout;

    /**
     * Stores the references as given. pageReady is only the starting value and can be changed
     * later through the public field.
     */
    public WebViewBridge(WebView webView, boolean
            pageReady, Context context) {
        this.webView = webView;
        this.pageReady = pageReady;
        this.context = context;
    }

    /**
     * Wraps the JSON in a call to the page's actionInput function; a JSON object is a valid
     * JavaScript expression, so the string is inserted as is. The webView and pageReady checks run
     * inside the Runnable, so they see the values at run time, not at call time.
     */
    private void sendAction(final String jsonAction) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    if (pageReady) {
                        // The empty callback discards the page's return value, so no caller learns
                        // whether the action took effect.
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
     * Same posting and gating as sendAction, but it calls the page's controlStatistics function;
     * only sendSearchRequest uses this path.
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


    /**
     * setMercatorProjection and set3dProjection share the setProjection type and differ only in
     * the projection value.
     */
    public void setMercatorProjection() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setProjection");
        data.addProperty("projection", "mercator");
        sendAction(data.toString());
    }

    public void setAtmosphereVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setAtmosphereVisibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setConstellationsVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setConstellationsVisibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void showAll() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "showAll");
        sendAction(data.toString());
    }

    /**
     * Custom location
     */
    public void setCustomLocation(String name, double latitude, double longitude, boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setCustomLocation");
        data.addProperty("name", name);
        data.addProperty("latitude", latitude);
        data.addProperty("longitude", longitude);
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    /**
     * Composition
     */

    public void setEcmwfCoTotalColumnVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        // The five composition toggles differ only in the layer name embedded in the type string.
        // Each call switches one layer.
        data.addProperty("type", "setECMWFLayer_composition_co_totalcolumn_Visibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setEcmwfHchoTotalColumnVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setECMWFLayer_composition_hcho_totalcolumn_Visibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setEcmwfNo2TotalColumnVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setECMWFLayer_composition_no2_totalcolumn_Visibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setEcmwfO3TotalColumnVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setECMWFLayer_composition_o3_totalcolumn_Visibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setEcmwfSo2TotalColumnVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setECMWFLayer_composition_so2_totalcolumn_Visibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setElevationModelVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setElevationModelVisibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setGroundStationVisibility(String groundStationNetwork, String stationName, boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setGroundStationVisibility");
        // The network goes under the generic name key, and the single station goes under
        // groundStationName.
        data.addProperty("name", groundStationNetwork);
        data.addProperty("groundStationName", stationName);
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setPinpointsMode() {
        JsonObject data = new JsonObject();
        // The pinpoints, statistics, tracking and acquisition modes all use the setMode type and
        // differ only in displayMode.
        data.addProperty("type", "setMode");
        data.addProperty("displayMode", "pinpoints");
        sendAction(data.toString());
    }

    public void setPinpointsLocations(List<Pinpoint> pinpointsList) {
        // Looked up but not used further in this method.
        TabLayout tabLayoutBottom = ((Activity) context).findViewById(R.id.expandable_tabs_bottom);
        // findViewById returns null if the activity's layout has no such id, and the hide step
        // below would then throw on the UI thread.
        loadingLayout = ((Activity) context).findViewById(R.id.loading_statistics);

        JsonObject data = new JsonObject();
        data.addProperty("type", "setPinpointsLocations");

        // Reset before the loop so buildPinpoint appends only this call's highlighted entries. It
        // stays empty when the list is null or empty.
        highlightedPinpoints = new ArrayList<>();

        // A null or empty list still sends the command, only without the achievementsPinpoints
        // key.
        if (pinpointsList != null && !pinpointsList.isEmpty()) {
            JsonArray s1Pinpoint = new JsonArray();
            JsonArray s2Pinpoint = new JsonArray();
            JsonArray s3Pinpoint = new JsonArray();
            JsonArray s5pPinpoint = new JsonArray();

            for (int i = 0; i < pinpointsList.size(); i++) {
                // Pinpoints with a null or unmatched mission are skipped, but ids come from
                // positions in the whole list, so ids can have gaps. For example, with
                // [sentinel-2, null mission, SENTINEL-1] the page gets id 0 under S2 and id 2
                // under S1. Mission matching ignores case.
                if (pinpointsList.get(i).mission != null) {
                    if (pinpointsList.get(i).mission.equalsIgnoreCase("sentinel-1")){
                        JsonObject pinpoint = buildPinpoint(pinpointsList, i, "s1-pinpoint.png", "s1-pinpoint-highlighted.png");
                        s1Pinpoint.add(pinpoint);

                    }else if (pinpointsList.get(i).mission.equalsIgnoreCase("sentinel-2")){
                        JsonObject pinpoint = buildPinpoint(pinpointsList, i, "s2-pinpoint.png", "s2-pinpoint-highlighted.png");
                        s2Pinpoint.add(pinpoint);

                    }else if (pinpointsList.get(i).mission.equalsIgnoreCase("sentinel-3")){
                        JsonObject pinpoint = buildPinpoint(pinpointsList, i, "s3-pinpoint.png", "s3-pinpoint-highlighted.png");
                        s3Pinpoint.add(pinpoint);

                    }else if (pinpointsList.get(i).mission.equalsIgnoreCase("sentinel-5p")){
                        JsonObject pinpoint = buildPinpoint(pinpointsList, i, "s5-pinpoint.png", "s5-pinpoint-highlighted.png");
                        s5pPinpoint.add(pinpoint);
                    }
                }
            }

            // The four groups are sent in S1, S2, S3, S5P order, even when a group's array is
            // empty. Each group is labelled with the short name of that mission's A unit, or 5P.
            JsonObject s1Object = new JsonObject();
            s1Object.addProperty("name", Spacecrafts.sentinel1A.nameShort);
            s1Object.add("pinpoints", s1Pinpoint);

            JsonObject s2Object = new JsonObject();
            s2Object.addProperty("name", Spacecrafts.sentinel2A.nameShort);
            s2Object.add("pinpoints", s2Pinpoint);

            JsonObject s3Object = new JsonObject();
            s3Object.addProperty("name", Spacecrafts.sentinel3A.nameShort);
            s3Object.add("pinpoints", s3Pinpoint);

            JsonObject s5pObject = new JsonObject();
            s5pObject.addProperty("name", Spacecrafts.sentinel5P.nameShort);
            s5pObject.add("pinpoints", s5pPinpoint);

            JsonArray spaceCraftPinpoints = new JsonArray();
            spaceCraftPinpoints.add(s1Object);
            spaceCraftPinpoints.add(s2Object);
            spaceCraftPinpoints.add(s3Object);
            spaceCraftPinpoints.add(s5pObject);

            data.add("achievementsPinpoints", spaceCraftPinpoints);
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
        JsonObject data = new JsonObject();
        data.addProperty("type", "setMode");
        data.addProperty("displayMode", "statistics");
        sendAction(data.toString());
    }

    public void setTopologyVisibility(boolean enable) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setTopologyVisibility");
        data.addProperty("enable", enable);
        sendAction(data.toString());
    }

    public void setTrackingMode() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setMode");
        data.addProperty("displayMode", "tracking");
        sendAction(data.toString());
    }

    public void setTrackingFromGround() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setTrackingFromGround");
        sendAction(data.toString());
    }

    public void setUserLocation(double userLatitude, double userLongitude) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setUserLocation");
        data.addProperty("latitude", userLatitude);
        data.addProperty("longitude", userLongitude);
        sendAction(data.toString());

        // Set even when sendAction drops the command, so the fragment's static target reflects the
        // last call and not what the page shows. "Point B" is only the Location's provider string.
        AcquisitionTabFragment.targetLocation = new Location("Point B");
        AcquisitionTabFragment.targetLocation.setLatitude(userLatitude);
        AcquisitionTabFragment.targetLocation.setLongitude(userLongitude);
    }

    public void setWwwState(AppState appState) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setWWWState");
        // Section, camera, time and palette values from AppState all travel in one setWWWState
        // command.
        data.addProperty("displayMode", appState.getSectionName());
        data.addProperty("latitude", appState.getCameraLatitude());
        data.addProperty("longitude", appState.getCameraLongitude());
        data.addProperty("range", appState.getCameraRange());
        data.addProperty("tilt", appState.getCameraTilt());
        data.addProperty("heading", appState.getCameraHeading());
        long timeFromTimestampString = appState.getTimeFromTimestampString();
        // Zero becomes the literal "NOW". Any other value is sent as a decimal string, not a JSON
        // number, so 1500 is sent as "1500".
        data.addProperty("timestamp", timeFromTimestampString != 0 ? Long.toString(timeFromTimestampString) : "NOW");
        data.addProperty("timeWindow", appState.getTimeWindow());
        data.addProperty("satelliteName", appState.getSatelliteNameIgnoringConstellation());
        // The stored int becomes a boolean: 1 gives true, and 0 or any other value gives false.
        data.addProperty("showAsConstellation", appState.getShowAsConstellation() == 1);
        data.addProperty("colorPalette", appState.getColorPalette());

        // sendAction repeats this check on the UI thread; only that later check sees the value at
        // delivery time.
        if (webView != null) {
            sendAction(data.toString());
        }
    }

    public void sendSliderUpdate(String satelliteName, long millis) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "fromSlider");
        data.addProperty("name", satelliteName);
        // millis is sent as a JSON number under the date key.
        data.addProperty("date", millis);
        sendAction(data.toString());
    }

    public void updatePinpointIcon(int id, boolean isHighlighted) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "updatePinpointIcon");
        // id is the list position buildPinpoint assigned. It identifies the intended pinpoint only
        // while the page still holds the list last sent by setPinpointsLocations.
        data.addProperty("pinpointId", id);
        data.addProperty("isHighlighted", isHighlighted);
        sendAction(data.toString());
    }

    /**
     * Sends the name and both element lines unchanged; nothing here checks their format.
     */
    public void updateTle(String tleName, String tleLine1, String tleLine2) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "updateTLE");
        data.addProperty("name", tleName);
        data.addProperty("line1", tleLine1);
        data.addProperty("line2", tleLine2);
        sendAction(data.toString());
    }

    public void planAcquisition(String name, String mode, long dateStart, long dateEnd, boolean view, List<KMLFile> kmlFileList, Boolean showAsConstellation) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "acquisitionPlanWithStringContent");
        data.addProperty("name", name);
        data.addProperty("mode", mode);
        data.addProperty("dateStart", dateStart);
        data.addProperty("dateEnd", dateEnd);
        data.addProperty("enable", view);
        // This method always sends downloadKmlFile as true.
        data.addProperty("downloadKmlFile", true);
        // A null showAsConstellation omits the key entirely, so the page sees it as absent rather
        // than false.
        if (showAsConstellation != null)
            data.addProperty("showAsConstellation", showAsConstellation);
        // Gson serialises each KMLFile by reflection, so its fields become the keys of each array
        // element. A null or empty list omits kmlFiles.
        if (kmlFileList != null && !kmlFileList.isEmpty()) {
            Gson gson = new Gson();
            JsonArray files = new JsonArray();
            for (KMLFile kmlFile : kmlFileList)
                files.add(gson.toJsonTree(kmlFile));
            data.add("kmlFiles", files);
        }

        sendAction(data.toString());
    }

    public void changeFocus(String spacecraft) {
        JsonObject data = new JsonObject();
        // changeFocus and focusFromNotification send the same payload and differ only in type.
        data.addProperty("type", "changeFocus");
        data.addProperty("name", spacecraft);
        sendAction(data.toString());
    }

    public void focusFromNotification(String spacecraft) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "focusFromNotification");
        data.addProperty("name", spacecraft);
        sendAction(data.toString());
    }

    /**
     * Builds one pinpoint's JSON from the entry at index. If that entry is highlighted, the method
     * also appends it to highlightedPinpoints. That list must already be non-null
     * (setPinpointsLocations sets it), or the add throws NullPointerException.
     */
    public JsonObject buildPinpoint(List<Pinpoint> pinpointsList, int index, String picSource, String highlightedPicSource) {
        JsonObject object = new JsonObject();
        // id is the position in the full list, not within the mission group.
        object.addProperty("id", index);
        // Falls back to title only when locationName is null; an empty locationName is still used.
        object.addProperty("name", pinpointsList.get(index).locationName == null ? pinpointsList.get(index).title : pinpointsList.get(index).locationName);
        // A locationLat of exactly 0 counts as unset, and latitude is used instead: locationLat 0
        // with latitude 41.9 sends 41.9. A real location exactly on the equator therefore takes
        // the fallback, and longitude follows the same rule.
        object.addProperty("latitude", pinpointsList.get(index).locationLat == 0 ? pinpointsList.get(index).latitude : pinpointsList.get(index).locationLat);
        object.addProperty("longitude", pinpointsList.get(index).locationLon == 0 ? pinpointsList.get(index).longitude : pinpointsList.get(index).locationLon);
        // A new formatter is created on every call. It reads only the leading year-month-day part
        // in the device's default time zone, so the millis sent are that day's local midnight.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (pinpointsList.get(index).publicationDate != null) {
            Date date = null;
            try {
                date = inputFormat.parse(pinpointsList.get(index).publicationDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null)
                object.addProperty("publicationDate", date.getTime());
        }
        object.addProperty("icon", picSource);
        object.addProperty("iconHighlighted", highlightedPicSource);
        // The JSON flag and the list membership below come from the same isHighlighted value.
        object.addProperty("isHighlighted", pinpointsList.get(index).isHighlighted);
        if (pinpointsList.get(index).isHighlighted)
            highlightedPinpoints.add(pinpointsList.get(index));
        return object;
    }

    public void dehighlightFootprint() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "dehighlightFootprint");
        sendAction(data.toString());
    }

    public void nextVisibility(String spacecraft, double latitude, double longitude, double elevationLimit, long date) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "nextVisibility");
        data.addProperty("name", spacecraft);
        data.addProperty("latitude", latitude);
        data.addProperty("longitude", longitude);
        data.addProperty("elevationLimit", elevationLimit);
        // The date is sent under the id key, not under a date key.
        data.addProperty("id", date);
        sendAction(data.toString());
    }

    /**
     * Only sends the request. This method returns nothing and does not read any reply.
     */
    public void getWwwState() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "getWWWState");
        sendAction(data.toString());
    }

    public void lastDownlink(String spacecraft) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "lastDownlink");
        data.addProperty("name", spacecraft);
        sendAction(data.toString());
    }

    public void lastEdrsAVisibility() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "lastEdrsAVisibility");
        sendAction(data.toString());
    }

    public void lastUserVisibility(String spacecraft) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "lastUserVisibility");
        data.addProperty("name", spacecraft);
        sendAction(data.toString());
    }

    public void nextUserVisibility(String spacecraft) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "nextUserVisibility");
        data.addProperty("name", spacecraft);
        sendAction(data.toString());
    }

    public void now(String spacecraft) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "now");
        data.addProperty("name", spacecraft);
        sendAction(data.toString());
    }

    public void sciHubAddNotification(String id,
                                      String locationName,
                                      String spacecraftShortName,
                                      LocationProduct location) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "sciHubAddNotification");

        Notification notification = new Notification();

        notification.setId(id);

        // Both units of a constellation map to one name, so S2B gives S-2. Any other short name
        // leaves the constellation unset, and a null one throws NullPointerException because a
        // switch on a null String does.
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
        // Always savedSearch here, and the notification flag is never set by this method.
        notification.setType("savedSearch");

        Gson gson = new Gson();

        data.add("notification", gson.toJsonTree(notification));

        if (webView != null)
            sendAction(data.toString());
    }

    public void sciHubSetNotifications(List<AOIItem> aoiItems) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "sciHubSetNotifications");

        Gson gson = new Gson();

        JsonArray notifications = new JsonArray();

        // aoiItems must be non-null. An empty list sends an empty notifications array.
        for (AOIItem aoiItem : aoiItems) {
            Notification notification = new Notification();

            notification.setId(aoiItem.getUniqID());
            notification.setLocationName(aoiItem.getLocationName());

            // Only the value 1 enables notification; 0 or any other value makes the entry a saved
            // search.
            if (aoiItem.getEnableNotification() == 1) {
                notification.setNotification(true);
                notification.setType("notification");
            } else {
                notification.setNotification(false);
                notification.setType("savedSearch");
            }

            // Same mapping as in sciHubAddNotification and sciHubUpdateNotification; a new short
            // name must be added to all three switches.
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

            notifications.add(gson.toJsonTree(notification));
        }

        data.add("notifications", notifications);

        if (webView != null)
            sendAction(data.toString());
    }

    public void sciHubRemoveNotification(Notification notification) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "sciHubRemoveNotification");

        Gson gson = new Gson();

        // The caller's Notification is serialised as it stands, so the page gets whatever fields
        // it currently holds.
        data.add("notification", gson.toJsonTree(notification));

        if (webView != null)
            sendAction(data.toString());
    }

    public void focusOnLocation(LocationProduct locationProduct, String locationName) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "focusOnLocation");

        // The new LocationProduct carries only longitude, latitude and the name, so other fields
        // of the input do not reach the page. locationName is stored in the altitude field.
        // locationProduct must be non-null.
        LocationProduct myLocation = new LocationProduct();

        myLocation.setLongitude(locationProduct.getLongitude());
        myLocation.setLatitude(locationProduct.getLatitude());
        myLocation.setAltitude(locationName);

        Gson gson = new Gson();

        data.add("location", gson.toJsonTree(myLocation));

        if (webView != null)
            sendAction(data.toString());
    }

    public void sciHubHideSearch(LocationProduct location) {
        // A null location sends nothing at all.
        if (location == null)
            return;
        JsonObject data = new JsonObject();
        data.addProperty("type", "sciHubHideSearch");

        Gson gson = new Gson();

        data.add("location", gson.toJsonTree(location));

        if (webView != null)
            sendAction(data.toString());
    }

    public void sciHubQuery(List<String> missions,
                            List<String> products,
                            LocationProduct location, Boolean fromAppState) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "sciHubQuery");

        // missions and products must both be non-null. When either has entries, both keys are
        // sent, so one of them may be an empty array. When both are empty, neither key is sent.
        if (!missions.isEmpty() || !products.isEmpty()) {
            Gson gson = new Gson();
            JsonArray missionNames = new JsonArray();
            for (String name : missions)
                missionNames.add(gson.toJsonTree(name));

            data.add("shortNames", missionNames);

            gson = new Gson();
            JsonArray productNames = new JsonArray();
            for (String product : products)
                productNames.add(gson.toJsonTree(product));

            data.add("products", productNames);
        }

        Gson gson = new Gson();
        // location and fromAppState are always added, whether or not the lists had entries.
        data.add("location", gson.toJsonTree(location));
        data.add("fromAppState", gson.toJsonTree(fromAppState));

        if (webView != null)
            sendAction(data.toString());
    }

    public void sciHubSearchFilter(boolean playing,
                                   String scroll,
                                   LocationProduct location, boolean sameTrack, String sameTile) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "sciHubSearchFilter");
        data.addProperty("playing", playing);
        // scroll and sameTile are strings passed through unchanged, next to the boolean flags.
        data.addProperty("scroll", scroll);

        data.addProperty("sameTrack", sameTrack);
        data.addProperty("sameTile", sameTile);

        Gson gson = new Gson();
        data.add("location", gson.toJsonTree(location));

        if (webView != null)
            sendAction(data.toString());
    }

    public void sendSearchRequest(List<String> filters, String searchMode, List<String> dates, String outputMode) {
        JsonObject data = new JsonObject();

        if (filters != null && !filters.isEmpty()) {
            Gson gson = new Gson();
            JsonArray filterArr = new JsonArray();
            for (String item : filters)
                filterArr.add(gson.toJsonTree(item));
            // The key depends on the mode: "missions" gives spacecraftnames, and any other mode
            // gives sensornames. searchMode must be non-null whenever filters has entries.
            data.add(searchMode.equals("missions") ? "spacecraftnames" : "sensornames", filterArr);
        }
        // The search mode itself becomes the command type, unlike the fixed types used everywhere
        // else.
        data.addProperty("type", searchMode);

        if (dates != null && !dates.isEmpty()) {
            Gson gson = new Gson();
            JsonArray datesArr = new JsonArray();
            for (String date : dates)
                datesArr.add(gson.toJsonTree(date));
            data.add("dates", datesArr);
        }
        // outputMode goes under colorPalette, the same key setWwwState uses.
        data.addProperty("colorPalette", outputMode);
        if (webView != null)
            evaluateStatistics(data.toString());
    }

    public void sciHubUpdateNotification(String id,
                                         String locationName,
                                         String spacecraftShortName,
                                         LocationProduct location,
                                         boolean simpleSearch,
                                         boolean areNewProducts,
                                         boolean notification) {
        JsonObject data = new JsonObject();
        data.addProperty("type", "sciHubUpdateNotification");

        Notification params = new Notification();

        params.setId(id);

        // Same short-name mapping as the other notification methods; unknown names leave the
        // constellation unset.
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

        // The flags cross over: the Notification's notification field takes simpleSearch, and its
        // simpleSearch field takes the notification argument. The type chosen below is decided
        // from the arguments, not from these fields.
        params.setNotification(simpleSearch);
        params.setAreNewProducts(areNewProducts);
        params.setSimpleSearch(notification);

        // The first match wins. notification true gives simpleSearch. Otherwise, both false gives
        // savedSearch, simpleSearch without new products gives notification, and simpleSearch with
        // new products gives notificationWithProducts. With simpleSearch false and areNewProducts
        // true (and notification false), no branch matches and the type keeps the Notification
        // default.
        if (notification) {
            params.setType("simpleSearch");
        } else if (!simpleSearch && !areNewProducts) {
            params.setType("savedSearch");
        } else if (simpleSearch && !areNewProducts) {
            params.setType("notification");
        } else if (simpleSearch) {
            params.setType("notificationWithProducts");
        }

        Gson gson = new Gson();
        data.add("notification", gson.toJsonTree(params));

        if (webView != null)
            sendAction(data.toString());
    }

    public void setAcquisitionMode() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setMode");
        data.addProperty("displayMode", "acquisition");
        sendAction(data.toString());
    }

    public void set3dProjection() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "setProjection");
        data.addProperty("projection", "3d");
        sendAction(data.toString());
    }
}
