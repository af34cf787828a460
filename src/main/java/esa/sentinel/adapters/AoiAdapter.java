/*
 * Shows each saved area of interest as a list row with its name, coordinates cut to five
 * characters, spacecraft short name and product type, plus a notification checkbox and a delete
 * button. Ticking or clearing the checkbox goes to enableNotification or disableNotification. Each
 * one changes the subscription held in AcquisitionTabFragment's static fields, writes the enable
 * and previous-state flags in the AOI store and sends a local broadcast. Deleting goes through
 * deleteAoi, which adds a Notification to the static Notification.notificationsList, removes the
 * store rows and broadcasts. The click handler then reloads the whole list from the AOI store.
 */
package esa.sentinel.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.data.db.AoiItemStore;
import esa.sentinel.data.db.AoiSatelliteStore;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.models.AOIItem;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.Notification;

import java.util.ArrayList;

public class AoiAdapter extends ArrayAdapter<AOIItem> implements View.OnClickListener {

    Context context;
    private ArrayList<AOIItem> items;
    /**
     * Resolved once when the class loads and shared by every instance; the two stores below are
     * built on its database each time an adapter is created.
     */
    private static SentinelApplication application = SentinelApplication.getInstance();
    /**
     * Starts at -1 and is overwritten with each position getView binds, so it holds the most
     * recently rendered row.
     */
    private int selectedPosition = -1;
    private AoiItemStore aoiRepository = new AoiItemStore(application.getDatabase());
    /**
     * Despite its name this is the satellite store; deleteAoi uses it to remove the rows keyed by
     * the AOI's id before the AOI row itself goes.
     */
    private AoiSatelliteStore notificationRepository = new AoiSatelliteStore(application.getDatabase());

    /**
     * Caches the row's child views in the row's tag so findViewById runs only when a row is first
     * inflated, not on every rebind.
     */
    private static class AoiViewHolder {
        TextView nameView;
        TextView locationView;
        TextView satelliteView;
        TextView productTypeView;
        CheckBox enableCheckBox;
        ImageButton deleteButton;

    }

    /**
     * dataSet is the same list handed to ArrayAdapter, so clearing and refilling items in the
     * delete handler changes what the adapter shows.
     */
    public AoiAdapter(ArrayList<AOIItem> dataSet, Context context) {
        super(context, R.layout.settings_aoi_row, dataSet);
        this.items = dataSet;
        this.context = context;
    }

    /**
     * The static fields of AcquisitionTabFragment are assigned before sendSubscription runs, since
     * that call receives only the id. The short name and product type lists are only appended to
     * here and never trimmed.
     */
    private void enableNotification(AOIItem currentAoi) {
        AcquisitionTabFragment.aoiProductTypes.add(currentAoi.getProductType());
        AcquisitionTabFragment.spacecraftShortNames.add(currentAoi.getSatelliteUnitItem().getSpacecraftShortName());
        // A new LocationProduct replaces any earlier one, and only the latitude and longitude
        // strings are copied into it.
        AcquisitionTabFragment.aoiLocation = new LocationProduct();
        AcquisitionTabFragment.aoiLocation.setLatitude(currentAoi.getLocation().getLatitude());
        AcquisitionTabFragment.aoiLocation.setLongitude(currentAoi.getLocation().getLongitude());
        AcquisitionTabFragment.relativeOrbit = currentAoi.getRelativeOrbitNumber();
        AcquisitionTabFragment.sendSubscription(currentAoi.getUniqID());
        // Both flags are written only after the subscription call, so the store marks the AOI
        // enabled even if that call does nothing for this id.
        aoiRepository.setEnableNotification(currentAoi.getUniqID(), true);
        aoiRepository.setPreviousState(currentAoi.getUniqID(), true);
        String constellationName = "";

        // Maps the short name to a constellation label, for example "S2B" gives "S-2" and "S5P"
        // gives "S-5P"; any other name leaves the label as the empty string.
        if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S1A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S1B"))
            constellationName = "S-1";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S2A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S2B"))
            constellationName = "S-2";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S3A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S3B"))
            constellationName = "S-3";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S5P"))
            constellationName = "S-5P";

        // Carries aoiIsNotification true and aoiIsSimpleSearch false, the pair that receivers of
        // this action can tell apart from the disable case.
        Intent aoiIntent = new Intent("esa.sentinel.aoi_update_notification_www");
        aoiIntent.putExtra("aoiUUID", currentAoi.getUniqID());
        aoiIntent.putExtra("aoiConstellationName", constellationName);
        aoiIntent.putExtra("aoiLocationName", currentAoi.getLocationName());
        aoiIntent.putExtra("latitude", currentAoi.getLocation().getLatitude());
        aoiIntent.putExtra("longitude", currentAoi.getLocation().getLongitude());
        aoiIntent.putExtra("aoiIsNotification", true);
        aoiIntent.putExtra("aoiIsSimpleSearch", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                aoiIntent);

    }

