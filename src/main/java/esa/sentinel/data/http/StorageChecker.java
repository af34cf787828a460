/*
 * Returns true only when the external storage state equals MEDIA_MOUNTED; read-only mounts and all
 * other states give false.
 */
package esa.sentinel.data.http;

import android.os.Environment;

public class StorageChecker {
    public boolean isExternalStorageMounted() {
        boolean allowed = false;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) allowed = true;
        return allowed;
    }
}
