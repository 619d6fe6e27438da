package cc.zuv.android.fileio;

import android.os.Environment;

public class StorageUtil {

    /**
     * Absolute path of the external storage root.
     */
    public static String getExtRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