    /**
     * Builds a Notification for the AOI being removed, adds it to the shared static list, deletes
     * its store rows and broadcasts a delete action; the caller refreshes the list afterwards.
     */
    private void deleteAoi(AOIItem currentAoi) {
        Notification notification = new Notification();
        notification.setId(currentAoi.getUniqID());
        notification.setLocationName(currentAoi.getLocationName());
        // Starts as null rather than "", so an unknown spacecraft means setConstellationName is
        // never called.
        String constellationName = null;

        if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S1A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S1B"))
            constellationName = "S-1";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S2A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S2B"))
            constellationName = "S-2";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S3A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S3B"))
            constellationName = "S-3";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S5P"))
            constellationName = "S-5P";
        // Unknown spacecraft leaves the constellation name unset
        if (constellationName != null)
            notification.setConstellationName(constellationName);
        notification.setLocation(currentAoi.getLocation());
        // The record is added to the shared static list before either store row is removed.
        Notification.notificationsList.add(notification);

        notificationRepository.deleteByUniqId(currentAoi.getUniqID());
        aoiRepository.deleteByUniqId(currentAoi.getUniqID());
        // The flags here are the reverse of the enable case: aoiIsNotification false and
        // aoiIsSimpleSearch true.
        Intent aoiIntent = new Intent("esa.sentinel.aoi_delete_www");
        aoiIntent.putExtra("aoiUUID", currentAoi.getUniqID());
        aoiIntent.putExtra("aoiConstellationName", notification.getConstellationName());
        aoiIntent.putExtra("aoiLocationName", currentAoi.getLocationName());
        aoiIntent.putExtra("latitude", currentAoi.getLocation().getLatitude());
        aoiIntent.putExtra("longitude", currentAoi.getLocation().getLongitude());
        aoiIntent.putExtra("aoiIsNotification", false);
        aoiIntent.putExtra("aoiIsSimpleSearch", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                aoiIntent);
    }

