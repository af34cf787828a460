/*
 * Two checks on app plumbing that needs no UI. A connectivity broadcast handed to
 * NetworkChangeReceiver must come out as exactly one in-app "NetworkStateChanged" broadcast,
 * caught by a LocalBroadcastManager receiver. MyJobService, started with the job dispatcher's
 * execute action, must have stopped itself by the time startCommand returns.
 */
package esa.sentinel.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.firebase.jobdispatcher.JobService;

import esa.sentinel.data.receivers.NetworkChangeReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobAndRelayTest {

    @Test
    public void networkChangeIsRelayedInsideTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        final List<Intent> relayed = new ArrayList<>();
        // Registered with LocalBroadcastManager, so only an in-process relay is counted and not
        // the system broadcast itself.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                relayed.add(intent);
            }
        }, new IntentFilter("NetworkStateChanged"));

        // The receiver is called directly with a connectivity intent, so the system never delivers
        // it and only the relay is observed.
        new NetworkChangeReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // LocalBroadcastManager delivers through a main-looper handler, so nothing reaches the
        // list until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one: a missing relay or a duplicate both fail.
        assertEquals(1, relayed.size());
    }

    @Test
    public void jobEndsAsSoonAsItStarts() {
        Intent execute = new Intent(JobService.ACTION_EXECUTE);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, the way the system
        // would start the service.
        MyJobService service = Robolectric.buildService(MyJobService.class, execute).create().startCommand(0, 1).get();

        // The shadow records a stopSelf call, so this holds only if the service stopped itself
        // during the start.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
