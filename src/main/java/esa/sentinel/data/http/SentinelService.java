/*
 * Runs each incoming intent on a background worker and reports the outcome to the UI through local
 * broadcasts. onHandleIntent reads the "type" extra and calls one or more task methods, which
 * fetch news feeds, orbit text, stories JSON, download statistics, a content manifest and the
 * per-spacecraft acquisition plan listings, or post JSON for token and download requests. Most
 * network reads go through HttpFetcher.fetchFeed with up to three attempts and keep the first
 * successful body. Acquisition plan files are chosen by the two eight-digit dates in their names,
 * parsed by parseTimeInterval or parseTimeIntervalMillis with one shared static UTC formatter.
 * Downloads land in FileUtils directories, and later scans of those directories reuse the same
 * name parsing.
 */
package esa.sentinel.data.http;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import esa.sentinel.SentinelApplication;
import esa.sentinel.ui.fragments.tabs.AcquisitionTabFragment;
import esa.sentinel.ui.models.KMLFile;
import esa.sentinel.ui.models.Pinpoint;
import esa.sentinel.ui.models.RssItem;
import esa.sentinel.ui.models.TimeInterval;
import esa.sentinel.util.FileUtils;
import esa.sentinel.util.Spacecrafts;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * IntentService handles queued intents one at a time on its own worker thread, so the blocking
 * network and file calls below run in sequence and never on the main thread.
 */
public class SentinelService extends IntentService {

    private final static String logTag = SentinelService.class.getSimpleName();

    /**
     * Read once when the class loads; it only gates the log line in onHandleIntent.
     */
    private static boolean debugEnabled = SentinelApplication.isDebuggable();

    /**
     * Base listing address for one spacecraft. The body fetched from it is split into lines that
     * are parsed for dates, and each chosen line is appended to the same base to build the file's
     * download address.
     */
    private static  String sentinel1aUrl = "https://data.example/aps/s1a/";
    private static  String sentinel1bUrl = "https://data.example/aps/s1b/";
    private static  String sentinel2aUrl = "https://data.example/aps/s2a/";
    private static  String sentinel2bUrl = "https://data.example/aps/s2b/";
    /**
     * 86,400,000 ms; the KML methods use five of these (432,000,000 ms) for their windows and for
     * the expiry cut-off.
     */
    private static long oneDayMillis = 24L * 60L * 60L * 1000L;
    /**
     * Matches any eight digits in a row with no word boundary, so a longer run of digits still
     * yields matches; the first match is read as the start date and the next as the end date.
     */
    private static Pattern datePattern = Pattern.compile("(\\d{8})");
    /**
     * Set to UTC so that an eight-digit run parses to midnight UTC whatever the device zone.
     * Parsing is lenient by default, so out-of-range month or day fields roll over instead of
     * failing.
     */
    private static SimpleDateFormat utcDateFormat = createUtcDateFormat();
    /**
     * tokensUrl receives the token POST in validateToken and downloadsUrl receives the request
     * POST in sendDownloadRequest.
     */
    private static String tokensUrl = "https://data.example/download/api/v1/tokens";
    private static String downloadsUrl = "https://data.example/download/api/v1/downloads";


    /**
     * Fetched in fetchNewsFeeds with timeout 5000 and sent under "sentinel1_data"; the next two
     * fields are handled the same way for "sentinel2_data" and "sentinel3_data".
     */
    private String sentinel1NewsUrl = "https://sentinel.esa.int/web/sentinel/missions/sentinel-1/news" +
            "?p_p_id=com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_R1Tn" +
            "&p_p_lifecycle=2&p_p_mode=view&p_p_resource_id=getRSS&p_p_cacheability=cacheLevelPage" +
            "&_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_R1Tn_currentURL=" +
            "%2Fweb%2Fsentinel%2Fmissions%2Fsentinel-1%2Fnews" +
            "&_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_R1Tn_portletAjaxable=true";

    private String sentinel2NewsUrl = "https://sentinel.esa.int/web/sentinel/missions/sentinel-2/news" +
            "?p_p_id=com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_Ac0d" +
            "&p_p_lifecycle=2&p_p_state=normal&p_p_mode=view&p_p_resource_id=getRSS&p_p_cacheability=cacheLevelPage" +
            "&_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_Ac0d_currentURL=" +
            "%2Fweb%2Fsentinel%2Fmissions%2Fsentinel-2%2Fnews" +
            "&_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_Ac0d_portletAjaxable=true";

    private String sentinel3NewsUrl = "https://sentinel.esa.int/web/sentinel/missions/sentinel-3/news" +
            "?p_p_id=com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_b3Xy" +
            "&p_p_lifecycle=2&p_p_state=normal&p_p_mode=view&p_p_resource_id=getRSS&p_p_cacheability=cacheLevelPage" +
            "&_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_b3Xy_currentURL=" +
            "%2Fweb%2Fsentinel%2Fmissions%2Fsentinel-3%2Fnews" +
            "&_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_b3Xy_portletAjaxable=true";

    /**
     * Its items are sent under the "sentinel5_data" extra, not under a key named after this field.
     */
    private String sentinelRssUrl = "https://sentinel.esa.int/web/sentinel/rss" +
            "?p_p_id=com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_JfAnZSsgBYh9" +
            "&p_p_lifecycle=2&p_p_state=normal&p_p_mode=view&p_p_resource_id=getRSS&p_p_cacheability=cacheLevelPage" +
            "&_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_JfAnZSsgBYh9_currentURL=" +
            "%2Fweb%2Fsentinel%2Frss" +
            "&_com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_JfAnZSsgBYh9_portletAjaxable=true";

    /**
     * The only feed fetched with timeout 20000 instead of 5000.
     */
    private String copernicusNewsUrl = "https://www.copernicus.eu/news/rss";

    /**
     * Parsed by fetchAchievements with Gson as a JSON list of Pinpoint.
     */
    private String storiesJsonUrl = "https://data.example/sentinel-images/stories.json";

    /**
     * Base for index.json, launch_date.txt and every file name listed in a fetched manifest.
     */
    private String contentBaseUrl = "https://data.example/sentinel-content/";
    private String contentIndexUrl = contentBaseUrl + "index.json";

    /**
     * The string passed to the superclass names the worker thread.
     */
    public SentinelService() {
        super("SentinelService");
    }

