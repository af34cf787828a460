package esa.sentinel.data.http;

/**
 * Manifest with a version number and a nested common-files section, read only through getters.
 */
public class ManifestInfo {
    @b.c.c.w.c_2("commonFiles")
    private ManifestInfo.CommonFiles commonFiles;

    @b.c.c.w.c_2("version")
    private int version;

    public ManifestInfo.CommonFiles getCommonFiles() {
        return commonFiles;
    }
    public int getVersion() { return version; }

    public static class CommonFiles {

        public int getCount() {
            throw null;
        }
    }

}
