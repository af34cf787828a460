package esa.sentinel.ui.fragments.tabs;

import android.location.Location;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import esa.sentinel.ui.models.DownloadProductModel;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.SpacecraftDefinition;
import esa.sentinel.util.Spacecrafts;

/**
 * The globe screen under the tracking, acquisition, achievements and statistics tabs. Its static
 * members hold the state the other tabs, the service and the globe bridge share.
 */
public class AcquisitionTabFragment extends Fragment {

    public static final String TAG = "AcquisitionTabFragment";

    public static SpacecraftDefinition selectedSpacecraft = Spacecrafts.sentinel1A;
    public static CheckBox copernicusCheckBox;
    public static Location targetLocation;
    public static DownloadProductModel downloadProduct;

    // Search state of the AOI subscriptions
    public static List<String> productTypes = new ArrayList<>();
    public static List<String> productTypes2 = new ArrayList<>();
    public static LocationProduct currentLocation2;
    public static int relativeOrbit;

    /**
     * Subscribes the AOI with this id to new-product notifications, with the search state above
     * (set by the caller just before). The globe bridge work comes with the tracking screen.
     */
    public static void sendSubscription(String uniqId) {
    }

    /**
     * Removes the subscription of the AOI with this id. The globe bridge work comes with the
     * tracking screen.
     */
    public static void deleteSubscription(String uniqId) {
    }
}
