/*
 * Checks that ConnectTask and then ReportTask copy the client state fields of
 * com.igexin.push.core.g into the shared g store, with key 2 kept as plain UTF-8 and keys 1 and 20
 * encrypted with EncryptUtils.
 */
package com.igexin.push.core.b;

import com.igexin.push.util.EncryptUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** The app's ConnectTask and ReportTask (in the push SDK's package) write into the push SDK stand-in's store. */
@RunWith(RobolectricTestRunner.class)
public class PushTasksTest {

    private static String plain(int key) {
        return new String(g.a().get(key), StandardCharsets.UTF_8);
    }

    private static String decrypted(int key) {
        return new String(EncryptUtils.getBytesDecrypted(g.a().get(key)), StandardCharsets.UTF_8);
    }

    @Test
    public void connectThenReportStoreClientValues() {
        // g.a() always returns the same static instance, so the table is cleared first to keep out
        // values left by other tests.
        g.a().table().clear();
        com.igexin.push.core.g.y = "cid-1";
        com.igexin.push.core.g.q = 42L;
        com.igexin.push.core.g.r = "sess-a";
        new ConnectTask(g.a()).a();
        assertEquals("cid-1 42 sess-a", plain(2) + " " + decrypted(1) + " " + decrypted(20));

        // y is left as it is, so key 2 must still read cid-1 after the report task.
        com.igexin.push.core.g.q = 43L;
        com.igexin.push.core.g.r = "sess-b";
        new ReportTask(g.a()).a();
        assertEquals("cid-1 43 sess-b", plain(2) + " " + decrypted(1) + " " + decrypted(20));
    }
}
