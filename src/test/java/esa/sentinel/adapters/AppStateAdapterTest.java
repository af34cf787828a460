/*
 * Tests one row of AppStateAdapter end to end. A saved view is stored through DeepLinkStore and
 * shown by name. It is loaded through a confirmation dialog that outlives activity recreation,
 * shared as a text intent, and finally deleted from both the store and the adapter.
 */
package esa.sentinel.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import esa.sentinel.R;
import esa.sentinel.SentinelApplication;
import esa.sentinel.data.db.DeepLinkStore;
import esa.sentinel.ui.activities.TrackingContract;
import esa.sentinel.ui.models.AppState;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStateAdapterTest {

    /**
     * Every TrackingContract method does nothing or returns null, false or 0, except
     * showSharedViewLoading. That one sets refreshed, so the test can see that the load reached
     * the activity.
     */
    public static class Host extends FragmentActivity implements TrackingContract {
        boolean refreshed;
        public void hideSharedViewLoading() {}
        public void showSharedViewLoading() { refreshed = true; }
        public void selectSection(String sectionName) {}
        public void collapseBottomLayout(boolean animated) {}
        public void expandBottomLayout(boolean animated) {}
        public Location getLastLocation() { return null; }
        public void clearAppStateUrl() {}
        public int getSectionIndex() { return 0; }
        public String getAppStateUrl() { return null; }
        public boolean isBottomLayoutExpanded() { return false; }
    }

    @Test
    public void rowLoadsSharesAndDeletesTheSavedView() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        // The adapter keeps the Application of the test that loaded it: give it this one.
        ReflectionHelpers.setStaticField(AppStateAdapter.class, "application", SentinelApplication.getInstance());
        DeepLinkStore store = new DeepLinkStore(SentinelApplication.getInstance().getDatabase());
        AppState state = new AppState();
        // The trailing empty strings leave the optional parameters unset.
        state.setStateFromWWW("Home", "tracking", "S1A", false, 0, "2020-03-10T10:00:00", "12_hours",
                "", "", "", "", "", "", "", "", "", "");
        store.insertState(state);
        // The adapter gets a mutable copy of the stored list, so a delete can shrink it. The host
        // activity fills both of its activity parameters.
        AppStateAdapter adapter = new AppStateAdapter(new ArrayList<>(store.getAll()), host, host);
        View row = adapter.getView(0, null, new FrameLayout(host));
        assertEquals("Home", ((TextView) row.findViewById(R.id.settings_app_state_name)).getText().toString());

        final ArrayList<String> urls = new ArrayList<>();
        // Records the app_state_url extra of the local broadcast that a load sends.
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                urls.add(intent.getStringExtra("app_state_url"));
            }
        }, new IntentFilter("esa.sentinel.app_started_from_saved_state"));
        row.findViewById(R.id.settings_load_app_state_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog the rotated activity gets back answers that activity.
        Host rotated = controller.recreate().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to set the view: Home ?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming runs showSharedViewLoading on the recreated instance, so refreshed is checked
        // there and not on host.
        assertTrue(rotated.refreshed);
        // The broadcast URL must equal the string getURLformat gives for the stored state.
        assertEquals(state.getURLformat(), urls.get(0));

        row.findViewById(R.id.settings_share_view_btn).performClick();
        // Share starts an ACTION_SEND whose text is the state's sharing URL.
        Intent shared = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(state.getURLformatForSharing(), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Delete removes the row from the database and from the adapter's list, so the count drops
        // from 1 to 0.
        row.findViewById(R.id.settings_delete_view_btn).performClick();
        assertTrue(store.getAll().isEmpty());
        assertEquals(0, adapter.getCount());
    }
}
