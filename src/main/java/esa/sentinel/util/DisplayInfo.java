/*
 * Diagnostic helper that reads the application's display configuration and shows it as a short
 * toast. It reports the screen size class, the density in dpi with its bucket name, and the
 * density scale factor, each on its own line.
 */
package esa.sentinel.util;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import esa.sentinel.SentinelApplication;
import esa.sentinel.dialogs.ToastHelper;

public class DisplayInfo {

    /**
     * Taken when the class loads, so the application instance must already exist then.
     */
    private static SentinelApplication app = SentinelApplication.getInstance();

    public static void logScreenInfo() {
        StringBuilder builder = new StringBuilder();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();

        builder.append("Screen size: ");
        String screenSize = "can't determine";
        // Masking keeps only the size bits of screenLayout; XLARGE and any other value fall to the
        // default branch.
        int screen_size = app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screen_size) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = "Large screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = "Normal screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = "Small screen";
                break;
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                screenSize = "Undefined screen";
                break;
            default:
                screenSize = "can't determine";
                break;
        }

        builder.append(screenSize);

        builder.append("\nScreen density: ");
        builder.append(metrics.densityDpi + " - ");
        // There is no default branch: a dpi with no case here, such as 420, shows as "420 - " with
        // no label, while 480 gives "480 - XXHDPI".
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                builder.append("HDPI");
                break;
            case DisplayMetrics.DENSITY_LOW:
                builder.append("LDPI");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                builder.append("MDPI");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                builder.append("XHDPI");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                builder.append("XXHDPI");
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                builder.append("XXXHDPI");
                break;
            case DisplayMetrics.DENSITY_TV:
                builder.append("TV");
                break;
        }

        // Density is the scale relative to 160 dpi, for example 3.0 on a 480 dpi screen.
        builder.append("\nDensity scale: ").append(metrics.density);

        ToastHelper.showShort(builder.toString());
    }

}
