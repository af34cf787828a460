/*
 * Checks the state a fresh SentinelApplication starts with under Robolectric. That is the seeded
 * notification table, the other tables empty, both fonts loaded, and the default values
 * AppSettings returns before anything is written.
 */
package esa.sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import esa.sentinel.data.db.NotificationSettingsStore;
import esa.sentinel.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class SentinelApplicationTest {

    @Test
    public void startsWithSeededDatabaseFontsAndDefaultSettings() {
        SentinelApplication app = SentinelApplication.getInstance();
        assertNotNull(app);

        // Six notification rows for each of the seven Sentinel units; the other tables start empty
        assertEquals(42, new NotificationSettingsStore(app.getDatabase()).getAll().size());
        assertEquals(6, new NotificationSettingsStore(app.getDatabase()).getBySpacecraftName("SENTINEL-3B").size());
        for (String table : new String[]{"AOIItem", "AOI_Satellites", "DeepLinking", "Achievements"}) {
            // Counts rows with one raw query per table. The table name is the assertion message,
            // so a failure names the table.
            Cursor cursor = app.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
            cursor.moveToFirst();
            assertEquals(table, 0, cursor.getInt(0));
            cursor.close();
        }

        assertNotNull(app.getFonts().regularFont);
        assertNotNull(app.getFonts().boldFont);

        AppSettings settings = app.getPreferences();
        assertTrue(settings.getShowOpenInBrowser());
        assertFalse(settings.getShowHelp());
        assertTrue(settings.getShowHelpFirstInit());
        assertTrue(settings.getShowAtmosphericVisibility());
        assertFalse(settings.getShowConstellations());
        assertTrue(settings.getDisableAllAoi());
        assertTrue(settings.getDisableAllFlyby());
        // No products token, zero downloads and an empty layer name are the expected defaults.
        assertNull(settings.getProductsToken());
        assertEquals(0, (int) settings.getDownloadedNumber());
        assertEquals("", settings.getEcmwfLayer());
        // The default achievement timestamp should be fifteen days before now: 15 * 24 * 3600 *
        // 1000 = 1,296,000,000 ms. The 60000 ms tolerance allows up to a minute between app start
        // and this line.
        long fifteenDaysAgo = System.currentTimeMillis() - 15L * 24 * 3600 * 1000;
        assertTrue(Math.abs(settings.getUserActionAchievements() - fifteenDaysAgo) < 60000);
    }
}
