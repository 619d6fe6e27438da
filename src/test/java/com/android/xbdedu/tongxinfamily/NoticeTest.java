/*
 * Checks how a notice message becomes a stored row, a home-page badge and a system notification,
 * and which screen a tap on that notification opens; it also checks the web viewer and how the
 * application picks its web server URL. Notices enter through
 * NotificationProcessorUtil.saveMessage, and notifications are read back through Robolectric's
 * NotificationManager shadow, whose saved pending intents give the tap target without firing it.
 * The local server is stopped after each test.
 */
package com.android.xbdedu.tongxinfamily;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.ui.activity.THomePageActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.WebViewer;
import com.android.xbdedu.tongxinfamily.util.NotificationProcessorUtil;
import com.lanratra.android.common.persist.NoticeMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 23, 24, 29: notices, web pages, application calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeTest {

    /**
     * Gift detail page on the local server; the tests append the gift id.
     */
    private static final String DETAIL = "http://127.0.0.1:8686/txjymobile/#/container/giftdetail/";
    private final MyKidApplication app = (MyKidApplication) RuntimeEnvironment.getApplication();

    @After
    public void end() {
        AppDriver.stopServer();
    }

    /**
     * Fixed head and message, which become the notification's title and text that the first test
     * compares.
     */
    private static NoticeMessage notice(int ot, long oi, long presentid) {
        NoticeMessage m = new NoticeMessage();
        m.setOt(ot);
        m.setOi(oi);
        m.setPresentid(presentid);
        m.setHead("新礼物");
        m.setMsg("刘老师送来礼物");
        return m;
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The screen a tap on the newest notification opens. */
    private Intent tapOfLast() {
        List<Notification> all = shown();
        // The manager's list is in posting order, so its last entry is the newest notification.
        return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
    }

    private static String text(AppDriver d, String id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    /**
     * A type-104 notice is stored unread, raises the badge to "1" and posts a notification;
     * tapping it opens that gift's detail, marks it read and, back home, the badge reads "0".
     */
    @Test
    public void noticeIsStoredBadgedAndItsTapOpensTheGiftAsRead() throws Exception {
        AppDriver d = new AppDriver().signIn("parent1", "123456");
        d.click("bt_convention_agree");
        // Waits until the app knows the user's gift URL, since the detail link a notice gets
        // depends on it (see the next test).
        for (int i = 0; i < 50 && app.getUrl_userGift().isEmpty(); i++) d.waitFor(100);
        new NotificationProcessorUtil(app).saveMessage(notice(104, 2, 0));
        // Lets the home page redraw its badge after the notice is saved.
        d.follow();
        assertEquals("1", text(d, "tv_home_tip"));
        NoticeMessage saved = app.getDbHelper().findAllByWhere(NoticeMessage.class, "ot=104 AND state=0").get(0);
        // The notification is posted under the stored row's id, so each stored notice has a
        // notification of its own.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(saved.getId());
        assertEquals("新礼物", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("刘老师送来礼物", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebViewer.class.getName(), tap.getComponent().getClassName());
        // The row id travels with the tap so the viewer knows which notice to mark read.
        assertEquals(saved.getId(), tap.getIntExtra("WEBVIEW.MESSAGEID", 0));

        // Starts the saved intent from the current screen, as a tap on the notification would.
        d.current().startActivity(tap);
        d.follow();
        assertEquals("礼物详情", text(d, "label_tv_title"));
        assertEquals(DETAIL + 2, shadowOf((WebView) d.view("wv_webviewer")).getLastLoadedUrl());
        assertTrue(app.getDbHelper().findAllByWhere(NoticeMessage.class, "state=0").isEmpty());
        d.click("main_title_bar_left_txt");
        assertEquals("THomePageActivity", d.currentName());
        assertEquals("0", text(d, "tv_home_tip"));
    }

    @Test
    public void noticeTapTargetFollowsItsType() {
        NotificationProcessorUtil util = new NotificationProcessorUtil(app);
        util.saveMessage(notice(111, 0, 8));                          // no gift URL yet: the web server's
        // With no gift URL yet, a type-111 notice's link is built from the web server URL and the
        // presentid, 8.
        assertEquals(app.getWebServerUrl() + "/txjymobile/#/container/giftdetail/8", tapOfLast().getStringExtra("WEBVIEW.URL"));
        // Once a gift URL is set, links point at the local detail page: type 111 takes presentid
        // (9), type 105 takes oi (7).
        app.setUrl_userGift("http://127.0.0.1:8686/web/gifts/101/1001/timeline");
        util.saveMessage(notice(111, 0, 9));
        assertEquals(DETAIL + 9, tapOfLast().getStringExtra("WEBVIEW.URL"));
        util.saveMessage(notice(105, 7, 0));
        assertEquals(DETAIL + 7, tapOfLast().getStringExtra("WEBVIEW.URL"));
        util.saveMessage(notice(101, 3, 0));
        // Type 101 opens the home page with openIndex 1 and FLAG_ACTIVITY_CLEAR_TOP; type 102 asks
        // for openIndex 2.
        Intent home = tapOfLast();
        assertEquals(THomePageActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("openIndex", 0));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        util.saveMessage(notice(102, 3, 0));
        assertEquals(2, tapOfLast().getIntExtra("openIndex", 0));
        util.saveMessage(notice(104, 0, 0));
        // A type-104 notice with oi 0 yields an intent that names no component.
        assertNull(tapOfLast().getComponent());
        // Six saves leave six notifications: none replaced an earlier one.
        assertEquals(6, shown().size());
        List<String> urls = new ArrayList<>();                         // each tap opens its own message
        for (Notification n : shown()) urls.add(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("WEBVIEW.URL"));
        // The earlier notifications still carry their own detail URLs after later ones were
        // posted.
        assertTrue(urls.toString(), urls.containsAll(Arrays.asList(DETAIL + 9, DETAIL + 7)));
    }

    @Test
    public void webViewerShowsTitleAndLoadsUrl() {
        AppDriver d = new AppDriver();
        Intent i = new Intent(app, WebViewer.class).putExtra("WEBVIEW.TITLE", "广场").putExtra("WEBVIEW.URL", "http://127.0.0.1:8686/web/square/101");
        d.launch(WebViewer.class, i);
        assertEquals("广场", text(d, "label_tv_title"));
        assertEquals("http://127.0.0.1:8686/web/square/101", shadowOf((WebView) d.view("wv_webviewer")).getLastLoadedUrl());
        // The title bar's left button closes the viewer, and since it was the only screen none are
        // left.
        d.click("main_title_bar_left_txt");
        assertTrue(d.screens.isEmpty());
    }

    @Test
    public void webServerByAppModeAndLauncherIcon() throws Exception {
        // Default app mode; changing the ZUV_APP_MODE meta-data to Release switches the URL with
        // no restart, so the mode is read on each call.
        assertEquals("https://web-dev.eduapp.example", app.getWebServerUrl());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ZUV_APP_MODE", "Release");
        assertEquals("https://www.webportal.example/", app.getWebServerUrl());
        Bitmap icon = app.getNotifierLargeIcon();
        // The large icon for notifications must decode to a bitmap with nonzero size.
        assertTrue(icon.getWidth() > 0 && icon.getHeight() > 0);
    }
}
