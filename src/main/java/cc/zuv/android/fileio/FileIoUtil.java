package cc.zuv.android.fileio;

import java.io.File;

public class FileIoUtil {

    /**
     * Creates the folder and any missing parents; true when it exists afterwards.
     */
    public static boolean makeFolder(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
