/*
 * Maps a JSON manifest through Gson's SerializedName keys: version fills an int, and commonFiles
 * is a nested object with a count and a list of file names. Keys absent from the JSON leave 0 or
 * null.
 */
package esa.sentinel.data.http;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ManifestInfo {
    @SerializedName("commonFiles")
    private ManifestInfo.CommonFiles commonFiles;

    @SerializedName("version")
    private int version;

    public ManifestInfo.CommonFiles getCommonFiles() {
        return commonFiles;
    }
    public int getVersion() { return version; }

    public static class CommonFiles {
        @SerializedName("count")
        private int count;

        @SerializedName("files")
        private List<String> files;

        public int getCount() {
            return count;
        }
        public List<String> getFiles() { return files; }
    }

}
