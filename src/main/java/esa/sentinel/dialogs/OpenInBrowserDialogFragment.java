/*
 * Asks the user whether to open a web link outside the app, showing a caller-supplied message and
 * a checkbox tied to the open-in-browser preference. newInstance packs the message and link into
 * the fragment's arguments, and onCreateDialog reads them back. It then builds the checkbox view
 * and an alert whose OK button starts a view intent for the link. Each tick or untick of the
 * checkbox writes the preference at once, whichever button later closes the dialog.
 */
package esa.sentinel.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;

import java.util.Objects;

public class OpenInBrowserDialogFragment extends DialogFragment {
    
    /**
     * Resolved once, when the class is initialised, and shared by every instance; here it is used
     * only to reach the preferences from the checkbox listener.
     */
    private static SentinelApplication app = esa.sentinel.SentinelApplication.getInstance();
    
    /**
     * Both strings go into the arguments bundle rather than fields, so a dialog recreated by the
     * fragment manager after a rotation still has them.
     */
    public static OpenInBrowserDialogFragment newInstance(String message, String linkWeb) {
        OpenInBrowserDialogFragment fragment = new OpenInBrowserDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("linkWeb", linkWeb);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null getActivity() result throws NullPointerException here, before any view is inflated.
        FragmentActivity activity = getActivity();
        View checkBoxView =
                Objects.requireNonNull(activity)
                        .getLayoutInflater()
                        .inflate(R.layout.dialog_checkbox, null);
        // The checkbox belongs to the freshly inflated layout, not to the activity, so it has to
        // be looked up in checkBoxView.
        CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox_alert);
        checkBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked) {
                        // The preference is stored inverted: ticking the box calls
                        // setShowOpenInBrowser(false), and unticking calls it with true.
                        // Each change is written at once, even if the dialog is then cancelled.
                        app.getPreferences().setShowOpenInBrowser(!isChecked);
                    }
                }
        );
        checkBox.setText(R.string.open_in_browser_checkbox_msg);
    
        Bundle arguments = getArguments();
        String message = Objects.requireNonNull(arguments)
                .getString("message");
    
        final String linkWeb = getArguments().getString("linkWeb");
        Builder builder = new Builder(getActivity());
        builder.setTitle(R.string.open_in_browser_title);
        builder.setMessage(message);
        builder.setView(checkBoxView);
        // OK hands the link to whichever activity handles ACTION_VIEW for that URI; the alert
        // closes itself after either button.
        builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(linkWeb));
                
                OpenInBrowserDialogFragment.this.startActivity(i);
                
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
