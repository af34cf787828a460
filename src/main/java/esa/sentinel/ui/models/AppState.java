/*
 * Holds one screen state of the app as strings: section, satellite, time, camera pose, product
 * type, point of interest and colour palette. The state can be filled in three ways: from a deep
 * link by setStateFromURL, from explicit values plus a display mode by setStateFromWWW, or from an
 * Android Parcel. setStateFromURL first resets every field, then parses the link's query, then
 * checks the result with isValidAppState and stores the outcome in setAppState. getURLformat and
 * getURLformatForSharing build the same kind of link back from the fields. The shared dateFormat
 * field must be chosen from the section before any timestamp is parsed or formatted.
 */
package esa.sentinel.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

import esa.sentinel.util.Spacecrafts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AppState implements Parcelable {

    /**
     * Prefix that getURLformatForSharing puts in front of getURLformat. setStateFromURL reads only
     * the text after the last '/', so the link it receives parses the same way with or without
     * this prefix.
     */
    private final String baseAppHost = "sentinelcopapp://www.sentinelcopapp.local/";
    /**
     * Date patterns per section: tracking and acquisition use the full UTC date-time, achievements
     * a year, and statistics a year and month. The method in use copies one of them into
     * dateFormat before parsing or formatting.
     */
    private final String trackingTimeFormatter = "yyyy-MM-dd'T'HH:mm:ss";
    private final String achievementsTimeFormatter = "yyyy";
    private final String statisticsTimeFormatter = "yyyy-MM";

    private String name;
    private String sectionName;
    private String satellite;
    private SpacecraftDefinition spacecraftDefinition = Spacecrafts.sentinel1A;
    /**
     * Used as a 0/1 flag; the value 1 makes setStateFromWWW collapse a single satellite into its
     * constellation code. It stays null until something assigns it.
     */
    private Integer showAsConstellation;
    /**
     * Milliseconds since the epoch; -1 marks an unset time. Parsing a "NOW" link stores 0 here.
     */
    private long timestamp = -1;
    private String timestampString = "NOW";
    private String timeWindow = "12 hours";
    private String cameraLatitude = null;
    private String cameraLongitude = null;
    private String cameraTilt = "";
    private String cameraHeading = "";
    private String cameraRange = "";
    private String productType = null;
    private String POIlatitude = null;
    private String POIlongitude = null;
    private String colorPalette = "heat";
    private String displayMode = "";
    private String userAction = "";
    /**
     * Scratch pattern, written by isValidAppState, getTimeFromTimestampString and setStateFromWWW.
     * validDateFormat and setTimestampString read whatever pattern the last of those calls left
     * behind.
     */
    private String dateFormat = "";
    /**
     * Result of the last setStateFromURL call; true only when the link parsed and passed
     * isValidAppState.
     */
    private Boolean setAppState = false;
    private Boolean appStateFromAppLaunch = false;

    public AppState() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together. spacecraftDefinition, dateFormat, setAppState and appStateFromAppLaunch are not
     * carried, so they hold their initial values in the new object.
     */
    protected AppState(Parcel in) {
        name = in.readString();
        sectionName = in.readString();
        satellite = in.readString();
        showAsConstellation = in.readInt();
        timestamp = in.readLong();
        timestampString = in.readString();
        timeWindow = in.readString();
        cameraLatitude = in.readString();
        cameraLongitude = in.readString();
        cameraTilt = in.readString();
        cameraHeading = in.readString();
        cameraRange = in.readString();
        productType = in.readString();
        POIlatitude = in.readString();
        POIlongitude = in.readString();
        colorPalette = in.readString();
        displayMode = in.readString();
        userAction = in.readString();
    }

    /**
     * Passes only a non-empty number from -90 to 90 inclusive; null, "" and text that does not
     * parse all give false.
     */
    private Boolean POIlatitudeValid() {
        if (POIlatitude != null && !POIlatitude.equals("")) {
            try {
                Double latitude = Double.parseDouble(POIlatitude);
                if (latitude < -90 || latitude > 90) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same test as for the latitude, but with an inclusive range of -180 to 180, e.g. "180" passes
     * and "180.5" fails.
     */
    private Boolean POIlongitudeValid() {
        if (POIlongitude != null && !POIlongitude.equals("")) {
            try {
                Double longitude = Double.parseDouble(POIlongitude);
                if (longitude < -180 || longitude > 180) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Heading uses the same inclusive -180 to 180 bound as a longitude; a missing or non-numeric
     * heading is rejected.
     */
    private Boolean cameraHeadingValid() {
        if (cameraHeading != null && !cameraHeading.equals("")) {
            try {
                Double longitude = Double.parseDouble(cameraHeading);
                if (longitude < -180 || longitude > 180) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Camera latitude must parse as a double inside -90..90 inclusive; null or "" counts as
     * invalid rather than as absent.
     */
    private Boolean cameraLatitudeValid() {
        if (cameraLatitude != null && !cameraLatitude.equals("")) {
            try {
                Double latitude = Double.parseDouble(cameraLatitude);
                if (latitude < -90 || latitude > 90) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Camera longitude must parse as a double inside -180..180 inclusive, so "-180" passes and "x"
     * fails.
     */
    private Boolean cameraLongitudeValid() {
        if (cameraLongitude != null && !cameraLongitude.equals("")) {
            try {
                Double longitude = Double.parseDouble(cameraLongitude);
                if (longitude < -180 || longitude > 180) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Inclusive bounds 6100 and 53710500: "6100" passes, "6099.9" fails, and an empty string
     * fails.
     */
    private Boolean cameraRangeValid() {
        if (cameraRange != null && !cameraRange.equals("")) {
            try {
                Double range = Double.parseDouble(cameraRange);
                if (range < 6100 || range > 53710500) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Tilt must lie from 0 to 90 inclusive, so "-1" and "90.1" both fail.
     */
    private Boolean cameraTiltValid() {
        if (cameraTilt != null && !cameraTilt.equals("")) {
            try {
                Double tilt = Double.parseDouble(cameraTilt);
                if (tilt < 0 || tilt > 90) {
                    return false;
                }
            } catch (NumberFormatException nfe) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Formats in UTC, so the output does not depend on the device time zone; only the locale comes
     * from the device.
     */
    private String convertDateLongToString(long timestamp, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatter.format(new Date(timestamp));
    }

    /**
     * Parses in UTC with the given pattern. On any exception, a parse error or a null input
     * included, it prints the trace and returns 0 instead of failing.
     */
    private long convertDateStringToLong(String formattedTimestamp, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        long result = 0L;
        try {
            Date dt = formatter.parse(formattedTimestamp);
            result = dt.getTime();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return result;
    }

    /**
     * Whitelist check on the parsed link. The section and the satellite must be known codes. A
     * time other than "now" must parse with the section's pattern. Each section then needs its own
     * camera fields: acquisition also needs a known time window and, if a product type is given, a
     * known type plus a valid point of interest. Neither sectionName nor satellite may be null.
     */
    private Boolean isValidAppState() {

        switch (sectionName) {

            case "achievements":
            case "statistics":
            case "tracking":
            case "acquisition":

                // Only these codes pass; anything else, including the empty satellite left by
                // resetVariables when the link has no satellite, falls to the default and fails.
                switch (satellite) {

                    case "EDRSA":
                    case "COP":
                    case "S1":
                    case "S2":
                    case "S3":
                    case "S1A":
                    case "S1B":
                    case "S2A":
                    case "S2B":
                    case "S3A":
                    case "S3B":
                    case "S5P":

                        // Checking timestamp

                        if (!timestampString.toLowerCase().equals("now")) {

                            // Picks the section's pattern into dateFormat before validDateFormat
                            // runs, since that method reads the field instead of taking the
                            // pattern as an argument.
                            switch (sectionName) {

                                case "tracking":
                                case "acquisition":

                                    dateFormat = trackingTimeFormatter;
                                    break;

                                case "achievements":

                                    dateFormat = achievementsTimeFormatter;
                                    break;

                                case "statistics":

                                    dateFormat = statisticsTimeFormatter;
                                    break;

                                default:
                                    return false;
                            }

                            // E.g. for statistics, "2019-03" passes, while "March" throws a
                            // ParseException and fails.
                            if (!validDateFormat(timestampString)) {
                                return false;
                            }
                        }

                        // Checking other details based on section name

                        switch (sectionName) {

                            // Tracking requires all five camera values and ignores time window,
                            // product type and point of interest.
                            case "tracking":

                                // The check is re-run for the return value, which is false here,
                                // so the first failing check decides the result.
                                if (!cameraLatitudeValid()) {
                                    return cameraLatitudeValid();
                                }

                                if (!cameraLongitudeValid()) {
                                    return cameraLongitudeValid();
                                }

                                if (!cameraTiltValid()) {
                                    return cameraTiltValid();
                                }

                                if (!cameraHeadingValid()) {
                                    return cameraHeadingValid();
                                }

                                return cameraRangeValid();

                            // The empty tests come before each range check, so a missing value
                            // fails at once; every camera value must be present and in range.
                            case "achievements":
                            case "statistics":

                                if (cameraLatitude == null || cameraLatitude.equals("")) {
                                    return false;
                                } else if (!cameraLatitudeValid()) {
                                    return cameraLatitudeValid();
                                }

                                if (cameraLongitude == null || cameraLongitude.equals("")) {
                                    return false;
                                } else if (!cameraLongitudeValid()) {
                                    return cameraLongitudeValid();
                                }

                                if (cameraTilt == null || cameraTilt.equals("")) {
                                    return false;
                                } else if (!cameraTiltValid()) {
                                    return cameraTiltValid();
                                }

                                if (cameraHeading == null || cameraHeading.equals("")) {
                                    return false;
                                } else if (!cameraHeadingValid()) {
                                    return cameraHeadingValid();
                                }

                                if (cameraRange == null || cameraRange.equals("")) {
                                    return false;
                                } else if (!cameraRangeValid()) {
                                    return cameraRangeValid();
                                }

                                // Leaves the inner switch so that the code reaches the final
                                // return true.
                                break;

                            // Acquisition checks the same five camera values, then the time window
                            // and the optional product type; every path through this case returns.
                            case "acquisition":

                                if (cameraLatitude == null || cameraLatitude.equals("")) {
                                    return false;
                                }

                                if (!cameraLatitudeValid()) {
                                    return cameraLatitudeValid();
                                }

                                if (cameraLongitude == null || cameraLongitude.equals("")) {
                                    return false;
                                }

                                if (!cameraLongitudeValid()) {
                                    return cameraLongitudeValid();
                                }

                                if (cameraTilt == null || cameraTilt.equals("")) {
                                    return false;
                                }

                                if (!cameraTiltValid()) {
                                    return cameraTiltValid();
                                }

                                if (cameraHeading == null || cameraHeading.equals("")) {
                                    return false;
                                }

                                if (!cameraHeadingValid()) {
                                    return cameraHeadingValid();
                                }

                                if (cameraRange == null || cameraRange.equals("")) {
                                    return false;
                                }

                                if (!cameraRangeValid()) {
                                    return cameraRangeValid();
                                }

                                // Only underscore forms are accepted, e.g. "12_hours";
                                // setStateFromWWW turns "12 hours" into this form.
                                if (timeWindow == null || timeWindow.equals("")) {
                                    return false;
                                } else {

                                    switch (timeWindow) {

                                        case "1_day":
                                        case "12_hours":
                                        case "2_days":
                                        case "3_days":
                                        case "4_hours":
                                        case "4_days":
                                        case "5_days":
                                        case "6_hours":
                                        case "10_days":
                                            break;

                                        default:
                                            return false;
                                    }

                                    // No product type means no point of interest is needed, so the
                                    // state is valid once the time window passes.
                                    if (productType == null || productType.equals("")) {
                                        return true;
                                    } else {

                                        switch (productType) {

                                            case "S2MSI1C":
                                            case "S2MSI2A":
                                            case "SY_2_SYN___":
                                            case "SY_2_V10___":
                                            case "SY_2_VG1___":
                                            case "SY_2_VGP___":
                                            case "L1B_RA_BD1":
                                            case "L1B_RA_BD2":
                                            case "L1B_RA_BD3":
                                            case "L1B_RA_BD4":
                                            case "L1B_RA_BD5":
                                            case "L1B_RA_BD6":
                                            case "L1B_RA_BD7":
                                            case "L1B_RA_BD8":
                                            case "SL_1_RBT___":
                                            case "OL_2_LFR___":
                                            case "OL_2_LRR___":
                                            case "GRD":
                                            case "OCN":
                                            case "SLC":
                                            case "L2__AER_AI":
                                            case "L2__AER_LH":
                                            case "L2__CH4___":
                                            case "L2__CLOUD_":
                                            case "L2__CO____":
                                            case "L2__HCHO__":
                                            case "L2__NO2___":
                                            case "L2__NP_BD3":
                                            case "L2__NP_BD6":
                                            case "L2__NP_BD7":
                                            case "L2__O3____":
                                            case "SL_2_FRP___":
                                            case "L2__SO2___":
                                            case "SL_2_LST___":
                                            case "OL_1_EFR___":
                                            case "OL_1_ERR___":
                                                // Any listed product needs both point-of-interest
                                                // coordinates in range, e.g. "45.0" and "7.5" pass,
                                                // while a missing longitude fails.
                                                if (!POIlatitudeValid()) {
                                                    return POIlatitudeValid();
                                                }

                                                return POIlongitudeValid();

                                            default:
                                                return false;
                                        }
                                    }
                                }

                            // Reached only by a section that the outer switch allowed but that
                            // this switch does not handle.
                            default:
                                return false;
                        }

                        return true;

                    default:
                        return false;
                }

            default:
                return false;
        }
    }

    /**
     * Called first by setStateFromURL so that parameters missing from a link fall back to defaults
     * instead of keeping values from an earlier state. appStateFromAppLaunch is left untouched.
     */
    private void resetVariables() {

        name = "";
        sectionName = "";
        satellite = "";
        spacecraftDefinition = Spacecrafts.sentinel1A;
        showAsConstellation = 0;
        timestamp = -1;
        timestampString = "NOW";
        timeWindow = "12 hours";
        cameraLatitude = null;
        cameraLongitude = null;
        cameraTilt = "";
        cameraHeading = "";
        cameraRange = "";
        productType = null;
        POIlatitude = null;
        POIlongitude = null;
        colorPalette = "heat";
        displayMode = "";
        userAction = "";
        dateFormat = "";
        setAppState = false;
    }

    /**
     * Constellation codes S1, S2 and S3 map to their A satellite, and an unknown code maps to
     * sentinel1A. satellite must not be null.
     */
    private void setSpacecraftDefinition() {
        switch (satellite) {

            // Constellation satellites
            case "S1":
            case "S1A":
                spacecraftDefinition = Spacecrafts.sentinel1A;
                break;
            case "S1B":
                spacecraftDefinition = Spacecrafts.sentinel1B;
                break;

            case "S2":
            case "S2A":
                spacecraftDefinition = Spacecrafts.sentinel2A;
                break;
            case "S2B":
                spacecraftDefinition = Spacecrafts.sentinel2B;
                break;

            case "S3":
            case "S3A":
                spacecraftDefinition = Spacecrafts.sentinel3A;
                break;
            case "S3B":
                spacecraftDefinition = Spacecrafts.sentinel3B;
                break;

            case "S5P":
                spacecraftDefinition = Spacecrafts.sentinel5P;
                break;

            case "COP":
                spacecraftDefinition = Spacecrafts.copernicus;
                break;

            case "EDRSA":
                spacecraftDefinition = Spacecrafts.edrs;
                break;

            default:
                spacecraftDefinition = Spacecrafts.sentinel1A;
        }
    }

    /**
     * Checks the string against the current dateFormat, which the caller must set first; a null
     * string is rejected before any parse.
     */
    private Boolean validDateFormat(String formattedTimestamp) {

        if (formattedTimestamp == null) {
            return false;
        }

        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // parse(String) needs only a leading part of the text to match, so a full date-time
            // string also passes the year-only achievements pattern.
            Date dt = formatter.parse(formattedTimestamp);
        } catch (ParseException pe) {
            return false;
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean getAppStateFromAppLaunch() {
        return appStateFromAppLaunch;
    }

    public String getCameraHeading() {
        return cameraHeading;
    }

    public String getCameraLatitude() {
        return cameraLatitude;
    }

    public String getCameraLongitude() {
        return cameraLongitude;
    }

    public String getCameraRange() {
        return cameraRange;
    }

    public String getCameraTilt() {
        return cameraTilt;
    }

    public String getColorPalette() {
        return colorPalette;
    }

    /**
     * Android looks up this static field to rebuild AppState objects and arrays from a Parcel.
     */
    public static final Creator<AppState> CREATOR = new Creator<AppState>() {
        @Override
        public AppState createFromParcel(Parcel in) {
            return new AppState(in);
        }

        @Override
        public AppState[] newArray(int size) {
            return new AppState[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getPOIlatitude() {
        return POIlatitude;
    }

    public String getPOIlongitude() {
        return POIlongitude;
    }

    public String getProductType() {
        return productType;
    }

    public String getSatellite() {
        return satellite;
    }

    /**
     * Maps a constellation code to its A satellite, e.g. "S2" gives "S2A". As a side effect it
     * sets showAsConstellation to 1 for those three codes; any other value is returned as it is.
     */
    public String getSatelliteNameIgnoringConstellation() {

        switch (satellite) {
            case "S1":
                showAsConstellation = 1;
                return "S1A";

            case "S2":
                showAsConstellation = 1;
                return "S2A";

            case "S3":
                showAsConstellation = 1;
                return "S3A";

            default:
                return satellite;
        }
    }

    /**
     * Turns the stored section into the name the caller expects: achievements becomes "pinpoints",
     * which setStateFromWWW maps back, and any unknown or empty section becomes "tracking".
     */
    public String getSectionName() {

        switch (sectionName) {

            case "acquisition":
                return "acquisition";

            case "achievements":
                return "pinpoints";

            case "statistics":
                return "statistics";

            default:
                return "tracking";
        }
    }

    public Boolean getSetAppState() {
        return setAppState;
    }

    public Integer getShowAsConstellation() {
        return showAsConstellation;
    }

    public SpacecraftDefinition getSpacecraftDefinition() {
        return spacecraftDefinition;
    }

    /**
     * Returns 0 for "now" in any letter case; otherwise it parses with the section's pattern. E.g.
     * achievements "2019" gives 1546300800000, which is 2019-01-01 UTC, and an unparseable value
     * also gives 0. It overwrites dateFormat.
     */
    public long getTimeFromTimestampString() {

        long result = 0;

        if (!timestampString.toLowerCase().equals("now")) {

            switch (sectionName) {

                case "tracking":
                case "acquisition":
                // An unknown section falls back to the full date-time pattern together with
                // tracking and acquisition.
                default:
                    dateFormat = trackingTimeFormatter;
                    break;

                case "achievements":
                    dateFormat = achievementsTimeFormatter;
                    break;

                case "statistics":
                    dateFormat = statisticsTimeFormatter;
                    break;
            }

            // Depends on sectionName already being set; setStateFromURL reads the section from the
            // path before it loops over the parameters.
            result = convertDateStringToLong(timestampString, dateFormat);
        }

        return result;
    }

    public String getTimeWindow() {
        return timeWindow;
    }

    /**
     * Returns the stored string unless it is "now", in which case it builds year-month from the
     * default calendar, in the device time zone.
     */
    public String getTimestampForStatistics() {

        String result = timestampString;

        if (timestampString.toLowerCase().equals("now")) {
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            // The month is zero-based in Calendar and not padded, so March 2019 gives "2019-3",
            // not "2019-03".
            result = String.valueOf(cal.get(Calendar.YEAR))
                    + "-"
                    + String.valueOf(cal.get(Calendar.MONTH) + 1);
        }

        return result;
    }

    public String getTimestampString() {
        return timestampString;
    }

    /**
     * Builds "section?satellite=..&time=..", then the optional parameters, using the same keys
     * that setStateFromURL reads. Values are appended as they are, so they can be read back only
     * if they contain no '&', '=', '?' or '/'.
     */
    public String getURLformat() {

        String sectionNameForURL = "";

        // achievements is written as "results", which setStateFromURL maps back when it parses the
        // link.
        if (sectionName.equals("achievements")) {
            sectionNameForURL += "results";
        } else {
            sectionNameForURL += sectionName;
        }

        String result = "";

        result += sectionNameForURL;

        result += "?satellite=" + satellite;
        result += "&time=" + timestampString;

        // Only acquisition links carry the time window, matching the section that isValidAppState
        // checks it for.
        if (sectionName.equals("acquisition")) {
            result += "&time-window=" + timeWindow;
        }

        if (cameraLatitude != null && !cameraLatitude.isEmpty()) {
            result += "&camera-lat=" + cameraLatitude;
        }

        if (cameraLongitude != null && !cameraLongitude.isEmpty()) {
            result += "&camera-long=" + cameraLongitude;
        }

        // Tilt, heading and range are always written, even when empty. setStateFromURL ignores a
        // parameter that ends in '=', so such a value goes back to its reset default.
        result += "&camera-tilt=" + cameraTilt;
        result += "&camera-heading=" + cameraHeading;
        result += "&camera-range=" + cameraRange;

        if (productType != null && !productType.isEmpty()) {
            result += "&product-type=" + productType;
        }

        if (POIlatitude != null && !POIlatitude.isEmpty()) {
            result += "&POI-latitude=" + POIlatitude;
        }

        if (POIlongitude != null && !POIlongitude.isEmpty()) {
            result += "&POI-longitude=" + POIlongitude;
        }

        return result;
    }

    /**
     * Adds the app scheme and host in front of the section and query from getURLformat.
     */
    public String getURLformatForSharing() {
        return baseAppHost + getURLformat();
    }

    public String getUserAction() {
        return userAction;
    }

    public void setAppStateFromAppLaunch(Boolean appStateFromAppLaunch) {
        this.appStateFromAppLaunch = appStateFromAppLaunch;
    }

    public void setCameraHeading(String cameraHeading) {
        this.cameraHeading = cameraHeading;
    }

    public void setCameraLatitude(String cameraLatitude) {
        this.cameraLatitude = cameraLatitude;
    }

    public void setCameraLongitude(String cameraLongitude) {
        this.cameraLongitude = cameraLongitude;
    }

    public void setCameraRange(String cameraRange) {
        this.cameraRange = cameraRange;
    }

    public void setCameraTilt(String cameraTilt) {
        this.cameraTilt = cameraTilt;
    }

    public void setColorPalette(String colorPalette) {
        this.colorPalette = colorPalette;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPOIlatitude(String POIlatitude) {
        this.POIlatitude = POIlatitude;
    }

    public void setPOIlongitude(String POIlongitude) {
        this.POIlongitude = POIlongitude;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSatellite(String satellite) {
        this.satellite = satellite;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public void setSetAppState(Boolean setAppState) {
        this.setAppState = setAppState;
    }

    public void setShowAsConstellation(Integer showAsConstellation) {
        this.showAsConstellation = showAsConstellation;
    }

    /**
     * Resets all fields, then takes the text after the last '/' and splits it once on '?' into
     * section and query. It assigns each known key from "key=value" pairs and validates the
     * result. The outcome is both returned and stored in setAppState. urlString must not be null.
     */
    public Boolean setStateFromURL(String urlString) {

        Boolean validLink = true;

        // Resetting class variables

        resetVariables();

        // Extracting components from URLString

        String[] urlStringParts = urlString.split("/");
        String[] parameters;

        // A string made only of '/' characters splits into an empty array and is rejected.
        if (urlStringParts.length > 0) {

            // E.g. ".../tracking?satellite=S1&time=NOW" gives the section "tracking" and the query
            // "satellite=S1&time=NOW"; a second '?' makes more than two parts and the link is
            // rejected.
            String queryString = urlStringParts[urlStringParts.length - 1];
            String[] queryStringParts = queryString.split("\\?");

            if (queryStringParts.length == 2) {

                // The section is set before the parameters are read because the time parameter's
                // parsing depends on it.
                sectionName = queryStringParts[0];

                if (sectionName.equals("results")) {
                    sectionName = "achievements";
                }

                parameters = queryStringParts[1].split("\\&");

                if (parameters.length > 0) {
                    for (String parameter : parameters) {
                        if (parameter.contains("=")) {
                            // split drops a trailing empty string, so "camera-tilt=" gives one
                            // part and is ignored. "a=b=c" gives three parts and is ignored as
                            // well.
                            String[] components = parameter.split("=");
                            if (components.length == 2) {
                                if (components[0].equals("satellite")) {
                                    satellite = components[1];
                                    // Any code without the letters A or B, e.g. "S1", "S5P" or
                                    // "COP", sets the constellation flag; "EDRSA" does not.
                                    if (!satellite.contains("A") && !satellite.contains("B")) {
                                        showAsConstellation = 1;
                                    }
                                    setSpacecraftDefinition();
                                } else if (components[0].equals("time")) {
                                    timestampString = components[1];
                                    // Converts at once with the section's pattern, giving 0 for
                                    // "NOW" or an unparseable time.
                                    timestamp = getTimeFromTimestampString();
                                } else if (components[0].equals("time-window")) {
                                    timeWindow = components[1];
                                } else if (components[0].equals("camera-lat")) {
                                    cameraLatitude = components[1];
                                } else if (components[0].equals("camera-long")) {
                                    cameraLongitude = components[1];
                                } else if (components[0].equals("camera-tilt")) {
                                    cameraTilt = components[1];
                                } else if (components[0].equals("camera-heading")) {
                                    cameraHeading = components[1];
                                } else if (components[0].equals("camera-range")) {
                                    cameraRange = components[1];
                                } else if (components[0].equals("product-type")) {
                                    productType = components[1];
                                } else if (components[0].equals("POI-latitude")) {
                                    POIlatitude = components[1];
                                } else if (components[0].equals("POI-longitude")) {
                                    POIlongitude = components[1];
                                } else if (components[0].equals("POI-id")) {
                                    // currently useless for the AppState
                                } else if (components[0].equals("colorPalette")) {
                                    colorPalette = components[1];
                                }
                            }
                        }
                    }
                } else {
                    validLink = false;
                }
            } else {
                validLink = false;
            }
        } else {
            validLink = false;
        }

        // Only a link whose structure parsed is checked further, so structural failures never
        // reach isValidAppState.
        if (validLink) {
            validLink = isValidAppState();
        }

        // Recorded so that callers can later ask through getSetAppState whether the last link was
        // accepted.
        setAppState = validLink;

        return validLink;
    }

    /**
     * Fills the state from explicit values without a reset or a validation step, and leaves
     * setAppState alone. displayMode decides the section, the date pattern and, for tracking or
     * pinpoints, the constellation flag. The time comes from userAction, timestampString or the
     * timestamp, in that order of precedence. satellite, userAction and showAsConstellation must
     * not be null.
     */
    public void setStateFromWWW(
            String name,
            String displayMode,
            String satellite,
            Boolean showAsConstellation,
            long timestamp,
            String timestampString,
            String timeWindow,
            String cameraLatitude,
            String cameraLongitude,
            String cameraTilt,
            String cameraHeading,
            String cameraRange,
            String userAction,
            String productType,
            String POIlatitude,
            String POIlongitude,
            String colorPalette) {

        this.name = name;
        this.displayMode = displayMode;

        if (showAsConstellation) {
            this.showAsConstellation = 1;
        } else {
            this.showAsConstellation = 0;
        }

        // The tracking and pinpoints modes override the caller's constellation flag, to 0 and 1
        // respectively; an unknown mode is treated as tracking.
        switch (this.displayMode) {

            case "tracking":
                this.sectionName = "tracking";
                this.dateFormat = trackingTimeFormatter;
                this.showAsConstellation = 0;
                break;

            case "acquisition":
                this.sectionName = "acquisition";
                this.dateFormat = trackingTimeFormatter;
                break;

            case "pinpoints":
                this.sectionName = "achievements";
                this.dateFormat = achievementsTimeFormatter;
                this.showAsConstellation = 1;
                break;

            case "statistics":
                this.sectionName = "statistics";
                this.dateFormat = statisticsTimeFormatter;
                break;

            default:
                this.sectionName = "tracking";
                this.dateFormat = trackingTimeFormatter;
        }

        this.sectionName = this.sectionName.toLowerCase();

        // Hyphens are removed, e.g. "S1-A" becomes "S1A", before the name is mapped to a
        // definition.
        this.satellite = satellite.replace("-", "");
        // Runs before the collapse below, so the definition stays that of the specific satellite;
        // e.g. "S2B" keeps sentinel2B even when satellite becomes "S2".
        this.setSpacecraftDefinition();

        // The first digit found decides the group; "S5P" contains no 1, 2 or 3 and stays
        // unchanged.
        if (this.showAsConstellation == 1) {
            if (this.satellite.contains("1")) {
                this.satellite = "S1";
            } else if (this.satellite.contains("2")) {
                this.satellite = "S2";
            } else if (this.satellite.contains("3")) {
                this.satellite = "S3";
            }
        }

        this.timestamp = timestamp;
        this.userAction = userAction;

        // userAction "now" in any case wins and stores "NOW", keeping the passed timestamp. If
        // every source is empty or 0, timestampString keeps its earlier value.
        if (userAction.toLowerCase().equals("now")) {
            this.timestampString = userAction.toUpperCase();
        } else if (!timestampString.equals("")) {
            this.timestampString = timestampString;
            if (!timestampString.equals("NOW")) {
                // Parsed with the pattern chosen for the display mode above; a string that does
                // not match leaves 0 in timestamp.
                this.timestamp = convertDateStringToLong(timestampString, this.dateFormat);
            }
        } else if (timestamp != 0L) {
            // Used only when no string was given; the number is formatted in UTC with the
            // section's pattern.
            this.timestampString = convertDateLongToString(timestamp, this.dateFormat);
        }

        // A null window keeps the current value; e.g. "12 hours" becomes "12_hours", the form that
        // isValidAppState accepts.
        if (timeWindow != null) {
            this.timeWindow = timeWindow.replace(" ", "_");
        }

        this.cameraLatitude = cameraLatitude;
        this.cameraLongitude = cameraLongitude;
        this.cameraTilt = cameraTilt;
        this.cameraHeading = cameraHeading;
        this.cameraRange = cameraRange;
        this.productType = productType;
        this.POIlatitude = POIlatitude;
        this.POIlongitude = POIlongitude;
        this.colorPalette = colorPalette;
    }

    public void setTimeWindow(String timeWindow) {
        this.timeWindow = timeWindow;
    }

    /**
     * -1 marks an unset timestamp and always yields "NOW". Otherwise the timestamp is formatted in
     * UTC with the section's dateFormat, as setStateFromWWW does, so 1551398400000 with the
     * tracking pattern gives "2019-03-01T00:00:00".
     */
    public void setTimestampString(Boolean setNow) {

        if (setNow || timestamp == -1L) {
            timestampString = "NOW";
        } else {
            // Uses whichever dateFormat the last section-based call left, so the result depends on
            // which method ran before.
            timestampString = convertDateLongToString(timestamp, this.dateFormat);
        }
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }

    /**
     * The order here defines the parcel layout read by the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(sectionName);
        dest.writeString(satellite);
        // writeInt unboxes the Integer, so showAsConstellation must be set before parcelling; the
        // no-arg constructor leaves it null.
        dest.writeInt(showAsConstellation);
        dest.writeLong(timestamp);
        dest.writeString(timestampString);
        dest.writeString(timeWindow);
        dest.writeString(cameraLatitude);
        dest.writeString(cameraLongitude);
        dest.writeString(cameraTilt);
        dest.writeString(cameraHeading);
        dest.writeString(cameraRange);
        dest.writeString(productType);
        dest.writeString(POIlatitude);
        dest.writeString(POIlongitude);
        dest.writeString(colorPalette);
        dest.writeString(displayMode);
        dest.writeString(userAction);
    }
}