    /**
     * Reads the static AcquisitionTabFragment.downloadProduct, so that product must be set before
     * a "download_request" intent arrives; a null product throws at the first getter.
     */
    private String buildDownloadRequestBody() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", AcquisitionTabFragment.downloadProduct.getToken());
        jsonObject.addProperty("url", AcquisitionTabFragment.downloadProduct.getUrl());
        jsonObject.addProperty("filename", AcquisitionTabFragment.downloadProduct.getFilename());
        jsonObject.addProperty("spacecraftname", AcquisitionTabFragment.downloadProduct.getSpacecraftname());
        jsonObject.addProperty("instrumentshortname", AcquisitionTabFragment.downloadProduct.getInstrumentshortname());
        jsonObject.addProperty("beginposition", AcquisitionTabFragment.downloadProduct.getBeginPosition());
        jsonObject.addProperty("size", AcquisitionTabFragment.downloadProduct.getSize());

        return jsonObject.toString();
    }

    /**
     * Returns at most two plan entries for one spacecraft: the listed file chosen for calStart and
     * the one chosen for calEnd, merged so a file chosen for both appears once. An empty or
     * unknown spacecraft name, or a listing that cannot be fetched, gives an empty list. The
     * directory is ensured before any of these checks, even when the list comes back empty. Unlike
     * listLocalKmlFiles, a file only has to cover one of the two times to be chosen.
     */
    public static List<KMLFile> fetchKmlFilesForMission(String spacecraft, long calStart, long calEnd) {
        List<KMLFile> tempList = new ArrayList<>();
        List<KMLFile> kmlfileS = new ArrayList<>();
        List<KMLFile> kmlfileE = new ArrayList<>();

        File dir = new File(FileUtils.acquisitionPlanDir);

        FileUtils.ensureDirectory(dir);

        if (TextUtils.isEmpty(spacecraft)) {
            return tempList;
        }

        // Only the four short names below have a listing; any other name returns the empty list
        // before any network call.
        String spacecraftUrl = null;
        if (spacecraft.equals(Spacecrafts.sentinel1A.nameShort)) {
            spacecraftUrl = sentinel1aUrl;
        } else if (spacecraft.equals(Spacecrafts.sentinel1B.nameShort)) {
            spacecraftUrl = sentinel1bUrl;
        } else if (spacecraft.equals(Spacecrafts.sentinel2A.nameShort)) {
            spacecraftUrl = sentinel2aUrl;
        } else if (spacecraft.equals(Spacecrafts.sentinel2B.nameShort)) {
            spacecraftUrl = sentinel2bUrl;
        } else {
            return tempList;
        }

        HttpStatus result = null;
        String kmlFiles = null;
        int i = 0;
        // Up to three attempts; if all fail, kmlFiles stays null and the method returns an empty
        // list.
        while (i < 3) {
            result = HttpFetcher.fetchFeed(spacecraftUrl, 5000);
            if (result != null && result.isSuccess()) {
                kmlFiles = result.getMessage();
                break;
            }
            i++;
        }

        if (!TextUtils.isEmpty(kmlFiles)) {
            // Each line of the listing is treated as one file name.
            String[] lines = kmlFiles.split(System.getProperty("line.separator"));

            // Picks the file for calEnd. kmlfileE never holds more than one entry, because each
            // replacement removes one and adds one. Among lines that dateInRange accepts for
            // calEnd, the one with the latest end wins, and a tie keeps the earlier line. For
            // example, files covering days 1 to 10 and 3 to 12 both accept day 9, and the one
            // ending on day 12 is kept.
            for (String line : lines) {
                TimeInterval ti = parseTimeIntervalMillis(line);
                if (ti != null && ti.dateInRange(calEnd)) {
                    Boolean alreadyPresent = false;
                    KMLFile oldKML = null;
                    // The first matching line is added here; the loop below then compares it with
                    // itself and finds no later end, so it stays.
                    if (kmlfileE.isEmpty()) {
                        kmlfileE.add(new KMLFile(line, ti.Lstart, ti.Lend));
                    }
                    for (KMLFile temp : kmlfileE) {
                        if ((ti.Lend > temp.dateEndKml) ) {
                            alreadyPresent = true;
                            oldKML = temp;
                        }
                    }
                    if (alreadyPresent == true) {
                        kmlfileE.remove(oldKML);
                        kmlfileE.add(new KMLFile(line, ti.Lstart, ti.Lend));
                    }
                }
            }

            // Picks the file for calStart the same way, except that the line with the latest start
            // wins. With the same two files and calStart on day 5, the one starting on day 3 is
            // kept over the one starting on day 1.
            for (String line : lines) {
                TimeInterval ti = parseTimeIntervalMillis(line);
                if (ti != null && ti.dateInRange(calStart)) {
                    Boolean alreadyPresent = false;
                    KMLFile oldKML = null;
                    if (kmlfileS.isEmpty()) {
                        kmlfileS.add(new KMLFile(line, ti.Lstart, ti.Lend));
                    }
                    for (KMLFile temp : kmlfileS) {
                        if ((temp.dateStartKml < ti.Lstart) ) {
                            alreadyPresent = true;
                            oldKML = temp;
                        }
                    }
                    if (alreadyPresent == true) {
                        kmlfileS.remove(oldKML);
                        kmlfileS.add(new KMLFile(line, ti.Lstart, ti.Lend));
                    }
                }
            }
        }

        // The start pick goes first, so when both picks exist the result is ordered start then
        // end.
        for(KMLFile kmlfs: kmlfileS){
            tempList.add(kmlfs);
        }
        // The end pick is added unless an entry already taken has both its start and its end, so
        // one file that covers both dates is returned once.
        for(KMLFile kmlfe: kmlfileE){
            boolean kmlE = true;
            for(KMLFile kmlf: tempList){
                if(kmlfe.dateStartKml == kmlf.dateStartKml && kmlfe.dateEndKml == kmlf.dateEndKml)
                    kmlE = false;
            }
            if(kmlE){
                tempList.add(kmlfe);
            }
        }

        return tempList;
    }

    /**
     * Same selection as fetchKmlFilesForMission, but takes Date bounds and reads the Date fields
     * from parseTimeInterval. A null date returns an empty list before the spacecraft is looked
     * up. syncKmlFiles calls it with a window of now minus and plus five days.
     */
    private List<KMLFile> fetchKmlFilesBetween(String spacecraft, Date dateStart, Date dateEnd) {
        List<KMLFile> tempList = new ArrayList<>();
        List<KMLFile> kmlfileS = new ArrayList<>();
        List<KMLFile> kmlfileE = new ArrayList<>();

        File dir = new File(FileUtils.acquisitionPlanDir);

        FileUtils.ensureDirectory(dir);

        if (TextUtils.isEmpty(spacecraft) || dateStart == null || dateEnd == null) {
            return tempList;
        }

        String spacecraftUrl = null;
        if (spacecraft.equals(Spacecrafts.sentinel1A.nameShort)) {
            spacecraftUrl = sentinel1aUrl;
        } else if (spacecraft.equals(Spacecrafts.sentinel1B.nameShort)) {
            spacecraftUrl = sentinel1bUrl;
        } else if (spacecraft.equals(Spacecrafts.sentinel2A.nameShort)) {
            spacecraftUrl = sentinel2aUrl;
        } else if (spacecraft.equals(Spacecrafts.sentinel2B.nameShort)) {
            spacecraftUrl = sentinel2bUrl;
        } else {
            return tempList;
        }

        HttpStatus result = null;
        String kmlFiles = null;
        int i = 0;
        while (i < 3) {
            result = HttpFetcher.fetchFeed(spacecraftUrl, 5000);
            if (result != null && result.isSuccess()) {
                kmlFiles = result.getMessage();
                break;
            }
            i++;
        }

        if (!TextUtils.isEmpty(kmlFiles)) {
            String[] lines = kmlFiles.split(System.getProperty("line.separator"));

            // End pick: among lines accepted for dateEnd, keeps at most one entry, the one with
            // the latest end.
            for (String line : lines) {
                TimeInterval ti = parseTimeInterval(line);
                if (ti != null && ti.dateInRange(dateEnd)) {
                    Boolean alreadyPresent = false;
                    KMLFile oldKML = null;
                    if (kmlfileE.isEmpty()) {
                        kmlfileE.add(new KMLFile(line, ti.start.getTime(), ti.end.getTime()));
                    }
                    for (KMLFile temp : kmlfileE) {
                        if ((ti.end.getTime() > temp.dateEndKml) ) {
                            alreadyPresent = true;
                            oldKML = temp;
                        }
                    }
                    if (alreadyPresent == true) {
                        kmlfileE.remove(oldKML);
                        kmlfileE.add(new KMLFile(line, ti.start.getTime(), ti.end.getTime()));
                    }
                }
            }

            // Start pick: among lines accepted for dateStart, keeps at most one entry, the one
            // with the latest start.
            for (String line : lines) {
                TimeInterval ti = parseTimeInterval(line);
                if (ti != null && ti.dateInRange(dateStart)) {
                    Boolean alreadyPresent = false;
                    KMLFile oldKML = null;
                    if (kmlfileS.isEmpty()) {
                        kmlfileS.add(new KMLFile(line, ti.start.getTime(), ti.end.getTime()));
                    }
                    for (KMLFile temp : kmlfileS) {
                        if ((temp.dateStartKml < ti.start.getTime()) ) {
                            alreadyPresent = true;
                            oldKML = temp;
                        }
                    }
                    if (alreadyPresent == true) {
                        kmlfileS.remove(oldKML);
                        kmlfileS.add(new KMLFile(line, ti.start.getTime(), ti.end.getTime()));
                    }
                }
            }
        }

        for(KMLFile kmlfs: kmlfileS){
            tempList.add(kmlfs);
        }
        // An end pick with the same start and end times as the start pick is dropped, so a file
        // covering both dates is returned once.
        for(KMLFile kmlfe: kmlfileE){
            boolean kmlE = true;
            for(KMLFile kmlf: tempList){
                if(kmlfe.dateStartKml == kmlf.dateStartKml && kmlfe.dateEndKml == kmlf.dateEndKml)
                    kmlE = false;
            }
            if(kmlE){
                tempList.add(kmlfe);
            }
        }

        return tempList;
    }

    /**
     * Builds a six-character token from a 34-character alphabet. Scaling a nextFloat value from
     * [0, 1) by 34 and truncating gives an index from 0 to 33, which covers every character. Each
     * call returns a fresh value, so nothing is kept between requests.
     */
    private String generateRandomToken(){
        Random rnd = new SecureRandom();
        StringBuilder ret = new StringBuilder(6);
        for (int i = 0; i < 6; i++)
            ret.append("ABCDEFGHJKLMNOPQRSTUVWXYZ234567890".charAt((int) (rnd.nextFloat() * 34)));
        return ret.toString();
    }

    /**
     * Fetches the stories JSON and broadcasts either an error message or the parsed list, both
     * with type "get_achievements" on the tracking action. Receivers tell the two apart by which
     * extra is present.
     */
    private void fetchAchievements() {
        String achievementsData = null;
        ArrayList<String> pinpointList = null;

        HttpStatus result = null;
        int i = 0;
        while (i < 3) {
            result = HttpFetcher.fetchFeed(storiesJsonUrl, 5000);
            if(result!=null && result.isSuccess()) {
                achievementsData = result.getMessage();
                break;
            }
            i++;
        }

        Intent broadcastIntent;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // An empty body from a successful fetch also takes this path, and its status code goes
        // through the same mapping below.
        if (achievementsData == null || TextUtils.isEmpty(achievementsData)){
            String msg = "";
            if(result!=null){

                // Uses the result of the last attempt: code 1001 and code -1 get fixed texts and
                // any other code is reported as an HTTP error with its number.
                if(result.getCode()==1001)
                    msg = "Server timeout";
                else if(result.getCode()==-1)
                    msg = "Internal error";
                else
                    msg = "HTTP error: " + result.getCode();
            }
            else
                msg = "No response from server";

            broadcastIntent = new Intent("esa.sentinel.notify_tracking");
            broadcastIntent.putExtra("type", "get_achievements");
            broadcastIntent.putExtra("achievements_data_error", msg);

            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        }

        Gson gson = new Gson();
        try {
            pinpointList = gson.fromJson(achievementsData,new TypeToken<List<Pinpoint>>(){}.getType());
        }
        catch (JsonSyntaxException e) {
            // Malformed JSON does not stop the broadcast; receivers then get a null list under
            // "achievements_data".
            pinpointList=null;
        }

        // Notify listeners that we've new achievements
        broadcastIntent = new Intent("esa.sentinel.notify_tracking");
        broadcastIntent.putExtra("type", "get_achievements");
        broadcastIntent.putStringArrayListExtra("achievements_data", pinpointList);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lists the plan files already stored in acquisitionPlanDir and broadcasts them as
     * "get_kml_files". Directories and names without two parseable dates are skipped. Each entry's
     * url is the local path, not a remote address. An empty or unreadable directory still sends a
     * broadcast, with an empty list.
     */
    private void broadcastKmlFiles() {
        File dir = new File(FileUtils.acquisitionPlanDir);
        FileUtils.ensureDirectory(dir);

        ArrayList<KMLFile> kmlFiles = new ArrayList<>();

        File[] listFile = dir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (File f : listFile) {
                if (!f.exists() || !f.isFile()){
                    continue;
                }

                TimeInterval ti = parseTimeInterval(f.getName());
                if (ti == null) {
                    continue;
                }

                KMLFile tempKml = new KMLFile(f.getName(), ti.start.getTime(), ti.end.getTime());
                tempKml.url = f.toString();
                kmlFiles.add(tempKml);
            }
        }

        // Notify Fragments that KML files are updated
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent broadcastIntent = new Intent("esa.sentinel.notify_tracking");
        broadcastIntent.putExtra("type", "get_kml_files");
        broadcastIntent.putParcelableArrayListExtra("kml_files", kmlFiles);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Returns the stored plan files whose interval dateInRange accepts for both calStart and
     * calEnd. A file covering only one of the two times is left out, which is stricter than the
     * network selection in fetchKmlFilesForMission. Nothing is broadcast.
     */
    public static List<KMLFile> listLocalKmlFiles(long calStart, long calEnd) {
        File dir = new File(FileUtils.acquisitionPlanDir);
        FileUtils.ensureDirectory(dir);

        ArrayList<KMLFile> kmlFiles = new ArrayList<>();

        File[] listFile = dir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (File f : listFile) {
                if (!f.exists() || !f.isFile()){
                    continue;
                }

                TimeInterval ti = parseTimeIntervalMillis(f.getName());
                if (ti == null || !ti.dateInRange(calStart) || !ti.dateInRange(calEnd)) {
                    continue;
                }

                KMLFile tempKml = new KMLFile(f.getName(), ti.Lstart, ti.Lend);
                tempKml.url = f.toString();
                kmlFiles.add(tempKml);
            }
        }

        return kmlFiles;
    }

    /**
     * Reads the launch date from launch_date.txt beside the content files. It is sent as null
     * after three failed attempts.
     */
    private void handleLaunchDate() {
        String launchDate = null;
        int i = 0;
        while (i < 3) {
            HttpStatus result = HttpFetcher.fetchFeed(contentBaseUrl + "launch_date.txt", 5000);
            if (result != null && result.isSuccess()) {
                // trim drops surrounding whitespace such as a trailing newline from the text file.
                launchDate = result.getMessage().trim();
                break;
            }
            i++;
        }

        // Sent on its own action, not the tracking action, so only receivers registered for it see
        // the launch date.
        Intent broadcastIntent = new Intent("esa.sentinel.launch_date");
        broadcastIntent.putExtra("type", "get_launch_date");
        broadcastIntent.putExtra("launchDate", launchDate);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Fetches the five feeds one after another, each with up to three attempts. A feed that never
     * succeeds leaves its extra null. A feed that arrives but fails to parse gives an empty list,
     * because parseRssItems returns its partial list. In the worst case the timeouts add up to 4 ×
     * 3 × 5000 + 3 × 20000 = 120000 in the fetcher's units before the broadcast is sent.
     */
    private void fetchNewsFeeds() {
        ArrayList<RssItem> sentinel1Data = null;
        ArrayList<RssItem> sentinel2Data = null;
        ArrayList<RssItem> sentinel3Data = null;
        ArrayList<RssItem> sentinel5Data = null;
        ArrayList<RssItem> copernicusData = null;

        // One result variable is reused by all five loops; only each loop's parsed list is kept.
        HttpStatus result = null;
        int i = 0;
        while (i < 3) {
            result = HttpFetcher.fetchFeed(sentinel1NewsUrl, 5000);
            if(result!=null && result.isSuccess()) {
                String sentinel1NewsRss = result.getMessage();
                sentinel1Data = parseRssItems(sentinel1NewsRss);
                break;
            }
            i++;
        }


        int ii = 0;
        while (ii < 3) {
            result = HttpFetcher.fetchFeed(sentinel2NewsUrl, 5000);
            if(result!=null && result.isSuccess()) {
                String sentinel2NewsRss = result.getMessage();
                sentinel2Data = parseRssItems(sentinel2NewsRss);
                break;
            }
            ii++;
        }

        int iii = 0;
        while (iii < 3) {
            result = HttpFetcher.fetchFeed(sentinel3NewsUrl, 5000);
            if(result!=null && result.isSuccess()) {
                String sentinel3NewsRss = result.getMessage();
                sentinel3Data = parseRssItems(sentinel3NewsRss);
                break;
            }
            iii++;
        }

        int iv = 0;
        while (iv < 3) {
            result = HttpFetcher.fetchFeed(sentinelRssUrl, 5000);
            if(result!=null && result.isSuccess()) {
                String sentinelRss = result.getMessage();
                sentinel5Data = parseRssItems(sentinelRss);
                break;
            }
            iv++;
        }

        int v = 0;
        while (v < 3) {
            result = HttpFetcher.fetchFeed(copernicusNewsUrl, 20000);
            if(result!=null && result.isSuccess()) {
                String copernicusNewsRss = result.getMessage();
                copernicusData = parseRssItems(copernicusNewsRss);
                break;
            }
            v++;
        }

        // Every extra is set even when null, so receivers must check each feed separately.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent broadcastIntent = new Intent("esa.sentinel.notify_news");
        broadcastIntent.putExtra("type", "get_news");
        broadcastIntent.putParcelableArrayListExtra("sentinel1_data", sentinel1Data);
        broadcastIntent.putParcelableArrayListExtra("sentinel2_data", sentinel2Data);
        broadcastIntent.putParcelableArrayListExtra("sentinel3_data", sentinel3Data);
        broadcastIntent.putParcelableArrayListExtra("sentinel5_data", sentinel5Data);
        broadcastIntent.putParcelableArrayListExtra("copernicus_data", copernicusData);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * SimpleDateFormat is built with the default locale; only the zone is changed.
     */
    private static SimpleDateFormat createUtcDateFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * Reads the first eight-digit run in the name as the start date and the next run as the end
     * date, both as midnight UTC. A name with fewer than two runs, or a run that fails to parse,
     * returns null. The end is the first instant of the end day, not its last instant.
     * ParseException is swallowed, and other exceptions are only logged.
     */
    public static TimeInterval parseTimeInterval(String originalName) {
        Date start = null;
        Date end = null;
        Matcher matcher = datePattern.matcher(originalName);
        String strStart;
        String strEnd;
        if(matcher.find()){

            strStart = matcher.group();
        try {
            start = utcDateFormat.parse(strStart);
        }
        catch (ParseException e) {
        }
        catch (NumberFormatException e) {
            Log.d("NumberFormatException",e.getMessage());
        }
        catch (Exception e) {
            Log.d("Exception",e.getMessage());
        }}
        if(matcher.find()){
            strEnd = matcher.group();
        try {
            end = utcDateFormat.parse(strEnd);
        }
        catch (ParseException e) {
        }
        catch (NumberFormatException e) {
            Log.d("NumberFormatException",e.getMessage());
        }
        catch (Exception e) {
            Log.d("Exception",e.getMessage());
        }}
        if (start == null || end == null) {
            return null;
        }

        return new TimeInterval(start, end);
    }
    /**
     * Same parsing as parseTimeInterval, but builds the interval from the two epoch-millisecond
     * values. The millisecond values are set only after each parse succeeds, so the null check on
     * the Date objects also proves both numbers were filled.
     */
    public static TimeInterval parseTimeIntervalMillis(String originalName) {
        Date start = null;
        Date end = null;
        long Lstart = 0;
        long Lend = 0;
        Matcher matcher = datePattern.matcher(originalName);
        String strStart;
        String strEnd;
        if(matcher.find()){

            strStart = matcher.group();
            try {
                start = utcDateFormat.parse(strStart); //create date
                Lstart = start.getTime(); //convert to millis
            }
            catch (ParseException e) {
            }
            catch (NumberFormatException e) {
                Log.d("NumberFormatException",e.getMessage());
            }
            catch (Exception e) {
                Log.d("Exception",e.getMessage());
            }}
        if(matcher.find()){
            strEnd = matcher.group();
            try {
                end = utcDateFormat.parse(strEnd);
                Lend = end.getTime();
            }
            catch (ParseException e) {
            }
            catch (NumberFormatException e) {
                Log.d("NumberFormatException",e.getMessage());
            }
            catch (Exception e) {
                Log.d("Exception",e.getMessage());
            }}
        if (start == null || end == null) {
            return null;
        }

        return new TimeInterval(Lstart, Lend);
    }

    /**
     * Downloads a PDF into pinpointFilesDir under the link's base name and broadcasts whether the
     * file is present as "get_pdf_file". It returns the same flag.
     */
    public boolean downloadPdfFile(String pdfLink) {
        File filesDir = null;
        boolean isPDFFile = false;
        String pdf_file_name = FileUtils.getBaseName(pdfLink);

        // When storage is not mounted, filesDir stays null, and a File built with a null parent
        // uses the name alone as a relative path.
        StorageChecker checkExternalStorage = new StorageChecker();
        if(checkExternalStorage.isExternalStorageMounted()) {
            filesDir = new File(FileUtils.pinpointFilesDir);
            if (!filesDir.exists()) {
                // mkdir creates only the last directory level, and its result is not checked.
                filesDir.mkdir();
                Log.e(logTag, "Directory Created." );
            }

        } else {
            Log.e(logTag, "Oops!! There is no SD Card." );
        }

        try{
            File rssPdfFile = new File(filesDir, pdf_file_name);
            // An existing non-empty file is not fetched again and is reported as present.
            if(!rssPdfFile.exists() || rssPdfFile.length()==0) {
                rssPdfFile.createNewFile();
                Log.e(logTag, "File Created");

                // The flag becomes whatever downloadFileQuietly reports; an IOException from
                // createNewFile leaves it false.
                isPDFFile = HttpFetcher.downloadFileQuietly(pdfLink, rssPdfFile);

            } else {
                isPDFFile = true;
            }
        }catch(IOException e){
            e.printStackTrace();
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent broadcastIntent = new Intent("esa.sentinel.notify_tracking");
        broadcastIntent.putExtra("type", "get_pdf_file");
        broadcastIntent.putExtra("iSpdfFile", isPDFFile);
        broadcastManager.sendBroadcast(broadcastIntent);

        return isPDFFile;
    }


    /**
     * Turns RSS or Atom XML into RssItem objects, accepting item or entry for each item and
     * reading pubDate or published and link or id. The last text seen is stored when a known
     * closing tag arrives. On a parse or I/O error, the items collected so far are returned.
     */
    private ArrayList<RssItem> parseRssItems(String feed){
        ArrayList<RssItem> rssItems = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput( new StringReader(feed));
            int eventType = xpp.getEventType();
            // The first item object only absorbs channel-level fields such as the feed title,
            // which come before any item; it is replaced at the first item start and never added.
            RssItem rssItem = new RssItem();
            // The text is not cleared between elements, so an element with no text of its own gets
            // the most recent text seen, which may be whitespace between tags.
            String text = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, so it is only used inside the tag cases below.
                String tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tagname.equalsIgnoreCase("item") || tagname.equalsIgnoreCase("entry")) {
                            rssItem = new RssItem();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("item") || tagname.equalsIgnoreCase("entry")) {
                            rssItems.add(rssItem);
                        } else if (tagname.equalsIgnoreCase("title")) {
                            rssItem.title = text;
                        } else if (tagname.equalsIgnoreCase("description")) {
                            rssItem.description = text;
                        } else if (tagname.equalsIgnoreCase("pubDate") || tagname.equalsIgnoreCase("published")) {
                            rssItem.pubDate = text;
                        } else if (tagname.equalsIgnoreCase("link") || tagname.equalsIgnoreCase("id")) {
                            rssItem.link = text;
                        }
                        break;

                    default:
                        break;
                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rssItems;
    }

    /**
     * Posts the product JSON to downloadsUrl and broadcasts "download_request" only for a 201 or a
     * 400 reply. The broadcast carries no extra saying which one it was. Any other code, including
     * the result left when postJson throws, returns without a broadcast.
     */
    private void sendDownloadRequest(){
        String downloadRequestBody;
        HttpStatus resultDownloadRequest = new HttpStatus();
        downloadRequestBody = buildDownloadRequestBody();
        try {
            resultDownloadRequest = HttpFetcher.postJson(downloadsUrl, downloadRequestBody, 5000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent broadcastIntent = new Intent("esa.sentinel.notify_tracking");
        broadcastIntent.putExtra("type", "download_request");

        if(resultDownloadRequest.getCode()==HttpURLConnection.HTTP_CREATED) {
            Log.d("down_req", "Downnload request created with status 201");
        } else if(resultDownloadRequest.getCode()==HttpURLConnection.HTTP_BAD_REQUEST) {
            Log.d("down_req", "Downnload request failed with status 400 - token not found ");
        }else {
            return;
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void applyContentUpdate(String contentFetched, ManifestInfo dataManifestFetched, ManifestInfo dataManifestLocal){
        // Nothing happens unless all three arguments are non-null.
        if(contentFetched!=null && dataManifestFetched!=null && dataManifestLocal!=null) {
            // Each listed file goes to dynamicContentDir. The fetched index is kept there only when
            // all of them arrived, so a failed update is tried again at the next start.
            boolean allDownloaded = true;
            for (String fileName : dataManifestFetched.getCommonFiles().getFiles()) {
                // The non-short-circuit &= still evaluates downloadFile after an earlier failure,
                // so every listed file is attempted.
                allDownloaded &= HttpFetcher.downloadFile(contentBaseUrl + fileName, new File(FileUtils.dynamicContentDir, fileName));
            }
            if (allDownloaded) {
                // This stored index is what updateContentIfNewer reads back as the stored manifest
                // on later runs.
                try (FileWriter writer = new FileWriter(new File(FileUtils.dynamicContentDir, "content"))) {
                    writer.write(contentFetched);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps acquisitionPlanDir in step with a window of five days before and after now. It first
     * deletes expired files, then for each of the four spacecraft fetches the at most two chosen
     * names and downloads those not yet stored. It returns true when at least one download was
     * attempted, whatever downloadFile reported, and "update_kml_files_if_case" uses that to
     * decide whether to rebroadcast.
     */
    private boolean syncKmlFiles(){
        Date calStart = new Date(new Date().getTime() - (5L * oneDayMillis));
        Date calEnd = new Date(new Date().getTime() + (5L * oneDayMillis));

        boolean downloadSuccess = false;
        File dir = new File(FileUtils.acquisitionPlanDir);
        FileUtils.ensureDirectory(dir);

        // Delete Expired KML Files before downloading new ones
        Date expiredDate = new Date(new Date().getTime() - (5L * oneDayMillis));     //Older than 5 days before
        // Names without two parseable dates are never deleted, and the result of delete is
        // ignored.
        String[] content;
        content = dir.list();
        if (content != null && content.length > 0) {
            for(String s : content) {
                TimeInterval temp = parseTimeInterval(s);
                // A file is deleted when its end date, midnight UTC of the end day, falls more
                // than 432,000,000 ms before now.
                if (temp != null && temp.end.before(expiredDate)) {
                    File file = new File(FileUtils.acquisitionPlanDir, s);
                    file.delete();
                }
            }
        }

        List<KMLFile> kmlFiless = fetchKmlFilesBetween(Spacecrafts.sentinel1A.nameShort, calStart, calEnd);
        if (!kmlFiless.isEmpty()) {

            for (KMLFile kml : kmlFiless) {
                File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                // A name already on disk is not fetched again, even if the stored copy is partial.
                if (!dest.exists()) {
                    HttpFetcher.downloadFile(sentinel1aUrl + kml.fileName, dest);
                    downloadSuccess = true;
                }
            }
        }

        List<KMLFile> kmlFiless2 = fetchKmlFilesBetween(Spacecrafts.sentinel1B.nameShort, calStart, calEnd);
        if (!kmlFiless2.isEmpty()) {

            for (KMLFile kml : kmlFiless2) {
                File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                if (!dest.exists()) {
                    HttpFetcher.downloadFile(sentinel1bUrl + kml.fileName, dest);
                    downloadSuccess = true;
                }
            }
        }

        List<KMLFile> kmlFiless3 = fetchKmlFilesBetween(Spacecrafts.sentinel2A.nameShort, calStart, calEnd);
        if (!kmlFiless3.isEmpty()) {

            for (KMLFile kml : kmlFiless3) {
                File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                if (!dest.exists()) {
                    HttpFetcher.downloadFile(sentinel2aUrl + kml.fileName, dest);
                    downloadSuccess = true;
                }
            }
        }

        List<KMLFile> kmlFiless4 = fetchKmlFilesBetween(Spacecrafts.sentinel2B.nameShort, calStart, calEnd);
        if (!kmlFiless4.isEmpty()) {

            for (KMLFile kml : kmlFiless4) {
                File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                if (!dest.exists()) {
                    HttpFetcher.downloadFile(sentinel2bUrl + kml.fileName, dest);
                    downloadSuccess = true;
                }
            }
        }

        return downloadSuccess;
    }

    /**
     * Static variant that downloads the files chosen for the caller's calStart and calEnd into
     * acquisitionPlanDir. The return value has the same meaning as in syncKmlFiles. It deletes
     * nothing. A null spacecraftName throws at the first equals.
     */
    public static boolean downloadKmlFilesForMission(String spacecraftName, long calStart, long calEnd, boolean bothSpacecrafts){
        Date calSt = new Date(new Date().getTime() - (5L * oneDayMillis));
        Date calEn = new Date(new Date().getTime() + (5L * oneDayMillis));

        boolean downloadSuccess = false;

        Date expiredDate = new Date(new Date().getTime() - (5L * oneDayMillis));
        long expiredDateValue = expiredDate.getTime();      //Older than 5 days before

        // With bothSpacecrafts false, only the named spacecraft is handled; a name matching none
        // of the four downloads nothing and returns false.
        if (!bothSpacecrafts) {                 // only the selected spacecraft
            if (spacecraftName.equals(Spacecrafts.sentinel1A.nameShort)) {
                List<KMLFile> kmlFiless = fetchKmlFilesForMission(Spacecrafts.sentinel1A.nameShort, calStart, calEnd);
                if (!kmlFiless.isEmpty()) {
                    for (KMLFile kml : kmlFiless) {
                        File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                        if (!dest.exists()) {
                            HttpFetcher.downloadFile(sentinel1aUrl + kml.fileName, dest);
                            downloadSuccess = true;
                        }
                    }
                }
            }
            if (spacecraftName.equals(Spacecrafts.sentinel1B.nameShort)) {
                List<KMLFile> kmlFiless2 = fetchKmlFilesForMission(Spacecrafts.sentinel1B.nameShort, calStart, calEnd);
                if (!kmlFiless2.isEmpty()) {
                    for (KMLFile kml : kmlFiless2) {
                        File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                        if (!dest.exists()) {
                            HttpFetcher.downloadFile(sentinel1bUrl + kml.fileName, dest);
                            downloadSuccess = true;
                        }
                    }
                }
            }
            if (spacecraftName.equals(Spacecrafts.sentinel2A.nameShort)) {
                List<KMLFile> kmlFiless3 = fetchKmlFilesForMission(Spacecrafts.sentinel2A.nameShort, calStart, calEnd);
                if (!kmlFiless3.isEmpty()) {
                    for (KMLFile kml : kmlFiless3) {
                        File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                        if (!dest.exists()) {
                            HttpFetcher.downloadFile(sentinel2aUrl + kml.fileName, dest);
                            downloadSuccess = true;
                        }
                    }
                }
            }
            if (spacecraftName.equals(Spacecrafts.sentinel2B.nameShort)) {
                List<KMLFile> kmlFiless4 = fetchKmlFilesForMission(Spacecrafts.sentinel2B.nameShort, calStart, calEnd);
                if (!kmlFiless4.isEmpty()) {
                    for (KMLFile kml : kmlFiless4) {
                        File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                        if (!dest.exists()) {
                            HttpFetcher.downloadFile(sentinel2bUrl + kml.fileName, dest);
                            downloadSuccess = true;
                        }
                    }
                }
            }
        } else{                               // both spacecraft of the selected mission
            // With bothSpacecrafts true, naming either unit of a pair fetches both units of that
            // pair, so 1A or 1B covers 1A and 1B.
            if (spacecraftName.equals(Spacecrafts.sentinel1A.nameShort) || spacecraftName.equals(Spacecrafts.sentinel1B.nameShort)) {
                List<KMLFile> kmlFiless = fetchKmlFilesForMission(Spacecrafts.sentinel1A.nameShort, calStart, calEnd);
                if (!kmlFiless.isEmpty()) {
                    for (KMLFile kml : kmlFiless) {
                        File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                        if (!dest.exists()) {
                            HttpFetcher.downloadFile(sentinel1aUrl + kml.fileName, dest);
                            downloadSuccess = true;
                        }
                    }
                }
                List<KMLFile> kmlFiless2 = fetchKmlFilesForMission(Spacecrafts.sentinel1B.nameShort, calStart, calEnd);
                if (!kmlFiless2.isEmpty()) {
                    for (KMLFile kml : kmlFiless2) {
                        File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                        if (!dest.exists()) {
                            HttpFetcher.downloadFile(sentinel1bUrl + kml.fileName, dest);
                            downloadSuccess = true;
                        }
                    }
                }
            }
            if (spacecraftName.equals(Spacecrafts.sentinel2A.nameShort) || spacecraftName.equals(Spacecrafts.sentinel2B.nameShort)) {
                List<KMLFile> kmlFiless3 = fetchKmlFilesForMission(Spacecrafts.sentinel2A.nameShort, calStart, calEnd);
                if (!kmlFiless3.isEmpty()) {
                    for (KMLFile kml : kmlFiless3) {
                        File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                        if (!dest.exists()) {
                            HttpFetcher.downloadFile(sentinel2aUrl + kml.fileName, dest);
                            downloadSuccess = true;
                        }
                    }
                }
                List<KMLFile> kmlFiless4 = fetchKmlFilesForMission(Spacecrafts.sentinel2B.nameShort, calStart, calEnd);
                if (!kmlFiless4.isEmpty()) {
                    for (KMLFile kml : kmlFiless4) {
                        File dest = new File(FileUtils.acquisitionPlanDir, kml.fileName);
                        if (!dest.exists()) {
                            HttpFetcher.downloadFile(sentinel2bUrl + kml.fileName, dest);
                            downloadSuccess = true;
                        }
                    }
                }
            }
        }

        return downloadSuccess;
    }




    /**
     * Fetches a JSON array of totals and stores the first element's "total_downloads" and
     * "total_published" in the app preferences. A failed fetch or malformed JSON returns without
     * touching the stored values. No broadcast is sent; readers pick the numbers up from
     * preferences.
     */
    private void fetchDownloadStats(){
        String jsonFeed = null;
        JsonObject jsonObject = null;
        JsonParser jsonParser = new JsonParser();

        HttpStatus result = null;

        int i = 0;
        while (i < 3) {
            result = HttpFetcher.fetchFeed("https://data.example/scihub-stats/main_page_total_stats.json", 5000);
            if(result!=null && result.isSuccess()) {
                jsonFeed = result.getMessage();
                break;
            }
            i++;
        }

        if (TextUtils.isEmpty(jsonFeed)){
            return;
        }

        try {
            // Only the element at index 0 of the array is read.
            jsonObject = jsonParser.parse(jsonFeed).getAsJsonArray().get(0).getAsJsonObject();
        }
        catch (JsonSyntaxException e) {
            jsonObject = null;
        }

        if (jsonObject == null || !jsonObject.isJsonObject()) {
            return;
        }

        // A key that is missing or not a primitive leaves its count at 0, and that 0 is still
        // written over the stored value.
        int totalPublished = 0;
        int totalDownlaods = 0;

        if (jsonObject.has("total_downloads") && jsonObject.get("total_downloads").isJsonPrimitive()) {
            totalDownlaods = jsonObject.get("total_downloads").getAsInt();
        }

        if (jsonObject.has("total_published") && jsonObject.get("total_published").isJsonPrimitive()){
            totalPublished = jsonObject.get("total_published").getAsInt();
        }

        SentinelApplication sentinelApplication = SentinelApplication.getInstance();
        sentinelApplication.getPreferences().setDownloadedNumber(totalDownlaods);
        sentinelApplication.getPreferences().setPublishedNumber(totalPublished);
    }


    /**
     * Compares the remote content manifest's version with the bundled asset manifest and with the
     * manifest stored by applyContentUpdate, and applies the remote content only when it is newer
     * than both. For example, with bundled 3 and stored 5, a remote 6 triggers an update while a
     * remote 5 does not. With no stored file, remote 4 against bundled 3 triggers one. Once
     * applyContentUpdate writes "content", the next run with the same remote version does nothing.
     */
    private void updateContentIfNewer() {
        String newFeed = null;
        String dataManifestStoredFile = null;
        ManifestInfo dataManifestStored = null;
        Gson gson = new Gson();

        File dir = new File(FileUtils.dynamicContentDir);
        FileUtils.ensureDirectory(dir);

        HttpStatus result = null;
        int i = 0;
        while (i < 3) {
            result = HttpFetcher.fetchFeed(contentIndexUrl, 5000);
            if (result != null && result.isSuccess()) {
                newFeed = result.getMessage();
                break;
            }
            i++;
        }

        String indexHtmlFile = FileUtils.readAssetFile("data/html_files/indexHTMLFiles.json");
        // A failed fetch or a missing bundled asset ends the check before any parsing.
        if(TextUtils.isEmpty(newFeed) || TextUtils.isEmpty(indexHtmlFile) )
            return;

        ManifestInfo dataManifest =  null;
        ManifestInfo dataManifestBundled =  null;

        try {
            dataManifest =  gson.fromJson(newFeed, ManifestInfo.class);
        }
        catch (JsonSyntaxException e){
            dataManifest = null;
        }

        try {
            dataManifestBundled =  gson.fromJson(indexHtmlFile, ManifestInfo.class);
        }
        catch (JsonSyntaxException e){
            dataManifestBundled = null;
        }

        if (dataManifest != null) {
            // Unless the remote version is above the bundled one, nothing is read from disk or
            // downloaded.
            if (dataManifest.getVersion() > dataManifestBundled.getVersion()) {  //Check if the external version is newer
                File tempFile = new File(FileUtils.dynamicContentDir, "content");
                // The stored file exists only after an update in which every file downloaded, so
                // an incomplete update falls back to the bundled comparison.
                if (tempFile.exists()) {
                    dataManifestStoredFile = FileUtils.readFile(tempFile);
                    if (!TextUtils.isEmpty(dataManifestStoredFile)) {
                        try {
                            dataManifestStored = gson.fromJson(dataManifestStoredFile, ManifestInfo.class);
                        } catch (JsonSyntaxException ex) {
                            dataManifestStored = null;
                        }
                    }
                }
                // A stored file that is missing, empty or unparseable counts as no stored
                // manifest.
                if(dataManifestStored == null) { // no stored manifest, compare against the bundled one
                    applyContentUpdate(newFeed, dataManifest, dataManifestBundled);
                } else if (dataManifest.getVersion() > dataManifestStored.getVersion()) { //check if the external index.json version is newer than the internal dataManifestStored
                    applyContentUpdate(newFeed, dataManifest, dataManifestStored);
                }
            }
        }
    }

    /**
     * Fetches the orbit text for the current day and broadcasts it as "get_tle", with null after
     * three failed attempts. The day is formatted in the device's default time zone, so near
     * midnight it can differ from the UTC day.
     */
    private void fetchTle() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String tleData = null;

        HttpStatus result = null;
        int i = 0;
        while (i < 3) {
            result = HttpFetcher.fetchFeed("https://data.example/tle-server/" + today + "/resource.txt", 5000);
            if(result!=null && result.isSuccess()) {
                tleData = result.getMessage();
                break;
            }
            i++;
        }

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent broadcastIntent = new Intent("esa.sentinel.notify_tracking");
        broadcastIntent.putExtra("type", "get_tle");
        broadcastIntent.putExtra("tle_data", tleData);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Posts a freshly generated token to tokensUrl and broadcasts "validate_token". A 204 reply
     * gives the valid flag true plus the token value, and a 409 reply gives false. Any other code,
     * including the result left after an IOException, sends nothing. The flag key is "toke_valid"
     * as written, so receivers must read that exact key. A retry after a 409 sends a different
     * token, because each call generates a new one.
     */
    private void validateToken() {
        HttpStatus resultTokenValidation = new HttpStatus();
        String token = generateRandomToken();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", token);
        try {
            resultTokenValidation = HttpFetcher.postJson(tokensUrl, jsonObject.toString(), 5000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent broadcastIntent = new Intent("esa.sentinel.notify_tracking");
        broadcastIntent.putExtra("type", "validate_token");

        if(resultTokenValidation.getCode()==HttpURLConnection.HTTP_NO_CONTENT) {
            Log.d("token_req", "Token validation success valid with status 204");
            broadcastIntent.putExtra("toke_valid", true);
            broadcastIntent.putExtra("token_value", token);
        } else if(resultTokenValidation.getCode()==HttpURLConnection.HTTP_CONFLICT) {
            Log.d("token_req", "Token validation failed with status 409 - token already used");
            broadcastIntent.putExtra("toke_valid", false);
        } else {
            return;
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Dispatches on the "type" extra; an unknown type does nothing. Since IntentService runs one
     * intent at a time, a long task such as fetchNewsFeeds delays every later intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras throws here, so every caller must attach a bundle with "type".
        Objects.requireNonNull(extras);
        if (!extras.containsKey("type")) {
            return;
        }
        if (debugEnabled) {
            Log.i(logTag, "onHandleIntent KEY_TYPE: " + extras.getString("type"));
        }

        if ("get_news".equals(extras.getString("type"))) {
            fetchNewsFeeds();
        } else if ("get_tle".equals(extras.getString("type"))) {
            // "get_tle" produces two broadcasts on two actions: the orbit text first, then the
            // launch date.
            fetchTle();
            handleLaunchDate();
        } else if ("get_achievements".equals(extras.getString("type"))) {
            fetchAchievements();
        } else if ("get_kml_files".equals(extras.getString("type"))) {
            broadcastKmlFiles();
        } else if ("update_data_app_init".equals(extras.getString("type"))) {
            // Runs in this order on app start. The return value of syncKmlFiles is ignored here,
            // so no KML broadcast follows, unlike "update_kml_files_if_case".
            fetchDownloadStats();
            syncKmlFiles();
            updateContentIfNewer();
        } else if ("update_kml_files_if_case".equals(extras.getString("type"))) {
            if (syncKmlFiles()) {
                broadcastKmlFiles();
            }
        } else if ("get_launch_date".equals(extras.getString("type"))) {
            handleLaunchDate();
        } else if ("get_pdf_file".equals(extras.getString("type"))) {
            // "get_pdf_file" needs a "pdfLink" extra; without one the call throws before any
            // download.
            String pdfLink = extras.getString("pdfLink");
            Objects.requireNonNull(pdfLink);
            downloadPdfFile(pdfLink);
        } else if ("validate_token".equals(extras.getString("type"))) {
            validateToken();
        } else if ("download_request".equals(extras.getString("type"))) {
            sendDownloadRequest();
        }
    }

}
