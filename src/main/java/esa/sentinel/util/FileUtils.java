/*
 * File helpers built around the app's external files directory and its assets. The three directory
 * paths are fixed when the class loads, from getExternalFilesPath. If external storage is
 * unavailable at that moment, they begin with a bare separator. The two readers join all lines
 * without line terminators and, on a read error, return what was read so far instead of throwing.
 */
package esa.sentinel.util;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import esa.sentinel.SentinelApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils {
    private static final String TAG = "FileUtils";

    private static boolean debug = SentinelApplication.isDebuggable();

    private static SentinelApplication app = SentinelApplication.getInstance();

    /**
     * With external storage missing, getExternalFilesPath returns "" and this becomes
     * "/acquisition_plan".
     */
    public static final String acquisitionPlanDir = getExternalFilesPath() + File.separator + "acquisition_plan";
    public static final String pinpointFilesDir = getExternalFilesPath() + File.separator + "pinpoint_files";
    /**
     * Ends with a separator so callers can append a relative file name directly.
     */
    public static final String dynamicContentDir = getExternalFilesPath() + File.separator + "dynamic_content" + File.separator;

    /**
     * Returns the text after the last '/': "a/b/c.txt" gives "c.txt", "c.txt" is returned
     * unchanged, and with a trailing slash, as in "a/b/", the whole input comes back.
     */
    public static String getBaseName(String in) {

        int index = in.lastIndexOf('/');

        if (index == -1) {
            return in;
        }

        if (index != in.length() - 1) {
            return in.substring(index + 1);
        }

        return in;
    }

    /**
     * True when the directory exists or was created, with missing parents created too; false if
     * the path is an existing file or mkdirs fails.
     */
    public static boolean ensureDirectory(File directory) {

        if (directory.exists()) {
            return directory.isDirectory();
        }

        return directory.mkdirs();
    }

    /**
     * Get parent dir for all external type files
     */
    public static String getExternalFilesPath() {
        // getExternalFilesDir returns null when shared storage is not available.
        @Nullable File file = app.getExternalFilesDir(null);

        return file != null ? file.getAbsolutePath() : "";
    }

    /**
     * Read content of asset file
     */
    public static String readAssetFile(@NonNull String fileName) {
        // TextUtils.isEmpty also returns true for null, so null and "" both give null here rather
        // than an empty string.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Asset bytes are decoded as UTF-8.
            reader = new BufferedReader(new InputStreamReader(app.getAssets().open(fileName), "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so "a\nb" comes back as "ab".
                buffer.append(line);
            }
        } catch (IOException errorMessage) {
            // The error is only logged: a missing asset yields "", and a failure mid-read yields
            // the partial text.
            if (debug) {
                Log.i(TAG, "Error reading file " + fileName + " errorMessage: " + errorMessage.getMessage());
            }
        } finally {
            //Close the Reader
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException errorMessage) {
                    if (debug) {
                        Log.i(TAG, "Error closing file reader for " + fileName + " errorMessage: " + errorMessage.getMessage());
                    }
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Read content of a file
     */
    public static String readFile(File file) {
        // Returned unchanged for a missing path or a directory.
        String result = "";

        if (file.exists()) {
            if (!file.isFile()) {
                return result;
            }

            StringBuilder buffer = new StringBuilder();
            BufferedReader reader = null;
            try {
                // FileReader decodes with the platform default charset.
                reader = new BufferedReader(new FileReader(file));

                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
            } catch (Exception e) {
                // Any exception, not only I/O, is caught here; the lines read so far are still
                // returned.
                e.printStackTrace();
            } finally {
                //Close the Reader
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }

            result = buffer.toString();
        }

        return result;
    }
}
