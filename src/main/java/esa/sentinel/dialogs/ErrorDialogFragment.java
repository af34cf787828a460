package esa.sentinel.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Objects;

/**
 * Dialog showing a Google Play services error
 */
public class ErrorDialogFragment extends DialogFragment {
    
    private ErrorDialogListener listener;
    
    /** Called to create a dialog instance in the fragment */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retrieve the passed error code
        
        int errorCode = Objects.requireNonNull(getArguments()).getInt("dialog_error");
    
        // Get the error dialog from Google Play services
        return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(),
                errorCode, 1001);
        
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ErrorDialogListener. Otherwise the cast fails and a
        // ClassCastException naming the context is thrown.
        try {
            listener = (ErrorDialogListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                                             " must implement IErrorDialogFragmentListener");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared after the superclass call, so the fragment stops holding the
        // host.
        listener = null;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // super removes the fragment, so the dialog does not come back when the activity is
        // recreated. The listener must still be set when the dialog is dismissed.
        super.onDismiss(dialog);
        listener.onDialogDismissed();
    }
    
    /**
     * Callback to activities to notify that dialog is closed
     */
    public interface ErrorDialogListener {
        void onDialogDismissed();
    }
}
