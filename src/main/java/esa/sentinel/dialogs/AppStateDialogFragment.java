package esa.sentinel.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.models.AppState;

import java.util.Objects;

/**
 * Dialog allowing reopening a previously saved status of application.
 * Check if it is OK and then get specular intent created while save status.
 */
public class AppStateDialogFragment extends DialogFragment {
    
    private static SentinelApplication app = esa.sentinel.SentinelApplication.getInstance();
    
    private static String messagePrefix = "Do you want to set the view: ";
    private static Context context;
    
    /**
     * These fields are static, so all instances share them. Each newInstance call replaces the
     * appState, context and callback seen by every dialog of this class, and none of them are kept
     * in the fragment's arguments.
     */
    private static TrackingContract activityCallback;
    private static AppState appState;
    
    public static AppStateDialogFragment newInstance(
            AppState appState,
            Context context) {
        AppStateDialogFragment fragment = new AppStateDialogFragment();
        AppStateDialogFragment.appState = appState;
        AppStateDialogFragment.context = context;
        // context must implement TrackingContract, or this cast throws ClassCastException before
        // the fragment is returned.
        AppStateDialogFragment.activityCallback = (TrackingContract) context;
        return fragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = Objects.requireNonNull(getActivity());
        Builder builder = new Builder(context);
        builder.setTitle(R.string.open_app_state_title);
        
        // The message reads prefix, state name, then " ?", for example "Do you want to set the
        // view: Home ?".
        builder.setMessage(messagePrefix + appState.getName() + " ?");
        builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
    
                // refreshPosition runs only on OK and before the intent is built. Cancel just
                // dismisses.
                AppStateDialogFragment.activityCallback.refreshPosition();
    
                // A receiver must use this same action string and the "app_state_url" extra key,
                // since both are plain literals.
                Intent intent = new Intent("esa.sentinel.app_started_from_saved_state");
                intent.putExtra("app_state_url",
                                AppStateDialogFragment.appState.getURLformat());
                LocalBroadcastManager.getInstance(AppStateDialogFragment.context).sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
    
}
