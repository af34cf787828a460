/*
 * Settings screen for flyby notifications, AOI notifications, help display, saved app states and
 * the products token. Each spacecraft picked in the spinner has a set of ground-location switches
 * plus a custom coordinate pair, all read from and written to NotificationSettingsStore.
 * updateSpacecraftUI detaches the switch listeners while it loads a spacecraft's stored values,
 * then reattaches them, so only user changes reach the store. The flyby master switch walks every
 * spacecraft to turn its switches off in bulk or restore their saved previous states. Typed custom
 * coordinates are saved before another spacecraft is loaded, before the flyby loops run, and in
 * onStop.
 */
package esa.sentinel.ui.fragments.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.adapters.AoiAdapter;
import esa.sentinel.adapters.AppStateAdapter;
import esa.sentinel.adapters.FontArrayAdapter;
import esa.sentinel.data.db.AoiItemStore;
import esa.sentinel.data.db.DeepLinkStore;
import esa.sentinel.data.db.NotificationSettingsStore;
import esa.sentinel.dialogs.ToastHelper;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.models.AOIItem;
import esa.sentinel.ui.models.AppState;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.Notification;
import esa.sentinel.ui.models.NotificationSettingsItem;
import esa.sentinel.ui.view.font.ButtonWithFont;
import esa.sentinel.ui.view.font.EditTextWithFont;
import esa.sentinel.ui.view.font.RadioButtonWithFont;
import esa.sentinel.ui.view.font.SwitchWithFont;
import esa.sentinel.ui.view.font.TextViewWithFont;
import esa.sentinel.util.CoordinateFormat;
import esa.sentinel.util.Spacecrafts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class SettingsFragment extends Fragment {

    /**
     * False until the spinner's first onItemSelected call. That first call only sets it, so
     * nothing is saved before any spacecraft has been loaded into the inputs.
     */
    private boolean spinnerInitialized;
    /**
     * Spacecraft whose settings the switches and coordinate inputs show. updateSpacecraftUI sets
     * it, and the flyby loops move it to each spacecraft in turn.
     */
    private String selectedSpacecraft;
    /**
     * Host activity cast in onAttach. It supplies the last known location and collapses the bottom
     * layout when a list is expanded.
     */
    private TrackingContract activityInterface;
    /**
     * Bulk mode: set to true only inside the flyby listener when flyby is turned off. While it is
     * true, the location listeners write only the enabled flag and leave the stored previous state
     * alone, so that state can be restored later.
     */
    private boolean applyToAllSpacecraft;
    private NotificationSettingsStore notificationSettingsStore;
    private Spinner spacecraftSpinner;
    private SwitchWithFont myLocationSwitch;
    private SwitchWithFont maspalomasSwitch;
    private SwitchWithFont materaSwitch;
    private SwitchWithFont svalbardSwitch;
    private SwitchWithFont inuvikSwitch;
    private SwitchWithFont customLocationSwitch;
    private LinearLayout aoiItemsContainer;
    private LinearLayout appStatesContainer;
    private ListView aoiItemsList;
    private ListView appStatesList;
    private SwitchWithFont showHelpSwitch;
    private SwitchWithFont disableFlybySwitch;
    private SwitchWithFont disableAoiSwitch;
    LinearLayout aoiListContainer;
    LinearLayout appStatesListContainer;
    private TextViewWithFont tokenTitle;
    private LinearLayout tokenSettingsLayout;
    private TextViewWithFont tokenValue;
    private TextViewWithFont downloadManagerInfo;

    /**
     * Replaced on each expansion of the AOI list, and refreshed by the AOI master switch after it
     * changes the notification flags.
     */
    private static AoiAdapter aoiAdapter;
    private static AppStateAdapter appStateAdapter;
    private AoiItemStore aoiStore;
    private List<AOIItem> aoiItems;
    /**
     * Backing list of the AOI adapter. It stays null until populateAoiList first runs, which the
     * AOI master switch checks before refreshing.
     */
    private ArrayList<AOIItem> aoiAdapterItems;
    /**
     * Toggled by the AOI button. True means the list container is visible.
     */
    private boolean aoiListExpanded;

    private ArrayList<AppState> appStatesAdapterItems;
    private List<AppState> appStates;
    private DeepLinkStore appStateStore;
    private boolean appStatesExpanded;

    /**
     * The six location listeners are created in setupListeners but attached only at the end of
     * updateSpacecraftUI.
     */
    private CompoundButton.OnCheckedChangeListener userLocationListener;
    private CompoundButton.OnCheckedChangeListener maspalomasListener;
    private CompoundButton.OnCheckedChangeListener materaListener;
    private CompoundButton.OnCheckedChangeListener svalbardListener;
    private CompoundButton.OnCheckedChangeListener inuvikListener;
    private CompoundButton.OnCheckedChangeListener customLocationListener;
    /**
     * Kept in a field so the location listeners can detach and reattach it while they turn the
     * flyby switch back on.
     */
    private CompoundButton.OnCheckedChangeListener disableFlybyListener;
    private TextViewWithFont myLocationLatText;
    private TextViewWithFont myLocationLngText;
    private EditTextWithFont inputLat;
    private EditTextWithFont inputLng;
    private RadioGroup latHemisphereGroup;
    private RadioGroup lngHemisphereGroup;

    private static final String logTag = SettingsFragment.class.getSimpleName();
    /**
     * Read once when the class loads. It gates every Log.i call in this class.
     */
    private static boolean debugEnabled = SentinelApplication.isDebuggable();
    /**
     * Process-wide application instance, used for preferences, the database and the ready flag.
     */
    private static SentinelApplication app = SentinelApplication.getInstance();
    /**
     * Last non-null location shown. While it is null, updateSpacecraftUI shows the location stored
     * for the user-location entry instead.
     */
    private Location userLocation;
    private View separator1;
    private View separator2;
    private View separator3;
    private ButtonWithFont displayAoiButton;
    private ButtonWithFont displayAppStatesButton;

    /**
     * Re-enables one AOI's notification. It sets the stored flag, resubscribes the AOI when its
     * previous state is 1, and broadcasts the change locally.
     */
    private void showAoiNotification(final AOIItem aoiItem) {
        // Only AOIs whose previous state is 1 are re-added to AcquisitionTabFragment's static
        // search state and activated. Every AOI gets its notification flag set to true, whatever
        // that state is.
        if (aoiItem.getPreviousState() == 1) {
            // These add to AcquisitionTabFragment's shared collections and replace its search
            // location. Each activated AOI leaves the values of the last one handled.
            AcquisitionTabFragment.aoiProductTypes.add(aoiItem.getProductType());
            AcquisitionTabFragment.spacecraftShortNames.add(aoiItem.getSatelliteUnitItem().getSpacecraftShortName());
            AcquisitionTabFragment.aoiLocation = new LocationProduct();
            AcquisitionTabFragment.aoiLocation.setLatitude(aoiItem.getLocation().getLatitude());
            AcquisitionTabFragment.aoiLocation.setLongitude(aoiItem.getLocation().getLongitude());
            AcquisitionTabFragment.relativeOrbit = aoiItem.getRelativeOrbitNumber();
            AcquisitionTabFragment.sendSubscription(aoiItem.getUniqID());
        }
        aoiStore.setEnableNotification(aoiItem.getUniqID(), true);
        String constellationName = "";

        // Maps the short name to a constellation label, e.g. "S2B" becomes "S-2". Any other short
        // name leaves the label empty.
        if (aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S1A") || aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S1B")) {
            constellationName = "S-1";
        } else if (aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S2A") || aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S2B")) {
            constellationName = "S-2";
        } else if (aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S3A") || aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S3B")) {
            constellationName = "S-3";
        } else if (aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S5P")) {
            constellationName = "S-5P";
        }

        // Same action as hideAoiNotification uses. Here aoiIsNotification is true, so receivers
        // can tell enabling from disabling.
        Intent intent = new Intent("esa.sentinel.aoi_update_notification_www");
        intent.putExtra("aoiUUID", aoiItem.getUniqID());
        intent.putExtra("aoiConstellationName", constellationName);
        intent.putExtra("aoiLocationName", aoiItem.getLocationName());
        intent.putExtra("latitude", aoiItem.getLocation().getLatitude());
        intent.putExtra("longitude", aoiItem.getLocation().getLongitude());
        intent.putExtra("aoiIsNotification", true);
        intent.putExtra("aoiIsSimpleSearch", false);

        // The store flag above is already written. Only the broadcast is skipped once the fragment
        // is detached and has no context.
        if (getContext() != null)
            LocalBroadcastManager
                    .getInstance(getContext())
                    .sendBroadcast(intent);
    }
    /**
     * Converts dp to whole pixels using the display density, e.g. 210 dp at density 2.0 gives 420.
     * A null context gives 0.
     */
    public static int dpToPx(Context context, float dp) {
        int px = 0;
        if (context != null) {
            // The cast truncates toward zero, so 10.7 px becomes 10.
            px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    context.getResources().getDisplayMetrics()
            );
        }
        return px;
    }

    /**
     * Wires every control after the views are bound. Switches get their stored state before their
     * listeners are attached, so the initial setChecked calls write nothing back to preferences.
     */
    private void setupListeners(View view, final Bundle savedInstanceState) {

        // Makes the token section visible and fills it from preferences before any listener runs.
        updateTokenSection();

        // Opens an external page with ACTION_VIEW through the default handler.
        downloadManagerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/download-manager"));
                startActivity(browserIntent);
            }});


        // Each expansion rebuilds the AOI list from the store, so it shows the current
        // notification flags. Collapsing only hides the container.
        displayAoiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!aoiListExpanded) {

                    aoiItemsContainer.setVisibility(View.VISIBLE);
                    populateAoiList();
                    // Collapses the activity's bottom layout, giving the expanded list room.
                    activityInterface.collapseBottomLayout(true);
                    aoiListExpanded = true;
                } else {
                    aoiItemsContainer.setVisibility(View.GONE);
                    aoiListExpanded = false;
                }
            }
        });

        // Works like the AOI button, but for saved app states held in DeepLinkStore.
        displayAppStatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!appStatesExpanded) {

                    appStatesContainer.setVisibility(View.VISIBLE);
                    populateAppStatesList();
                    activityInterface.collapseBottomLayout(true);
                    appStatesExpanded = true;
                } else {
                    appStatesContainer.setVisibility(View.GONE);
                    appStatesExpanded = false;
                }
            }
        });

        // Writes the user-location switch for the selected spacecraft. Outside bulk mode it stores
        // the value both as enabled and as previous state, which the flyby restore reads back.
        userLocationListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Bulk mode: the write keeps the previous state untouched. Turning one switch on
                // here also leaves bulk mode and clears the disable-all-flyby preference, but the
                // other spacecraft stay off.
                if (applyToAllSpacecraft) {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "UserLocation", isChecked);
                    if (isChecked) {
                        // The flyby listener is detached while the switch is turned back on, so
                        // the bulk restore loop in that listener does not run. The stored flyby
                        // preference and bulk mode follow the switch, as that listener would set
                        // them.
                        disableFlybySwitch.setOnCheckedChangeListener(null);
                        disableFlybySwitch.setChecked(true);
                        disableFlybySwitch.setOnCheckedChangeListener(disableFlybyListener);
                        app.getPreferences().setDisableAllFlyby(false);
                        applyToAllSpacecraft = false;

                    }

                } else {
                    // Normal mode: the previous state follows every user toggle, so re-enabling
                    // flyby restores exactly this value.
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "UserLocation", isChecked);
                    notificationSettingsStore.setPreviousState(selectedSpacecraft, "UserLocation", isChecked);
                }

            }
        };

        // Same two modes as the user-location listener, keyed by "Maspalomas".
        maspalomasListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (applyToAllSpacecraft) {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "Maspalomas", isChecked);
                    if (isChecked) {
                        disableFlybySwitch.setOnCheckedChangeListener(null);
                        disableFlybySwitch.setChecked(true);
                        disableFlybySwitch.setOnCheckedChangeListener(disableFlybyListener);
                        app.getPreferences().setDisableAllFlyby(false);
                        applyToAllSpacecraft = false;

                    }
                } else {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "Maspalomas", isChecked);
                    notificationSettingsStore.setPreviousState(selectedSpacecraft,"Maspalomas", isChecked);

                }
            }
        };

        // Same two modes, keyed by "Matera".
        materaListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (applyToAllSpacecraft) {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "Matera", isChecked);
                    if (isChecked) {
                        disableFlybySwitch.setOnCheckedChangeListener(null);
                        disableFlybySwitch.setChecked(true);
                        disableFlybySwitch.setOnCheckedChangeListener(disableFlybyListener);
                        app.getPreferences().setDisableAllFlyby(false);
                        applyToAllSpacecraft = false;

                    }
                } else {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "Matera", isChecked);
                    notificationSettingsStore.setPreviousState(selectedSpacecraft,"Matera", isChecked);

                }
            }
        };

        // Same two modes, keyed by "Svalbard".
        svalbardListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (applyToAllSpacecraft) {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "Svalbard", isChecked);
                    if (isChecked) {
                        disableFlybySwitch.setOnCheckedChangeListener(null);
                        disableFlybySwitch.setChecked(true);
                        disableFlybySwitch.setOnCheckedChangeListener(disableFlybyListener);
                        app.getPreferences().setDisableAllFlyby(false);
                        applyToAllSpacecraft = false;

                    }
                } else {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "Svalbard", isChecked);
                    notificationSettingsStore.setPreviousState(selectedSpacecraft,"Svalbard", isChecked);

                }
            }
        };
        // Same two modes, keyed by "Inuvik". This switch is only shown and enabled for the
        // spacecraft that updateSpacecraftUI gives Inuvik.
        inuvikListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (applyToAllSpacecraft) {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "Inuvik", isChecked);
                    if (isChecked) {
                        disableFlybySwitch.setOnCheckedChangeListener(null);
                        disableFlybySwitch.setChecked(true);
                        disableFlybySwitch.setOnCheckedChangeListener(disableFlybyListener);
                        app.getPreferences().setDisableAllFlyby(false);
                        applyToAllSpacecraft = false;

                    }
                } else {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "Inuvik", isChecked);
                    notificationSettingsStore.setPreviousState(selectedSpacecraft,"Inuvik", isChecked);

                }
            }
        };

        // Same two modes, keyed by "CustomLocation". The coordinates themselves are saved
        // separately by saveCustomLocation.
        customLocationListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (applyToAllSpacecraft) {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "CustomLocation", isChecked);
                    if (isChecked) {
                        disableFlybySwitch.setOnCheckedChangeListener(null);
                        disableFlybySwitch.setChecked(true);
                        disableFlybySwitch.setOnCheckedChangeListener(disableFlybyListener);
                        app.getPreferences().setDisableAllFlyby(false);
                        applyToAllSpacecraft = false;

                    }
                } else {
                    notificationSettingsStore.setEnabled(selectedSpacecraft, "CustomLocation", isChecked);
                    notificationSettingsStore.setPreviousState(selectedSpacecraft, "CustomLocation", isChecked);

                }
            }
        };

        // Shown as on when either the preference is set or the application reports ready.
        showHelpSwitch.setChecked(app.getPreferences().getShowHelp() || app.isReady());
        showHelpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.getPreferences().setShowHelp(isChecked);

                // Turning help off also clears the application ready flag, so the switch stays off
                // the next time it is initialised.
                if (!isChecked && app.isReady())
                    app.setReady(false);
            }
        });

        // The switch is the inverse of the disable-all-AOI preference: checked means AOI
        // notifications are on.
        disableAoiSwitch.setChecked(!app.getPreferences().getDisableAllAoi());
        disableAoiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                List<AOIItem> aoiItems;
                // The preference is written first, then every stored AOI is updated, whatever its
                // current flag.
                app.getPreferences().setDisableAllAoi(!isChecked);

                aoiItems = aoiStore.getAll();
                // Off: each AOI is unsubscribed and its flag cleared. The adapter is refreshed
                // only if the list was ever built.
                if (!isChecked) {
                    for (AOIItem aoiItem : aoiItems) {
                        hideAoiNotification(aoiItem);
                    }
                    // aoiAdapterItems stays null until the list is first expanded, so there is no
                    // adapter to refresh yet.
                    if (aoiAdapterItems == null) {
                        return;
                    }
                    aoiAdapterItems.clear();
                    aoiAdapterItems.addAll(aoiStore.getAll());
                    aoiAdapter.notifyDataSetChanged();
                    return;
                }
                // On: each AOI gets its flag set, but only those whose previous state is 1 are
                // resubscribed by showAoiNotification.
                for (AOIItem aoiItem : aoiItems) {
                    showAoiNotification(aoiItem);
                }
                if (aoiAdapterItems == null) {
                    return;
                }
                aoiAdapterItems.clear();
                aoiAdapterItems.addAll(aoiStore.getAll());
                aoiAdapter.notifyDataSetChanged();
            }
        });

        // Checked means flyby notifications are on. The preference stores the inverse.
        disableFlybySwitch.setChecked(!app.getPreferences().getDisableAllFlyby());
        disableFlybySwitch.setOnCheckedChangeListener(disableFlybyListener = new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The loops below reload every spacecraft's stored coordinates into the inputs, so
                // the typed ones are saved first, as a spinner change does.
                saveCustomLocation(selectedSpacecraft);
                // Stored before the loops, because the location listeners read and may change this
                // preference during them.
                app.getPreferences().setDisableAllFlyby(!isChecked);

                // Off: bulk mode is turned on, then every spacecraft is loaded and its visible
                // switches set off. Their listeners fire in bulk mode, so the previous states
                // survive for the restore branch.
                if(!isChecked) {
                    applyToAllSpacecraft = true;
                    List<String> reversedMission = new ArrayList<>();
                    reversedMission.addAll(Spacecrafts.missionNames);
                    // Spacecraft are walked last to first, so the final updateSpacecraftUI call
                    // loads the first mission name, the same entry the spinner is set to
                    // afterwards.
                    Collections.reverse(reversedMission);
                    for (String spacecraft : reversedMission) {
                        selectedSpacecraft = spacecraft;
                        updateSpacecraftUI(spacecraft);
                        // Only switches that updateSpacecraftUI leaves visible for each group are
                        // set here. The hidden ones were already set off while their listeners
                        // were detached, which writes nothing.
                        if (spacecraft.equals(Spacecrafts.sentinel1A.nameLong) || spacecraft.equals(Spacecrafts.sentinel1B.nameLong) || spacecraft.equals(Spacecrafts.sentinel2A.nameLong) || spacecraft.equals(Spacecrafts.sentinel2B.nameLong)) {

                            myLocationSwitch.setChecked(false);
                            maspalomasSwitch.setChecked(false);
                            materaSwitch.setChecked(false);
                            svalbardSwitch.setChecked(false);
                            customLocationSwitch.setChecked(false);
                        }
                        // Sentinel-3 shows no Maspalomas, Matera or Inuvik switch, so only the
                        // three remaining switches are cleared.
                        if (spacecraft.equals(Spacecrafts.sentinel3A.nameLong) || spacecraft.equals(Spacecrafts.sentinel3B.nameLong))
                        {
                            myLocationSwitch.setChecked(false);
                            svalbardSwitch.setChecked(false);
                            customLocationSwitch.setChecked(false);
                        }
                        // Sentinel-5P hides Maspalomas and Matera but shows Inuvik, so Inuvik is
                        // cleared along with the others.
                        if (spacecraft.equals(Spacecrafts.sentinel5P.nameLong))
                        {
                            myLocationSwitch.setChecked(false);
                            svalbardSwitch.setChecked(false);
                            inuvikSwitch.setChecked(false);
                            customLocationSwitch.setChecked(false);
                        }
                    }
                }
                else {
                    // On: bulk mode ends first, so the restoring setChecked calls below go through
                    // the normal path and write each value as both enabled and previous state.
                    applyToAllSpacecraft = false;
                    List<String> reversedMission = new ArrayList<>();
                    reversedMission.addAll(Spacecrafts.missionNames);
                    Collections.reverse(reversedMission);
                    for (String spacecraft : reversedMission) {
                        selectedSpacecraft = spacecraft;
                        updateSpacecraftUI(spacecraft);
                        // For each spacecraft, every stored location entry's previous state is
                        // pushed into its switch. setChecked only fires a listener when the value
                        // actually changes.
                        Iterator<NotificationSettingsItem> spacecraftLocationSettings = notificationSettingsStore.getBySpacecraftName(spacecraft).iterator();
                        for (NotificationSettingsItem location;spacecraftLocationSettings.hasNext(); ) {
                            location = spacecraftLocationSettings.next();

                            // Entries with an empty name are skipped. Names are matched ignoring
                            // case.
                            if (!TextUtils.isEmpty(location.getLocationName())) {
                                if (location.getLocationName().equalsIgnoreCase("UserLocation"))
                                    myLocationSwitch.setChecked(location.isPreviousState());
                                if (location.getLocationName().equalsIgnoreCase("Maspalomas"))
                                    maspalomasSwitch.setChecked(location.isPreviousState());
                                if (location.getLocationName().equalsIgnoreCase("Matera"))
                                    materaSwitch.setChecked(location.isPreviousState());
                                if (location.getLocationName().equalsIgnoreCase("Svalbard"))
                                    svalbardSwitch.setChecked(location.isPreviousState());
                                if (location.getLocationName().equalsIgnoreCase("Inuvik"))
                                    inuvikSwitch.setChecked(location.isPreviousState());
                                if (location.getLocationName().equalsIgnoreCase("CustomLocation"))
                                    customLocationSwitch.setChecked(location.isPreviousState());
                            }
                        }
                    }
                }
                    // Runs after either branch and points the spinner at the first mission,
                    // matching the spacecraft the reverse loops ended on.
                    spacecraftSpinner.setSelection(0);

            }
        });

        // Spinner entries come from Spacecrafts.missionNames in order, so a position maps straight
        // back into that list.
        ArrayAdapter<String> adapter = new FontArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, Spacecrafts.missionNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spacecraftSpinner.setAdapter(adapter);
        spacecraftSpinner.setSelection(0);
        // Runs on user picks and on the initial selection. Later calls save the typed custom
        // location for the outgoing spacecraft before loading the new one.
        spacecraftSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectedSpacecraft still names the outgoing spacecraft here, because
                // updateSpacecraftUI changes it only afterwards.
                if (spinnerInitialized) {
                    saveCustomLocation(selectedSpacecraft);
                }
                else {
                    spinnerInitialized = true;
                }
                // Loads the chosen spacecraft's switches and custom coordinates, with listeners
                // detached during the load.
                updateSpacecraftUI(Spacecrafts.missionNames.get(position));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Shows the host's last known location. With none, and no earlier location, the
        // user-location switch is disabled and a no-location message shown.
        updateUserLocationUI(activityInterface.getLastLocation());

        // Keeps the latitude field within 0 to 90. The sign comes from the hemisphere radio group,
        // not from the text.
        inputLat.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                if (s.length() > 0) {
                    Double val = null;
                    try {
                        val = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {
                    }

                    // Text that does not parse, or parses outside 0 to 90, is cut back from the
                    // end until it parses in range. A substring that fails to parse empties the
                    // field.
                    if (val == null || (val != null && (val < 0 || val > 90))) {

                        // Example: typing "1" after "9" gives "91"; "9" parses in range, so the
                        // field becomes "9". For "1e9", "1e" fails to parse, so the field is
                        // cleared.
                        ToastHelper.showLong(getString(R.string.invalid_value));

                        // find largest valid substring from beginning up to spot where user just entered the char
                        CharSequence validSubstring = s.subSequence(0, s.length() - 1);
                        // An invalid one-character entry leaves an empty substring, so the loop
                        // never runs and the text is kept as typed.
                        while (validSubstring.length() > 0) {

                            // check if it's a number
                            Double validVal = null;
                            try {
                                validVal = Double.parseDouble(validSubstring.toString());
                            } catch (NumberFormatException e) {
                            }
                            // check if it constitutes a valid entry
                            if (validVal != null && (validVal >= 0 && validVal <= 90)) {

                                // update EditText
                                inputLat.setText(validSubstring.toString());
                                // Puts the caret at the end. setText fires this watcher again, but
                                // the shortened text is now valid, so nothing more happens.
                                inputLat.setSelection(validSubstring.length());
                                return;
                            }

                            // empty field if input is invalid
                            if (validVal == null) {
                                // Clearing also fires the watcher again; the empty text fails the
                                // length check and is left alone.
                                inputLat.setText("");
                                inputLat.setSelection(0);
                                return;
                            }

                            // take off one more char
                            validSubstring = validSubstring.subSequence(0, validSubstring.length() - 1);
                        }

                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // Same trimming as the latitude watcher, with a range of 0 to 180, e.g. "1805" is cut back
        // to "180".
        inputLng.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                if (s.length() > 0) {
                    Double val = null;
                    try {
                        val = Double.parseDouble(s.toString());
                    } catch (NumberFormatException e) {}

                    // Out of range or unparsable: show the toast, then search ever shorter
                    // prefixes as for latitude.
                    if (val == null || (val != null && (val < 0 || val > 180))) {
                        ToastHelper.showLong(getString(R.string.invalid_value));

                        // find largest valid substring from beginning up to spot where user just entered the char
                        CharSequence validSubstring = s.subSequence(0, s.length()-1);
                        // Example: "1e5" parses to 100000, out of range; the prefix "1e" fails to
                        // parse, so the field is emptied.
                        while(validSubstring.length() > 0) {

                            // check if it's a number
                            Double validVal = null;
                            try {
                                validVal = Double.parseDouble(validSubstring.toString());
                            } catch (NumberFormatException e) {}

                            // check if it constitutes a valid lng entry
                            if (validVal != null && (validVal >= 0 && validVal <= 180)) {

                                // update EditText
                                inputLng.setText(validSubstring.toString());
                                inputLng.setSelection(validSubstring.length());
                                return;
                            }

                            // empty field if input is invalid
                            if (validVal == null) {
                                inputLng.setText("");
                                inputLng.setSelection(0);
                                return;
                            }

                            // take off one more char
                            validSubstring = validSubstring.subSequence(0, validSubstring.length()-1);
                        }
                    }

                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

    }

    /**
     * Rebuilds the AOI adapter from every stored item and sizes the list container to fit them
     * all.
     */
    private void populateAoiList() {

        aoiAdapterItems = new ArrayList<>();
        aoiItems = aoiStore.getAll();
        for (AOIItem item : aoiItems) {

            aoiAdapterItems.add(item);
        }
        // Height is 70 dp per AOI, e.g. four AOIs give 280 dp. requireNonNull throws if the
        // fragment is detached.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(Objects.requireNonNull(getContext()),aoiItems.size() * 70));
        aoiListContainer.setLayoutParams(params);
        // A fresh adapter replaces the static one each time, so the AOI master switch refreshes
        // the adapter of the latest expansion.
        aoiAdapter = new AoiAdapter(aoiAdapterItems, getContext());
        aoiItemsList.setAdapter(aoiAdapter);
    }
    /**
     * Rebuilds the app-state adapter from DeepLinkStore, like populateAoiList.
     */
    private void populateAppStatesList() {

        appStatesAdapterItems = new ArrayList<>();
        appStates = appStateStore.getAll();
            appStatesAdapterItems.addAll(appStates);

        // Height is 64 dp per saved state, e.g. three states give 192 dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(Objects.requireNonNull(getContext()), appStates.size() * 64));
        appStatesListContainer.setLayoutParams(params);
        appStateAdapter = new AppStateAdapter(appStatesAdapterItems, getContext(), getActivity());
        appStatesList.setAdapter(appStateAdapter);
    }

    /**
     * Takes no arguments. All state is loaded from the stores and preferences once the view
     * exists.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Registered in onStart and unregistered in onStop, so location updates reach the screen only
     * while the fragment is started.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // checks context and action validity
            if (intent.getAction() == null || !intent.getAction().equals("esa.sentinel.update_location"))
                return;

            // Only a bundle holding a "location" extra updates the display. Other intents with
            // this action are ignored.
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("location")) {
                Location location = bundle.getParcelable("location");
                updateUserLocationUI(location);
            }
        }
    };

    /**
     * Unlike showAoiNotification, this always deactivates the AOI in AcquisitionTabFragment and
     * clears its flag, whatever its previous state.
     */
    private void hideAoiNotification(AOIItem aoiItem) {
        // The Notification object only carries the constellation label into the broadcast below.
        String constellationName = "";
        Notification notification = new Notification();
        notification.setId(aoiItem.getUniqID());
        notification.setLocationName(aoiItem.getLocationName());
        // Same short-name mapping as showAoiNotification, e.g. "S1A" becomes "S-1". No label is
        // set for any other name.
        if (aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S1A") || aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S1B")) {
            constellationName = "S-1";
            notification.setConstellationName(constellationName);
        } else if (aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S2A") || aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S2B")) {
            constellationName = "S-2";
            notification.setConstellationName(constellationName);
        } else if (aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S3A") || aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S3B")) {
            constellationName = "S-3";
            notification.setConstellationName(constellationName);
        } else if (aoiItem.getSatelliteUnitItem().getSpacecraftShortName().equals("S5P")) {
            constellationName = "S-5P";
            notification.setConstellationName(constellationName);
        }
        notification.setLocation(aoiItem.getLocation());

        // Unsubscribes and clears the stored flag before broadcasting, so receivers see the
        // updated store.
        AcquisitionTabFragment.deleteSubscription(aoiItem.getUniqID());
        aoiStore.setEnableNotification(aoiItem.getUniqID(), false);
        // aoiIsNotification is false here, which tells receivers the AOI was disabled.
        Intent intent = new Intent("esa.sentinel.aoi_update_notification_www");
        intent.putExtra("aoiUUID", aoiItem.getUniqID());
        intent.putExtra("aoiConstellationName", notification.getConstellationName());
        intent.putExtra("aoiLocationName", aoiItem.getLocationName());
        intent.putExtra("latitude", aoiItem.getLocation().getLatitude());
        intent.putExtra("longitude", aoiItem.getLocation().getLongitude());
        intent.putExtra("aoiIsNotification", false);
        intent.putExtra("aoiIsSimpleSearch", false);


        // The subscription and store changes above are already done. Only the broadcast needs a
        // live context.
        if (getContext() != null)
            LocalBroadcastManager
                    .getInstance(getContext())
                    .sendBroadcast(intent);
    }

    /**
     * Saves the typed custom coordinates against the given spacecraft. Nothing is stored if either
     * field is empty or fails to parse.
     */
    private void saveCustomLocation(String previousSpacecraftName) {
        if (debugEnabled) Log.i(logTag, "saveCustomLocation, old spacecraft name: "+previousSpacecraftName);

        // check if empty
        if (TextUtils.isEmpty(inputLat.getText()) || TextUtils.isEmpty(inputLng.getText())) return;

        // get inputted data
        Double latitude = null;
        // Both fields hold values without sign. The sign comes from the checked hemisphere
        // buttons.
        Double longitude = null;
        try {
            latitude = inputLat.getText() != null? Double.parseDouble(inputLat.getText().toString()):null;
        } catch (NumberFormatException e) {}
        // make negative if South is selected
        if (latitude != null && latHemisphereGroup.getCheckedRadioButtonId() == R.id.btn_switch_lat_s) {
            // Example: "12.5" with the south button checked gives -12.5; with "30" and west
            // checked, the pair saved is (-12.5, -30.0).
            latitude = -latitude;
        }
        try {
            longitude = inputLng.getText() != null? Double.parseDouble(inputLng.getText().toString()):null;
        } catch (NumberFormatException e) {}
        // make negative if West is selected
        if (longitude != null && lngHemisphereGroup.getCheckedRadioButtonId() == R.id.btn_switch_lng_w) {
            longitude = -longitude;
        }

        // create new Location object
        if (latitude != null && longitude != null) {
            // The provider string is only a label for this Location object. Only the coordinates
            // are stored.
            Location location = new Location("CustomLocation");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            notificationSettingsStore.setLocation(previousSpacecraftName, "CustomLocation", location);
        }
    }


    /**
     * Always shows the token section. The label is set only when a token is stored, so without one
     * the layout's default text stays.
     */
    private void  updateTokenSection() {
        tokenTitle.setVisibility(View.VISIBLE);
        tokenSettingsLayout.setVisibility(View.VISIBLE);
        String token = app.getPreferences().getProductsToken();
        // The text is the download-manager token label followed by the raw token.
        if (token != null) {
            String tokenText = Objects.requireNonNull(getActivity()).getString(R.string.download_manager_token) + token;
            tokenValue.setText(tokenText);
        }
    }

    /**
     * Loads one spacecraft's stored location settings into the switches and coordinate inputs,
     * then shows only the locations that apply to it.
     */
    private void updateSpacecraftUI(String spacecraftName) {
        if (debugEnabled) Log.i(logTag, "updateUI, spacecraft name: "+spacecraftName);

        // turn off listeners before making UI changes so that we don't trigger unwanted DB updates
        myLocationSwitch.setOnCheckedChangeListener(null);
        // All six listeners are detached, because every setChecked below would otherwise write
        // straight back to the store.
        maspalomasSwitch.setOnCheckedChangeListener(null);
        materaSwitch.setOnCheckedChangeListener(null);
        svalbardSwitch.setOnCheckedChangeListener(null);
        inuvikSwitch.setOnCheckedChangeListener(null);
        customLocationSwitch.setOnCheckedChangeListener(null);

        // update spacecraft being displayed and retrieve data from DB for provided spacecraft
        selectedSpacecraft = spacecraftName;
        // Every stored entry for the spacecraft is applied. An entry whose name matches no switch
        // is ignored.
        Iterator<NotificationSettingsItem> spacecraftLocationSettings = notificationSettingsStore.getBySpacecraftName(selectedSpacecraft).iterator();

        for (NotificationSettingsItem location;spacecraftLocationSettings.hasNext(); ) {
            location = spacecraftLocationSettings.next();

            if (!TextUtils.isEmpty(location.getLocationName())) {

                // The user-location entry only sets the switch. Its stored coordinates are shown
                // only while no live location has arrived.
                if (location.getLocationName().equalsIgnoreCase("UserLocation")) {
                    myLocationSwitch.setChecked(location.isEnabled());
                    if (userLocation == null)
                        updateUserLocationUI(location.getLocation());
                } else {
                    SwitchCompat switchWithFont = null;

                    if (location.getLocationName().equalsIgnoreCase("Maspalomas")) {
                        switchWithFont = maspalomasSwitch;
                    } else if (location.getLocationName().equalsIgnoreCase("Matera")) {
                        switchWithFont = materaSwitch;
                    } else if (location.getLocationName().equalsIgnoreCase("Svalbard")) {
                        switchWithFont = svalbardSwitch;
                    } else if (location.getLocationName().equalsIgnoreCase("Inuvik")) {
                        switchWithFont = inuvikSwitch;
                    }  else if (location.getLocationName().equalsIgnoreCase("CustomLocation")) {
                        // The custom entry drives the switch, the hemisphere buttons and both
                        // inputs. The inputs get absolute values, which always pass the text
                        // watchers' ranges.
                        customLocationSwitch.setChecked(location.isEnabled());
                        Location locationData = location.getLocation();

                        if (locationData != null) {
                            double lat = locationData.getLatitude();
                            // Double.compare treats -0.0 as below 0.0. Any negative value or -0.0
                            // checks the child at index 1, and 0.0 or more checks index 0, e.g.
                            // -12.5 checks index 1 and fills in "12.5".
                            RadioButtonWithFont button = (RadioButtonWithFont) (Double.compare(lat, -0D) <= 0 ? latHemisphereGroup.getChildAt(1) : latHemisphereGroup.getChildAt(0));
                            button.setChecked(true);

                            inputLat.setText(Double.toString(Math.abs(lat)));

                            double lng = locationData.getLongitude();
                            button = (RadioButtonWithFont) (Double.compare(lng, -0D) <= 0 ? lngHemisphereGroup.getChildAt(1) : lngHemisphereGroup.getChildAt(0));
                            button.setChecked(true);

                            inputLng.setText(Double.toString(Math.abs(lng)));

                        } else {
                            ((RadioButtonWithFont) latHemisphereGroup.getChildAt(0)).setChecked(true);
                            ((RadioButtonWithFont) lngHemisphereGroup.getChildAt(0)).setChecked(true);
                            // With no stored coordinates, both groups reset to their first button
                            // and the inputs are cleared.
                            inputLat.setText("");
                            inputLng.setText("");
                        }
                    }

                    // Only Maspalomas, Matera, Svalbard and Inuvik reach here with a switch. The
                    // custom entry was handled above.
                    if (switchWithFont != null) {
                        switchWithFont.setChecked(location.isEnabled());
                    }
                }
            }
        }

        // show/hide locations based on spacecraft
        if (spacecraftName.equalsIgnoreCase(Spacecrafts.sentinel5P.nameLong)) {
            // Sentinel-5P: Maspalomas and Matera are hidden and set off. Listeners are still
            // detached, so their stored values are unchanged. Inuvik and its separator are shown.
            maspalomasSwitch.setVisibility(View.GONE);
            maspalomasSwitch.setChecked(false);
            maspalomasSwitch.setEnabled(false);
            materaSwitch.setVisibility(View.GONE);
            materaSwitch.setChecked(false);
            materaSwitch.setEnabled(false);
            separator1.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
            inuvikSwitch.setEnabled(true);
            inuvikSwitch.setVisibility(View.VISIBLE);
            separator3.setVisibility(View.VISIBLE);
        } else if (spacecraftName.equalsIgnoreCase(Spacecrafts.sentinel3A.nameLong)||spacecraftName.equalsIgnoreCase(Spacecrafts.sentinel3B.nameLong)) {
            maspalomasSwitch.setVisibility(View.GONE);
            maspalomasSwitch.setChecked(false);
            maspalomasSwitch.setEnabled(false);
            materaSwitch.setVisibility(View.GONE);
            materaSwitch.setChecked(false);
            materaSwitch.setEnabled(false);
            inuvikSwitch.setVisibility(View.GONE);
            inuvikSwitch.setChecked(false);
            inuvikSwitch.setEnabled(false);
            separator1.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
            separator3.setVisibility(View.GONE);
        } else {
            // Every other spacecraft shows Maspalomas and Matera but not Inuvik.
            maspalomasSwitch.setEnabled(true);
            maspalomasSwitch.setVisibility(View.VISIBLE);
            materaSwitch.setEnabled(true);
            materaSwitch.setVisibility(View.VISIBLE);
            separator1.setVisibility(View.VISIBLE);
            separator2.setVisibility(View.VISIBLE);
            inuvikSwitch.setVisibility(View.GONE);
            inuvikSwitch.setChecked(false);
            inuvikSwitch.setEnabled(false);
            separator3.setVisibility(View.GONE);
        }

        // turn on listeners after making UI changes so that we don't trigger unwanted DB updates
        myLocationSwitch.setOnCheckedChangeListener(userLocationListener);
        // Listeners are reattached only now, so the next user toggle is written for the spacecraft
        // just loaded.
        maspalomasSwitch.setOnCheckedChangeListener(maspalomasListener);
        materaSwitch.setOnCheckedChangeListener(materaListener);
        svalbardSwitch.setOnCheckedChangeListener(svalbardListener);
        inuvikSwitch.setOnCheckedChangeListener(inuvikListener);
        customLocationSwitch.setOnCheckedChangeListener(customLocationListener);
    }

    // draws the lat/lng text for the my location section
    private void updateUserLocationUI(Location location) {
        // A non-null location always replaces the shown one. A null location changes nothing once
        // any location has been seen.
        if (debugEnabled) Log.i(logTag, "updateUserLocationUI: location != null "+(location != null));

        // when a Location update is received
        if (location != null) {

            // enable my location switch if disabled
            if (!myLocationSwitch.isEnabled())
                myLocationSwitch.setEnabled(true);

            // Remembered so later null updates keep showing it and updateSpacecraftUI stops
            // overwriting it with stored coordinates.
            userLocation = location;
            myLocationLatText.setText(CoordinateFormat.formatLatitude(location.getLatitude()));
            myLocationLngText.setText(CoordinateFormat.formatLongitude(location.getLongitude()));
            return;
        }

        // Reached only with a null location and none seen before, e.g. when the host had no last
        // location at startup.
        if (userLocation == null) {

            // if no user location was ever received, disable the switch
            myLocationSwitch.setEnabled(false);
            myLocationLatText.setText(Objects.requireNonNull(getActivity()).getString(R.string.settings_no_loc_info));
            myLocationLngText.setText("");
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // register if not registered yet
        if (getActivity() != null) {
            // Registered here and unregistered in onStop, so the pair matches the started state.
            LocalBroadcastManager
                    .getInstance(getActivity())
                    .registerReceiver(locationReceiver, new IntentFilter("esa.sentinel.update_location"));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound in onCreateView, so the listeners can be set up here.
        setupListeners(view, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement TrackingContract. Otherwise attaching fails with a
            // ClassCastException naming the context.
            activityInterface = (TrackingContract) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HomeActivityInterface");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view exists, because setupListeners and updateSpacecraftUI read it.
        notificationSettingsStore =  new NotificationSettingsStore(app.getDatabase());
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and creates the AOI and app-state stores. setupListeners depends on all
        // of them.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        spacecraftSpinner = view.findViewById(R.id.spacecraft_spinner);
        myLocationSwitch = view.findViewById(R.id.switch_my_location);
        maspalomasSwitch = view.findViewById(R.id.switch_maspalomas);
        materaSwitch = view.findViewById(R.id.switch_matera);
        svalbardSwitch = view.findViewById(R.id.switch_svalbard);
        inuvikSwitch = view.findViewById(R.id.switch_inuvik);
        customLocationSwitch = view.findViewById(R.id.switch_custom_location);
        showHelpSwitch = view.findViewById(R.id.switch_show_help);
        disableFlybySwitch = view.findViewById(R.id.switch_disable_flyby);
        disableAoiSwitch = view.findViewById(R.id.switch_disable_AOI);
        aoiItemsContainer = view.findViewById(R.id.aoi_items_layout);
        aoiItemsList = view.findViewById(R.id.settings_aoi_items);
        appStatesContainer = view.findViewById(R.id.app_states_items_layout);
        // Looked up with the same id as appStatesContainer, so populateAppStatesList sizes the
        // layout the button shows and hides.
        appStatesListContainer = view.findViewById(R.id.app_states_items_layout);
        appStatesList = view.findViewById(R.id.settings_app_states);
        myLocationLatText = view.findViewById(R.id.my_location_lat_text);
        myLocationLngText = view.findViewById(R.id.my_location_lng_text);
        inputLat = view.findViewById(R.id.input_lat);
        inputLng = view.findViewById(R.id.input_lng);
        latHemisphereGroup = view.findViewById(R.id.switch_lat);
        lngHemisphereGroup = view.findViewById(R.id.switch_lng);
        separator1 = view.findViewById(R.id.separator_1);
        separator2 = view.findViewById(R.id.separator_2);
        separator3 = view.findViewById(R.id.separator_3);
        displayAoiButton = view.findViewById(R.id.display_aoi_btn);
        app.getDatabase();
        aoiStore = new AoiItemStore(app.getDatabase());
        // Same id as aoiItemsContainer, so the height set in populateAoiList applies to the layout
        // the AOI button toggles.
        aoiListContainer = view.findViewById(R.id.aoi_items_layout);
        tokenTitle =view.findViewById(R.id.section_title_token);
        tokenSettingsLayout = view.findViewById(R.id.token_settings_layout);
        tokenValue= view.findViewById(R.id.section_title_Token);
        downloadManagerInfo = view.findViewById(R.id.token_download_manager_info);
        appStateStore = new DeepLinkStore(app.getDatabase());
        displayAppStatesButton = view.findViewById(R.id.display_app_states_btn);

        return view;
    }

    @Override
    public void onStop() {
        // Typed custom coordinates for the current spacecraft are saved before the fragment stops,
        // since they are otherwise saved only on spacecraft or flyby changes.
        saveCustomLocation(selectedSpacecraft);

        // unregister if not unregistered yet
        if (getActivity() != null) {
            // Unregistering here ends location updates until the next onStart.
            LocalBroadcastManager
                    .getInstance(getActivity())
                    .unregisterReceiver(locationReceiver);
        }
        super.onStop();
    }

}
