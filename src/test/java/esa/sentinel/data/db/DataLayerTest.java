/*
 * Exercises the SQLite stores over the application's own database: AOI items with their linked
 * satellites, per-unit notification settings, saved app states and achievements. It also covers
 * AppSettings persistence and coordinate formatting. Every store is built over the same
 * SQLiteDatabase, so a row written through one store is visible to the others in the same test.
 */
package esa.sentinel.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import esa.sentinel.SentinelApplication;
import esa.sentinel.settings.AppSettings;
import esa.sentinel.ui.models.AOIItem;
import esa.sentinel.ui.models.AppState;
import esa.sentinel.ui.models.LocationProduct;
import esa.sentinel.ui.models.NotificationSettingsItem;
import esa.sentinel.ui.models.SatelliteUnitItem;
import esa.sentinel.util.CoordinateFormat;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final SQLiteDatabase db = SentinelApplication.getInstance().getDatabase();

    @Test
    public void aoiItemsJoinTheirSatellites() {
        AOIItem item = new AOIItem();
        item.setUniqID("aoi-1");
        item.setLocationName("Rome");
        item.setProductType("GRD");
        LocationProduct location = new LocationProduct();
        location.setLatitude("41.9");
        location.setLongitude("12.5");
        item.setLocation(location);
        item.setEnableNotification(1);
        AoiItemStore items = new AoiItemStore(db);
        AoiSatelliteStore satellites = new AoiSatelliteStore(db);
        // insertItem returns a positive row id when the insert succeeds.
        assertTrue(items.insertItem(item) > 0);
        // Both satellite rows carry the AOI's uniqID, which is what links them to the item.
        for (String name : new String[]{"S1A", "S1B"}) {
            SatelliteUnitItem unit = new SatelliteUnitItem();
            unit.setUniqID("aoi-1");
            unit.setSpacecraftShortName(name);
            satellites.insertItem(unit);
        }

        // One row per linked satellite, each with the AOI's stored values
        List<AOIItem> all = items.getAll();
        assertEquals(2, all.size());
        assertEquals("S1A", all.get(0).getSatelliteUnitItem().getSpacecraftShortName());
        assertEquals("S1B", all.get(1).getSatelliteUnitItem().getSpacecraftShortName());
        assertEquals("41.9", all.get(1).getLocation().getLatitude());
        assertEquals(1, all.get(1).getEnableNotification());

        // Turning notifications off by uniqID shows up in the joined rows read afterwards.
        items.setEnableNotification("aoi-1", false);
        assertEquals(0, items.getAll().get(0).getEnableNotification());

        // With no satellite rows left for the id, the joined read returns nothing, although the
        // AOI row itself was never deleted.
        satellites.deleteByUniqId("aoi-1");
        assertTrue(satellites.findByUniqId("aoi-1").isEmpty());
        assertTrue(items.getAll().isEmpty());
    }

    @Test
    public void notificationSettingsByUnitAndLocation() {
        NotificationSettingsStore store = new NotificationSettingsStore(db);
        Location location = new Location("test");
        location.setLatitude(48.5);
        location.setLongitude(-2.25);
        // Enables one named location for one unit and gives it coordinates; the other seeded rows
        // of that unit keep their defaults.
        store.setEnabled("SENTINEL-2A", "CustomLocation", true);
        store.setLocation("SENTINEL-2A", "CustomLocation", location);

        NotificationSettingsItem custom = null;
        for (NotificationSettingsItem item : store.getBySpacecraftName("SENTINEL-2A")) {
            if (item.getLocationName().equals("CustomLocation")) {
                custom = item;
            } else if (item.getLocationName().equals("Matera")) {
                assertEquals(40.666379, item.getLocation().getLatitude(), 1e-9);
                assertFalse(item.isEnabled());
            } else if (item.getLocationName().equals("UserLocation")) {
                assertTrue(item.isEnabled());
                assertNull(item.getLocation());
            }
        }
        assertTrue(custom.isEnabled());
        assertEquals(-2.25, custom.getLocation().getLongitude(), 0);
        // The same location on another unit is untouched
        assertEquals(7 + 1, store.getByEnabled(true).size());

        // The visibility window changes only when its start moves by more than a minute
        assertEquals(1, store.updateVisibilityWindow(custom.getId(), 1000000, 2000000));
        assertEquals(0, store.updateVisibilityWindow(custom.getId(), 1050000, 3000000));
        assertEquals(2000000, store.getById(custom.getId()).getVisibilityEnd());

        // The given location must end up on every UserLocation row.
        store.resetUserLocation(location);
        for (NotificationSettingsItem item : store.getAll()) {
            if (item.getLocationName().equals("UserLocation")) {
                assertEquals(48.5, item.getLocation().getLatitude(), 0);
            }
        }
    }

    @Test
    public void savedAppStatesRoundTrip() {
        AppState state = new AppState();
        state.setStateFromWWW("My view", "acquisition", "S-2B", false, 0L, "2019-03-01T10:00:00", "24 hours",
                "41.9", "12.5", "10", "20", "3000", "", "", "", "", "heat");
        DeepLinkStore store = new DeepLinkStore(db);
        assertTrue(store.isNameFree("My view"));
        assertTrue(store.insertState(state) > 0);
        assertFalse(store.isNameFree("My view"));
        // Names are unique
        assertEquals(-1, store.insertState(state));

        AppState read = store.getAll().get(0);
        // The URL is rebuilt from the stored row: "S-2B" loses its hyphen, the space in "24 hours"
        // becomes an underscore, and the camera values follow in order.
        assertEquals("acquisition?satellite=S2B&time=2019-03-01T10:00:00&time-window=24_hours&camera-lat=41.9"
                + "&camera-long=12.5&camera-tilt=10&camera-heading=20&camera-range=3000", read.getURLformat());

        store.deleteByName("My view");
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void achievementsStayHighlightedUntilCleared() {
        AchievementStore store = new AchievementStore(db);
        // A new uuid gets a positive id. A repeated uuid or a null one gets -1, and the first
        // publication date is kept.
        assertTrue(store.insertIfAbsent("story-1", "2019-01-01") > 0);
        assertEquals(-1, store.insertIfAbsent("story-1", "2020-01-01"));
        assertEquals(-1, store.insertIfAbsent(null, "2020-01-01"));
        assertTrue(store.findByUuid("story-1").isHighlighted);
        assertEquals("2019-01-01", store.findByUuid("story-1").publicationDate);

        // New achievements start highlighted. clearHighlight turns that off, and an unknown uuid
        // reads as null.
        store.clearHighlight("story-1");
        assertFalse(store.getAll().get(0).isHighlighted);
        assertNull(store.findByUuid("story-2"));
    }

    @Test
    public void preferencesReadBackAsWritten() {
        AppSettings written = SentinelApplication.getInstance().getPreferences();
        written.setShowOpenInBrowser(false);
        written.setDisableAllFlyby(false);
        written.setProductsToken("token-1");
        written.setDownloadedNumber(12);
        written.setUserActionAchievements(1234L);
        written.setEcmwfLayer(false, "clouds");

        // A new AppSettings object reads back what was written through the application's instance,
        // so the values are persisted rather than held in that instance.
        AppSettings read = new AppSettings();
        assertFalse(read.getShowOpenInBrowser());
        assertFalse(read.getDisableAllFlyby());
        assertEquals("token-1", read.getProductsToken());
        assertEquals(12, (int) read.getDownloadedNumber());
        assertEquals(1234L, (long) read.getUserActionAchievements());
        // A layer turned off reads back off
        assertEquals("", read.getEcmwfLayer());

        // Help shows when stored or while the app reports ready
        assertFalse(read.shouldShowHelp());
        // With the stored help flag still false, setReady(true) alone makes shouldShowHelp true.
        SentinelApplication.getInstance().setReady(true);
        assertTrue(read.shouldShowHelp());
    }

    @Test
    public void coordinatesAsDegreesMinutesSeconds() {
        // For 48.8584: 0.8584 * 60 = 51.504 minutes, and 0.504 * 60 = 30.24 seconds, shown as 30,
        // with N. Negative values print their absolute value with S or W, as for -0.5 and -2.2945.
        assertEquals("48\u00b051'30\" N", CoordinateFormat.formatLatitude(48.8584));
        assertEquals("0\u00b030'0\" S", CoordinateFormat.formatLatitude(-0.5));
        assertEquals("2\u00b017'40\" W", CoordinateFormat.formatLongitude(-2.2945));
        assertEquals("12\u00b030'0\" E", CoordinateFormat.formatLongitude(12.5));
    }
}
