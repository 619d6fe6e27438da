/*
 * Computes a file's MD5 by streaming its bytes through MessageDigest in 8 KB blocks, then
 * hex-encodes the digest with DigestCoder.
 */
package com.lanratra.android.common.ui.utility;

import cc.zuv.utility.DigestCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodecUtils {

    /**
     * Lower-case hex MD5 of the file's bytes, null when it cannot be read.
     */
    public static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of file, and only the len bytes actually read are fed to the
            // digest.
            while ((len = in.read(buf)) != -1) {
                md.update(buf, 0, len);
            }
            return DigestCoder.getHexString(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
