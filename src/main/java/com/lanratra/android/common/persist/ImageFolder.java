package com.lanratra.android.common.persist;

import java.io.Serializable;

/**
 * One image folder of the system album: its path, a sample image and the image count. The name is
 * the last segment of the path.
 */
public class ImageFolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dir;
    private String firstImagePath;
    private int count;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getName() {
        return dir == null ? null : dir.substring(dir.lastIndexOf('/') + 1);
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
