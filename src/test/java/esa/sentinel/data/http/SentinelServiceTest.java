/*
 * Runs SentinelService against a local DataServer that serves a temporary copy of the stub data
 * folder, with one request type per test. Each test checks the local broadcasts, stored files,
 * preferences or logs the request leaves. setUp copies the stubs, publishes the server URL as a
 * system property, empties the local plan, content and pinpoint folders, and registers the
 * receiver. tearDown clears the property, stops the server and removes the Zero security provider.
 * request is the single way into the service.
 */
package esa.sentinel.data.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import esa.sentinel.SentinelApplication;
import esa.sentinel.stubs.DataServer;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.models.DownloadProductModel;
import esa.sentinel.ui.models.KMLFile;
import esa.sentinel.ui.models.Pinpoint;
import esa.sentinel.ui.models.RssItem;
import esa.sentinel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SentinelServiceTest {

    /**
     * Gives each test its own root folder, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private DataServer server;
    /**
     * The receiver fills this with every tracking, news or launch-date broadcast; request clears
     * it before each call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Makes new SecureRandom() give zeros, so the service draws the token "AAAAAA" each time. */
    public static class ZeroRandom extends SecureRandomSpi {
        @Override protected void engineSetSeed(byte[] seed) {}
        @Override protected void engineNextBytes(byte[] bytes) { java.util.Arrays.fill(bytes, (byte) 0); }
        @Override protected byte[] engineGenerateSeed(int n) { return new byte[n]; }
    }

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder("data");
        Path stubs = Paths.get("stubs/data");
        try (Stream<Path> paths = Files.walk(stubs)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Mirrors each stub path to the same relative path under root.
                Path target = root.toPath().resolve(stubs.relativize(p).toString());
                // The sample plans have fixed dates; the tests write their own around today.
                if (Files.isDirectory(p)) Files.createDirectories(target); else if (!p.toString().endsWith(".kml")) Files.copy(p, target);
            }
        }
        server = new DataServer(root, 0);
        // The server's base URL goes into a system property, which tearDown clears again.
        System.setProperty("sentinel.dataServer", server.baseUrl());
        // Clears the local plan, content and pinpoint folders so no file is left over when a test
        // starts. listFiles gives null for a folder that does not exist yet.
        for (String dir : new String[] {FileUtils.acquisitionPlanDir, FileUtils.dynamicContentDir, FileUtils.pinpointFilesDir}) {
            File[] files = new File(dir).listFiles();
            if (files != null) for (File f : files) f.delete();
        }
        IntentFilter filter = new IntentFilter("esa.sentinel.notify_tracking");
        filter.addAction("esa.sentinel.notify_news");
        filter.addAction("esa.sentinel.launch_date");
        LocalBroadcastManager.getInstance(SentinelApplication.getInstance()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        System.clearProperty("sentinel.dataServer");
        server.stop();
        Security.removeProvider("Zero");
    }

    /** Sends the service a request as the app's callers do; returns the first broadcast it sends. */
    private Intent request(String type, String... extras) {
        // The extras must come as name and value pairs, read two at a time.
        Intent intent = new Intent(SentinelApplication.getInstance(), SentinelService.class).putExtra("type", type);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        broadcasts.clear();
        // Runs the service's handler on the test thread, then idles the main looper so the local
        // broadcasts it posted reach the receiver.
        Robolectric.buildIntentService(SentinelService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.isEmpty() ? null : broadcasts.get(0);
    }

    /** yyyyMMdd (UTC) of today plus the given days. */
    private static String day(int offset) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The multiplier is a long: -30 days is -2,592,000,000 ms, which would overflow an int.
        return format.format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    private File plan(File dir, int from, int to) throws IOException {
        // Plan names take the form S1A_plan_<start>_<end>.kml, with start and end given as
        // yyyyMMdd days; the content is a minimal kml element.
        File file = new File(dir, "S1A_plan_" + day(from) + "_" + day(to) + ".kml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<kml/>".getBytes());
        return file;
    }

    @Test
    public void updateDataAppInitStoresStatsSyncsPlansAndUpdatesNewerContent() throws IOException {
        File remote = new File(root, "data.example/aps/s1a");
        // Remote s1a offers plans for days -8 to -3, 2 to 9 and -30 to -20, while the local folder
        // holds one that ended ten days ago. The first two must be fetched, the old one skipped,
        // and the expired local plan deleted.
        String atStart = plan(remote, -8, -3).getName();
        String atEnd = plan(remote, 2, 9).getName();
        String old = plan(remote, -30, -20).getName();
        File expired = plan(new File(FileUtils.acquisitionPlanDir), -30, -10);

        // This request sends none of the broadcasts listened for, so request returns null.
        assertNull(request("update_data_app_init"));

        SentinelApplication app = SentinelApplication.getInstance();
        // Both counts come from the stub statistics the server returns.
        assertEquals(15204731, (int) app.getPreferences().getDownloadedNumber());
        assertEquals(4128390, (int) app.getPreferences().getPublishedNumber());
        assertTrue(new File(FileUtils.acquisitionPlanDir, atStart).exists());
        assertTrue(new File(FileUtils.acquisitionPlanDir, atEnd).exists());
        assertFalse(new File(FileUtils.acquisitionPlanDir, old).exists());
        assertFalse(expired.exists());
        // The server's index (version 2) is newer than the bundled one (1): its files come down.
        File page = new File(FileUtils.dynamicContentDir, "About.html");
        assertTrue(page.exists());
        assertTrue(FileUtils.readFile(new File(FileUtils.dynamicContentDir, "content")).contains("\"version\": 2"));

        // Not newer than the stored index: nothing is fetched again.
        page.delete();
        request("update_data_app_init");
        assertFalse(page.exists());
    }

    @Test
    public void getNewsParsesRssAndAtomAndGivesNullForAFailedFeed() {
        // Removing this one stub feed makes only that fetch fail; the other feeds are still
        // parsed.
        new File(root, "www.copernicus.eu/news/rss").delete();

        Intent news = request("get_news");

        // pubDate keeps the raw date text of each feed, RSS or Atom.
        List<RssItem> s1 = news.getParcelableArrayListExtra("sentinel1_data");
        assertEquals("Sentinel-1 acquisition plans updated", s1.get(0).title);
        assertEquals("Mon, 14 Dec 2026 09:00:00 GMT", s1.get(0).pubDate);
        RssItem atom = news.<RssItem>getParcelableArrayListExtra("sentinel3_data").get(0);
        assertEquals("2026-12-08T10:00:00Z", atom.pubDate);
        assertEquals("https://sentinel.esa.int/web/sentinel/missions/sentinel-3/news", atom.link);
        assertEquals(1, news.getParcelableArrayListExtra("sentinel5_data").size());
        // A failed feed reads back as null, not as an empty list.
        assertNull(news.getParcelableArrayListExtra("copernicus_data"));
    }

    @Test
    public void getTleSendsTheTextForToday() throws IOException {
        // The path uses today's date as yyyy-MM-dd in the default locale and zone, so the file
        // written here is the one requested for today.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        Path tle = root.toPath().resolve("data.example/tle-server/" + today + "/resource.txt");
        Files.createDirectories(tle.getParent());
        Files.write(tle, "SENTINEL-2A\n1 40697U\n2 40697\n".getBytes());

        assertTrue(request("get_tle").getStringExtra("tle_data").startsWith("SENTINEL-2A"));
    }

    @Test
    public void getAchievementsSendsItemsOrTheErrorText() {
        // On success the reply carries a serializable list of Pinpoint. With the stories file
        // removed it carries the error text under another key instead.
        List<?> items = (List<?>) request("get_achievements").getSerializableExtra("achievements_data");
        assertEquals("Flooding in northern Italy", ((Pinpoint) items.get(0)).title);

        new File(root, "data.example/sentinel-images/stories.json").delete();
        assertEquals("Server timeout", request("get_achievements").getStringExtra("achievements_data_error"));
    }

    @Test
    public void getKmlFilesListsLocalPlans() throws IOException {
        File local = plan(new File(FileUtils.acquisitionPlanDir), 0, 3);
        // A non-kml file in the plan folder must be left out of the list.
        new File(FileUtils.acquisitionPlanDir, "notes.txt").createNewFile();

        List<KMLFile> files = request("get_kml_files").getParcelableArrayListExtra("kml_files");

        assertEquals(1, files.size());
        // url holds the local file path.
        assertEquals(local.toString(), files.get(0).url);
    }

    @Test
    public void updateKmlFilesIfCaseSendsTheListOnlyAfterADownload() throws IOException {
        // A remote plan covering today is missing locally, so the first request downloads it and
        // broadcasts the list. The second request finds nothing new and sends no broadcast.
        String name = plan(new File(root, "data.example/aps/s1a"), -6, 6).getName();

        List<KMLFile> files = request("update_kml_files_if_case").getParcelableArrayListExtra("kml_files");
        assertTrue(files.stream().anyMatch(f -> f.url.endsWith(name)));
        assertNull(request("update_kml_files_if_case"));
    }

    @Test
    public void planSyncTakesTheFileCoveringTheWindowEnd() throws IOException {
        // s1a: the file at the end starts on the same day as the one at the start; s1b: none at the start
        File s1a = new File(root, "data.example/aps/s1a");
        String atStart = plan(s1a, -6, -2).getName();
        String atEnd = plan(s1a, -6, 8).getName();
        String onlyAtEnd = plan(new File(root, "data.example/aps/s1b"), 3, 9).getName();

        // One sync request must bring all three files down.
        request("update_kml_files_if_case");

        for (String name : new String[] {atStart, atEnd, onlyAtEnd}) {
            assertTrue(name, new File(FileUtils.acquisitionPlanDir, name).exists());
        }
    }

    @Test
    public void getPdfFileStoresThePdf() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent reply = request("get_pdf_file", "pdfLink", "https://data.example/sentinel-images/pdf/po-valley.pdf");

        assertTrue(reply.getBooleanExtra("iSpdfFile", false));
        // The PDF is stored under its last path segment in the pinpoint folder.
        assertTrue(new File(FileUtils.pinpointFilesDir, "po-valley.pdf").length() > 0);
        // Asked again, the stored file is reported as there
        assertTrue(request("get_pdf_file", "pdfLink", "https://data.example/sentinel-images/pdf/po-valley.pdf")
                .getBooleanExtra("iSpdfFile", false));
    }

    @Test
    public void validateTokenAcceptsANewTokenAndRefusesAHeldOne() {
        // Inserting at position 1 puts the provider ahead of the platform providers, so new
        // SecureRandom() uses it; tearDown removes it by name.
        Security.insertProviderAt(new Provider("Zero", "1", "zero random") {{ put("SecureRandom.Zero", ZeroRandom.class.getName()); }}, 1);

        Intent accepted = request("validate_token");
        assertTrue(accepted.getBooleanExtra("toke_valid", false));
        assertEquals("AAAAAA", accepted.getStringExtra("token_value"));
        // The same token is drawn again and is already held, so the second validation is refused.
        assertFalse(request("validate_token").getBooleanExtra("toke_valid", true));
    }

    @Test
    public void downloadRequestIsCreatedOnlyForAHeldToken() {
        Security.insertProviderAt(new Provider("Zero", "1", "zero random") {{ put("SecureRandom.Zero", ZeroRandom.class.getName()); }}, 1);
        request("validate_token");
        // The download request is built from the static downloadProduct set here.
        AcquisitionTabFragment.downloadProduct = new DownloadProductModel();
        AcquisitionTabFragment.downloadProduct.setToken("AAAAAA");
        AcquisitionTabFragment.downloadProduct.setUrl("https://data.example/odata/v1/Products('1')/$value");

        assertEquals("download_request", request("download_request").getStringExtra("type"));
        // The reply type is the same for both tokens, so the logged status tells them apart: 201
        // for the held token, 400 for the unknown one.
        AcquisitionTabFragment.downloadProduct.setToken("BBBBBB");
        assertEquals("download_request", request("download_request").getStringExtra("type"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("down_req");
        assertTrue(logs.get(0).msg.contains("201"));
        assertTrue(logs.get(1).msg.contains("400"));
    }

    @Test
    public void getLaunchDateSendsTheDateFromTheContentServer() {
        Intent reply = request("get_launch_date");

        assertNotNull(reply);
        assertEquals("esa.sentinel.launch_date", reply.getAction());
        // The date text is returned exactly as the content server stub sends it.
        assertEquals("25 April 2018", reply.getStringExtra("launchDate"));
    }
}