    /**
     * Mirrors enableNotification. It drops the subscription, clears both store flags and sends the
     * same update action with aoiIsNotification false. The static short name and product type
     * lists are left untouched.
     */
    private void disableNotification(AOIItem currentAoi) {
        // This Notification only carries the constellation name into the broadcast; unlike in
        // deleteAoi it is never added to notificationsList.
        Notification notification = new Notification();
        notification.setId(currentAoi.getUniqID());
        notification.setLocationName(currentAoi.getLocationName());
        String constellationName = null;

        if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S1A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S1B"))
            constellationName = "S-1";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S2A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S2B"))
            constellationName = "S-2";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S3A") || currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S3B"))
            constellationName = "S-3";
        else if (currentAoi.getSatelliteUnitItem().getSpacecraftShortName().equals("S5P"))
            constellationName = "S-5P";
        // Unknown spacecraft leaves the constellation name unset
        if (constellationName != null)
            notification.setConstellationName(constellationName);
        notification.setLocation(currentAoi.getLocation());

        // Runs before the store flags are cleared, the reverse of enableNotification, which
        // subscribes first and then sets the flags.
        AcquisitionTabFragment.deleteSubscription(currentAoi.getUniqID());
        aoiRepository.setEnableNotification(currentAoi.getUniqID(), false);
        aoiRepository.setPreviousState(currentAoi.getUniqID(), false);
        Intent aoiIntent = new Intent("esa.sentinel.aoi_update_notification_www");
        aoiIntent.putExtra("aoiUUID", currentAoi.getUniqID());
        aoiIntent.putExtra("aoiConstellationName", notification.getConstellationName());
        aoiIntent.putExtra("aoiLocationName", currentAoi.getLocationName());
        aoiIntent.putExtra("latitude", currentAoi.getLocation().getLatitude());
        aoiIntent.putExtra("longitude", currentAoi.getLocation().getLongitude());
        aoiIntent.putExtra("aoiIsNotification", false);
        aoiIntent.putExtra("aoiIsSimpleSearch", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                aoiIntent);
    }

    /**
     * Binds one row: it reuses the cached holder when the row is recycled, fills in the texts and
     * checkbox state, and attaches fresh listeners that close over this position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AOIItem dataModel = getItem(position);
        AoiViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new AoiViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.settings_aoi_row, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.settings_aoi_name);
            viewHolder.locationView = (TextView) convertView.findViewById(R.id.settings_aoi_location);
            viewHolder.satelliteView = (TextView) convertView.findViewById(R.id.settings_aoi_satellite_unit);
            viewHolder.productTypeView = (TextView) convertView.findViewById(R.id.settings_aoi_product_type);
            viewHolder.enableCheckBox = (CheckBox) convertView.findViewById(R.id.disable_aoi_checkbox);
            viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_aoi_checkbox);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (AoiViewHolder) convertView.getTag();
        }
        // Set on every bind, so after a scroll it points at whichever row was drawn last.
        selectedPosition = position;
        viewHolder.nameView.setText(dataModel.getLocationName());
        LocationProduct currentLocation = dataModel.getLocation();
        String latitude, longitude;

        // Coordinates longer than four characters keep their first five, for example "48.8566"
        // gives "48.85"; a string of four or fewer characters is shown as it is, so substring
        // never goes out of range.
        if (currentLocation.getLatitude().length() > 4) latitude = currentLocation.getLatitude().substring(0, 5);
        else latitude = currentLocation.getLatitude();

        if (currentLocation.getLongitude().length() > 4) longitude = currentLocation.getLongitude().substring(0, 5);
        else longitude = currentLocation.getLongitude();
        String locationString = latitude + ", " + longitude;
        viewHolder.locationView.setText("" + locationString);
        viewHolder.satelliteView.setText(dataModel.getSatelliteUnitItem().getSpacecraftShortName());
        viewHolder.productTypeView.setText(dataModel.getProductType());
        AOIItem currentAoi = getItem(position);
        // Only the stored value 1 ticks the box; 0 or any other value leaves it clear, which also
        // resets a recycled row's earlier state.
        if(currentAoi.getEnableNotification() == 1)
            viewHolder.enableCheckBox.setChecked(true);
        else
            viewHolder.enableCheckBox.setChecked(false);
        // Listeners are replaced on each bind because a recycled row may have held another
        // position's listener.
        viewHolder.enableCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // A CheckBox has already toggled by the time onClick runs, so isChecked gives the
                // new state the user chose.
                if (cb.isChecked())
                    enableNotification(getItem(position));
                else
                    disableNotification(getItem(position));
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAoi(getItem(position));
                // The in-memory list is rebuilt from the store after the delete, so the rows match
                // what the database now holds instead of removing one entry by index.
                items.clear();
                for (AOIItem aoi: aoiRepository.getAll())
                    items.add(aoi);
                notifyDataSetChanged();
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void onClick(View v) {
        AOIItem dataModel = getItem(selectedPosition);
        int viewId = v.getId();

    }
}
