package com.lanratra.android.common.ui.utility;

import android.graphics.Bitmap;

import com.lanratra.android.common.IConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {

    private static final Logger logger = LoggerFactory.getLogger(ImageUtils.class);

    /**
     * Writes the bitmap to path as JPEG, scaled down to fit maxWidth x maxHeight (either way round)
     * and at the highest quality from IConfig.IMAGE_COMPRESS_MAX_QUALITY down, in steps of 10,
     * that keeps the file within maxSize bytes. Returns false when nothing was written.
     */
    public static boolean compress(Bitmap bitmap, String path, float maxWidth, float maxHeight, int maxSize) {
        if (bitmap == null || path == null) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min(1f, Math.min(Math.max(maxWidth, maxHeight) / Math.max(w, h),
                Math.min(maxWidth, maxHeight) / Math.min(w, h)));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)), true) : bitmap;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = IConfig.IMAGE_COMPRESS_MAX_QUALITY;
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxSize && quality > 10) {
            quality -= 10;
            out.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (scaled != bitmap) {
            scaled.recycle();
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
            return true;
        } catch (IOException e) {
            logger.error("compress " + path, e);
            return false;
        }
    }
}
