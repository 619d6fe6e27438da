/*
 * Starts the app from its launcher screen with no stub server running. It checks that the
 * application is a MyKidApplication, that MyKidService has started, and that the login screen is
 * current after about 2.5 seconds.
 */
package com.android.xbdedu.tongxinfamily;

import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.service.MyKidService;
import com.android.xbdedu.tongxinfamily.ui.activity.TMainerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherWithNoServerOpensLogin() {
        // Stops any server and ends the screens and services left by earlier drivers, so nothing
        // answers requests.
        AppDriver.stopServer();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyKidApplication);
        AppDriver app = new AppDriver();
        app.launch(TMainerActivity.class, null);
        assertTrue(app.services.containsKey(MyKidService.class.getName()));
        app.waitFor(2500);
        assertEquals("TUserLogonActivity", app.currentName());
    }
}
