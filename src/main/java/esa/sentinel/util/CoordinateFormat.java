package esa.sentinel.util;

import esa.sentinel.SentinelApplication;

public class CoordinateFormat {

    private static boolean debug = SentinelApplication.isDebuggable();

    /**
     * Return the latitude info in degrees, minutes and seconds
     *
     * @param decimalLatitude latitude in decimal degrees
     */
    public static String formatLatitude(double decimalLatitude) {

        // Rounds to whole arc seconds first. For example, 48.8584 gives 175890 s, which is
        // 48°51'30".
        int seconds = (int) Math.round(decimalLatitude * 3600);
        // Integer division truncates toward zero, so -0.5 gives 0 degrees. The hemisphere
        // therefore comes from the input's sign, not from degrees.
        int degrees = seconds / 3600;
        seconds = Math.abs(seconds % 3600);
        int minutes = seconds / 60;
        seconds %= 60;

        String s =
            Math.abs(degrees) + "\u00b0" + minutes + "'" + seconds + "\"" + (decimalLatitude >= 0 ? " N" : " S");

        return s;

    }

    /**
     * Return the longitude info in degrees, minutes and seconds
     *
     * @param decimalLongitude longitude in decimal degrees
     */
    public static String formatLongitude(double decimalLongitude) {

        // Same arithmetic as formatLatitude. For example, -2.2945 gives -8260 s, which prints as
        // 2°17'40" W.
        int seconds = (int) Math.round(decimalLongitude * 3600);
        int degrees = seconds / 3600;
        seconds = Math.abs(seconds % 3600);
        int minutes = seconds / 60;
        seconds %= 60;

        String s =
            Math.abs(degrees) + "\u00b0" + minutes + "'" + seconds + "\"" + (decimalLongitude >= 0 ? " E" : " W");

        return s;

    }
}
