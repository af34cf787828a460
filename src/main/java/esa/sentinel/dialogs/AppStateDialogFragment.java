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
    
    /**
     * The state travels in the fragment's arguments, so a dialog that the fragment manager
     * recreates after a rotation or a process restore still has it. OK answers the activity the
     * dialog is attached to at that moment, which must implement TrackingContract.
     */
    public static AppStateDialogFragment newInstance(AppState appState) {
        AppStateDialogFragment fragment = new AppStateDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("app_state", appState);
        fragment.setArguments(arguments);
        return fragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = Objects.requireNonNull(getActivity());
        final AppState appState = Objects.requireNonNull(getArguments()).getParcelable("app_state");
        Builder builder = new Builder(context);
        builder.setTitle(R.string.open_app_state_title);
        
        // The message reads prefix, state name, then " ?", for example "Do you want to set the
        // view: Home ?".
        builder.setMessage(messagePrefix + appState.getName() + " ?");
        builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
    
                // showSharedViewLoading runs only on OK and before the intent is built. Cancel just
                // dismisses.
                ((TrackingContract) context).showSharedViewLoading();
    
                // A receiver must use this same action string and the "app_state_url" extra key,
                // since both are plain literals.
                Intent intent = new Intent("esa.sentinel.app_started_from_saved_state");
                intent.putExtra("app_state_url",
                                appState.getURLformat());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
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
