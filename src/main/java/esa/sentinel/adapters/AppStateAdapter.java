/*
 * Shows saved app states as list rows, each with a name and load, share and delete buttons. Load
 * opens AppStateDialogFragment for that state through the host activity's fragment manager. Share
 * starts an ACTION_SEND intent with the state's sharing URL as plain text. Delete removes the
 * state from DeepLinkStore by name and reloads the whole list from the store.
 */
package esa.sentinel.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.dialogs.AppStateDialogFragment;
import esa.sentinel.data.db.DeepLinkStore;
import esa.sentinel.ui.models.AppState;

import java.util.ArrayList;

public class AppStateAdapter extends ArrayAdapter<AppState> implements View.OnClickListener {

    Context context;
    /**
     * The fragment manager that shows the load dialog is taken from this activity; context is used
     * only to start the share intent.
     */
    FragmentActivity activity;
    private ArrayList<AppState> items;
    private static SentinelApplication application = SentinelApplication.getInstance();
    /**
     * Built on the application database when the adapter is created, and used for both deleting
     * and reloading.
     */
    private DeepLinkStore appStateRepository = new DeepLinkStore(application.getDatabase());

    private static class AppStateViewHolder {
        TextView nameView;
        ImageButton loadButton;
        ImageButton shareButton;
        ImageButton deleteButton;
    }

    /**
     * dataSet is the list ArrayAdapter displays, so the delete handler's clear and refill changes
     * the rows shown.
     */
    public AppStateAdapter(ArrayList<AppState> dataSet, Context context, FragmentActivity activity) {
        super(context, R.layout.settings_app_state_row, dataSet);
        this.items = dataSet;
        this.context = context;
        this.activity = activity;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppState dataModel = getItem(position);
        AppStateViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new AppStateViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.settings_app_state_row, parent, false);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.settings_app_state_name);
            viewHolder.loadButton = (ImageButton) convertView.findViewById(R.id.settings_load_app_state_btn);
            viewHolder.shareButton = (ImageButton) convertView.findViewById(R.id.settings_share_view_btn);
            viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.settings_delete_view_btn);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (AppStateViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(dataModel.getName());
        // Each listener looks up the item by the captured position only when clicked, and is
        // replaced on every bind because rows are recycled.
        viewHolder.loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStateDialogFragment.newInstance(getItem(position)).show(activity.getSupportFragmentManager(), null);
            }
        });

        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState currentAppState = getItem(position);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Only the URL form of the state is shared, as the EXTRA_TEXT of a text/plain
                // message.
                sendIntent.putExtra(Intent.EXTRA_TEXT, currentAppState.getURLformatForSharing());
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState appState = getItem(position);
                // Deleting by name removes every stored state that has that name, not only the one
                // in this row.
                appStateRepository.deleteByName(appState.getName());
                items.clear();
                for (AppState state: appStateRepository.getAll())
                    items.add(state);
                notifyDataSetChanged();
            }
        });
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void onClick(View v) {
    }
}
