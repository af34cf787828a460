/*
 * Shows the open-in-browser dialog for a link and clicks its checkbox and then its positive
 * button. The checkbox must store false under "st_show_open_in_browser" in the settings prefs, and
 * OK must start an ACTION_VIEW intent whose data is the same link.
 */
package esa.sentinel.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import esa.sentinel.R;
import esa.sentinel.settings.PrefsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenInBrowserDialogFragmentTest {

    @Test
    public void checkboxStoresTheSettingAndOkOpensTheLink() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OpenInBrowserDialogFragment.newInstance("Open it?", "http://localhost/news")
                .show(activity.getSupportFragmentManager(), null);
        // show() commits a fragment transaction; idling the main looper runs it so the dialog
        // exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        ((CheckBox) dialog.findViewById(R.id.checkbox_alert)).performClick();
        // The default passed here is true, so the assertion holds only if the checkbox click
        // actually wrote false.
        assertFalse(PrefsProvider.getSettingsPrefs().getBoolean("st_show_open_in_browser", true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the button's click handling finish before the started activity is read from the
        // shadow.
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records started intents instead of launching them, so the intent can be
        // inspected directly.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost/news", opened.getDataString());
    }
}
