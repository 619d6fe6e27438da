/*
 * Drives the app under Robolectric through a signed-in parent's home page and profile screen,
 * checking what each screen shows and where each tap leads. Every test signs in through a driver
 * and accepts the convention screen to reach the home page; the profile helper goes one step
 * further. The driver and the test share the application object, so the token, logged-on user and
 * stored notices it holds carry across steps, and the test's own HTTP calls send whatever token
 * the app holds at that moment. Waiting helpers poll because the app fills its screens
 * asynchronously, and the local server is stopped after each test.
 */
package com.android.xbdedu.tongxinfamily;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cc.zuv.lang.StringUtils;
import cc.zuv.utility.DigestCoder;

import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.persist.TSquareNew;
import com.android.xbdedu.tongxinfamily.ui.activity.THomePageActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.TUserLogonActivity;
import com.lanratra.android.common.persist.NoticeMessage;
import com.lanratra.android.common.persist.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7-11: home page, profile, change avatar, change password, quit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeProfileTest {

    /**
     * Base of the local test server; the test's own requests and every expected web page URL are
     * built on it.
     */
    private static final String WEB = "http://127.0.0.1:8686";
    /**
     * The application under test, shared with every driver, so the token and logged-on user the
     * app stores can be read and changed here.
     */
    private final MyKidApplication app = (MyKidApplication) RuntimeEnvironment.getApplication();

    @After
    public void end() {
        // Stopping the server after each test lets the next test start with fresh server state.
        AppDriver.stopServer();
    }

    /** A call to the stand-in server with the signed-in user's token. */
    private String call(String method, String path, String form) throws IOException {
        // The token header carries the app's current token, so a call made after sign-out, or
        // after the token was swapped, is sent with that value.
        HttpURLConnection c = (HttpURLConnection) new URL(WEB + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("token", app.getToken());
        // A null form means no request body, which is how the GET calls are made.
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request; HttpURLConnection throws IOException here
        // for an error status instead of returning the body.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private void boxGift(String title) throws IOException {
        // Creates a gift with the given title on the server with recvuserids 2002 and boxid 1; the
        // home tests then expect the last one created at the top of the square list.
        call("POST", "/txjy/101/presents", "title=" + URLEncoder.encode(title, "UTF-8") + "&content=c&recvuserids=2002&boxid=1");
    }

    private AppDriver home() throws IOException {
        // Signs in, accepts the convention screen and waits until the home page is on top.
        AppDriver d = new AppDriver().signIn("parent1", "123456");
        d.click("bt_convention_agree");
        on(d, "THomePageActivity");
        return d;
    }

    private AppDriver profile() throws IOException {
        AppDriver d = home();
        d.click("mv_home_user");
        on(d, "TProfileActivity");
        // Waiting for the gift counter to read "2/1" ensures the profile summary has loaded before
        // a test reads any other counter.
        expect(d, "tv_profile_gift", "2/1");
        return d;
    }

    private static String text(AppDriver d, String id) {
        return ((TextView) d.view(id)).getText().toString();
    }

    /** Waits (up to 5 s) for what the app computes: a text, a toast, a screen. */
    private static void expect(AppDriver d, String id, String want) {
        // Stops as soon as the text matches; if it never does, the assert after the loop reports
        // the last text seen.
        for (int i = 0; i < 50 && !want.equals(text(d, id)); i++) d.waitFor(100);
        assertEquals(want, text(d, id));
    }

    private static void toast(AppDriver d, String want) {
        // Same polling as expect, but against the most recent toast the driver saw.
        for (int i = 0; i < 50 && !want.equals(d.lastToast()); i++) d.waitFor(100);
        assertEquals(want, d.lastToast());
    }

    private static void on(AppDriver d, String screen) {
        // Same polling, against the name of the screen on top.
        for (int i = 0; i < 50 && !screen.equals(d.currentName()); i++) d.waitFor(100);
        assertEquals(screen, d.currentName());
    }

    /** Clicks id, expects a web page with that title and URL, closes it. */
    private void page(AppDriver d, String id, String title, String url) {
        // No polling here: the web viewer must already be on top once the click returns.
        d.click(id);
        assertEquals("WebViewer", d.currentName());
        assertEquals(title, text(d, "label_tv_title"));
        // Robolectric's WebView shadow records the URL the screen asked to load, so no page is
        // fetched.
        assertEquals(url, shadowOf((WebView) d.view("wv_webviewer")).getLastLoadedUrl());
        back(d);
    }

    private static void back(AppDriver d) {
        // Finishing the top activity and then calling follow leaves the screen beneath it on top,
        // which the callers' next assertions depend on.
        d.current().finish();
        d.follow();
    }

    private static boolean shown(String uri) {
        // True once the image loader's memory cache holds at least one bitmap for the URI, meaning
        // it was decoded for display.
        return !MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache()).isEmpty();
    }

    /**
     * Two gifts are created after sign-in but before the convention is accepted, so the home
     * page's first load already includes them.
     */
    @Test
    public void homeShowsUserSquareAndGiftPages() throws Exception {
        AppDriver d = new AppDriver().signIn("parent1", "123456");
        boxGift("g4");
        boxGift("g5");
        d.click("bt_convention_agree");
        on(d, "THomePageActivity");
        assertEquals("王小明妈妈", text(d, "tv_home_name"));
        ListView list = (ListView) d.view("lv_home_message");
        // Waits until the square list has rows and the app has a message URL, up to 50 rounds of
        // 100 ms.
        for (int i = 0; i < 50 && (list.getAdapter().getCount() == 0 || StringUtils.IsEmpty(app.getUrl_message())); i++) d.waitFor(100);
        // The default user logo drawable must have gone through the image loader.
        assertTrue(shown("drawable://" + R.mipmap.icon_userlogo_default));
        // Four rows, with g5, the gift created last, first: the list runs newest first.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("王小明妈妈把礼物《g5》放进了「春游」", ((TSquareNew) list.getAdapter().getItem(0)).getMessage());
        String gifts = WEB + "/web/gifts/101/1001/";
        page(d, "bt_home_check", "礼物时间轴", gifts + "timeline");
        page(d, "ll_home_message", "广场", WEB + "/web/square/101");
        // Granted only at this point; the two pages checked before open without these permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        page(d, "mv_home_master", "园长妈妈有话说", gifts + "master");
        d.click("bt_home_make");
        assertEquals("TSendGiftActivity", d.currentName());
        // The make button opens the send screen and hands it the timeline URL as showUrl.
        assertEquals(gifts + "timeline", d.current().getIntent().getStringExtra("showUrl"));
    }

    /**
     * 120 unread notices of type 104 plus one of type 105 are stored, yet the badge reads "99"
     * after a refresh, so the count shown stops at 99.
     */
    @Test
    public void pullToRefreshReloadsSquareAndBadges() throws Exception {
        AppDriver d = home();
        boxGift("g6");
        for (int i = 0; i < 120; i++) app.addNoticeMessage(notice(104));
        app.addNoticeMessage(notice(105));
        SwipeRefreshLayout pull = (SwipeRefreshLayout) d.view("sr_home_page");
        // The spinner is set by hand before onRefresh is called directly, as a pull would; the
        // assert below checks the app turns it off when loading ends.
        pull.setRefreshing(true);
        ((THomePageActivity) d.current()).onRefresh();
        expect(d, "tv_home_tip", "99");
        ListView list = (ListView) d.view("lv_home_message");
        // Waits for at least four rows, so g6 has arrived before the first row is read.
        for (int i = 0; i < 50 && list.getAdapter().getCount() < 4; i++) d.waitFor(100);
        assertEquals("王小明妈妈把礼物《g6》放进了「春游」", ((TSquareNew) list.getAdapter().getItem(0)).getMessage());
        assertFalse(pull.isRefreshing());
        assertTrue(d.view("iv_home_tip").isShown());
        d.click("bt_home_check");
        back(d);
        assertEquals("0", text(d, "tv_home_tip"));
        // Opening the timeline page resets the badge to "0" and leaves no type-104 notice with
        // state 0.
        assertTrue(app.getDbHelper().findAllByWhere(NoticeMessage.class, "ot=104 AND state=0").isEmpty());
    }

    /**
     * Only ot and oi are set; every other field keeps its default.
     */
    private static NoticeMessage notice(int ot) {
        NoticeMessage m = new NoticeMessage();
        m.setOt(ot);
        m.setOi(1);
        return m;
    }

    /**
     * A token the server rejects must send the user to sign-in, clear the stored token to "" and
     * turn off auto login.
     */
    @Test
    public void badTokenSendsUserBackToSignIn() throws Exception {
        AppDriver d = home();
        app.setToken("stale");
        ((THomePageActivity) d.current()).onRefresh();
        on(d, "TUserLogonActivity");
        assertEquals("", app.getToken());
        assertFalse(app.getLogonUser().isAutoLogin());
    }

    @Test
    public void profileShowsCountsLinksAndSwitches() throws Exception {
        AppDriver d = new AppDriver().signIn("parent1", "123456");
        // An extra gift to user 2003 is sent before the home page loads, so the profile gift
        // counter reads "2/2" here instead of the helper's "2/1".
        call("POST", "/txjy/101/presents", "title=t&content=c&recvuserids=2003");
        d.click("bt_convention_agree");
        on(d, "THomePageActivity");
        d.click("mv_home_user");
        expect(d, "tv_profile_gift", "2/2");
        assertEquals("2/1", text(d, "tv_profile_praise"));
        expect(d, "tv_profile_get", "2");
        assertEquals("0", text(d, "tv_profile_mygift"));
        assertEquals("2", text(d, "tv_profile_send"));
        // The profile summary is also cached as JSON in the shared preferences file, under the key
        // usersummary.
        assertTrue(app.getSharedPreferences(com.lanratra.android.common.IConfig.SHARE_PREF_FILENAME, 0).getString("usersummary", "").contains("\"presentsendnum\":2"));
        assertEquals("王小明妈妈", app.getLogonUser().getUserRealName());
        String gifts = WEB + "/web/gifts/101/1001/";
        page(d, "rl_profile_mygift", "自己的礼物", gifts + "mine");
        page(d, "rl_profile_send", "发出的礼物", gifts + "sent");
        page(d, "rl_profile_get", "收到的礼物", gifts + "recv");

        d.click("iv_setting_notifymanage");
        toast(d, "消息通知已关闭");
        // Turning notifications off is sent to the server; reading the push setting back shows key
        // "999" set to false.
        assertTrue(call("GET", "/push/enable/pager_summary", null).contains("\"999\":false"));

        d.click("rl_profile_privacy");
        assertEquals("ProfilePrivacyActivity", d.currentName());
        // The privacy screen gets the server's privacy page URL in its url extra.
        assertEquals(WEB + "/web/privacy", d.current().getIntent().getStringExtra("url"));
        back(d);
        d.click("rl_profile_convention");
        assertEquals("ProfileConventionActivity", d.currentName());
        back(d);
        d.click("rl_profile_aboutus");
        assertEquals("ProfileCopyRightsActivity", d.currentName());
        assertEquals("童心家园", text(d, "tv_copyrights_appname"));
        // The about screen's version text includes the build's version name.
        assertTrue(text(d, "tv_copyrights_version").contains(BuildConfig.VERSION_NAME));
    }

    /**
     * From the profile, the camera option is opened and cancelled, then an album pick is answered
     * with a generated 600x400 PNG, cropped, uploaded and shown as the new logo.
     */
    @Test
    public void albumPictureIsCroppedUploadedAndShown() throws Exception {
        AppDriver d = profile();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,           // what API 29+ asks for
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        d.allowPermissions = false;
        d.click("mv_profile_user");
        assertEquals("ProfileChangeLogoDialogActivity", d.currentName());
        d.click("bt_changelogo_camera");
        assertEquals("ProfileCameraActivity", d.currentName());
        d.click("bt_profilecamera_cancel");
        assertEquals("ProfileChangeLogoDialogActivity", d.currentName());

        File png = new File(app.getFilesDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 600x400 bitmap, wider than tall, so the 400x400 result checked later can only come
            // from the crop.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        d.click("bt_changelogo_album");
        // The album button must have left the app; the newest entry in the driver's outside list
        // is that request.
        Intent pick = d.outside.get(d.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Activity dialog = d.current();
        // Hands the dialog a result as if the picker had returned the PNG's file URI.
        shadowOf(dialog).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        d.follow();
        assertEquals("ProfileCutPicturesActivity", d.currentName());
        d.click("bt_cutpictures_use");
        toast(d, "头像修改成功");
        assertEquals("TProfileActivity", d.currentName());
        String fileid = app.getLogonUser().getUserLogoURL();
        // The server's summary now names the uploaded file, the same id the app stores as the
        // user's logo URL.
        assertTrue(call("GET", "/txjy/101/presents/summary", null).contains("\"headfile\":\"" + fileid + "\""));
        Bitmap logo = android.graphics.BitmapFactory.decodeStream(new URL(app.getFileURL(fileid, 1)).openStream());
        assertEquals(400, logo.getWidth());
        assertEquals(400, logo.getHeight());
        // Waits until the image loader has decoded the new logo for display.
        for (int i = 0; i < 50 && !shown(app.getFileURL(fileid, 1)); i++) d.waitFor(100);
        assertTrue(shown(app.getFileURL(fileid, 1)));
    }

    private static String md5(String s) {
        // Hex MD5 of the text, the same form the app stores as the user's encrypted password.
        return DigestCoder.getHexString(DigestCoder.Digest("MD5", s));
    }

    private void changePassword(AppDriver d, String old, String new1, String new2) {
        d.type("et_nowpassword_changepassword", old);
        d.type("et_newpassword_changepassword", new1);
        d.type("et_repeatinput_changepassword", new2);
        // Fills old password, new password and repeat, then taps confirm.
        d.click("bt_determine_changepassword");
    }

    /**
     * After a successful change the stored hash is the MD5 of the new password, and a fresh
     * sign-in screen accepts it.
     */
    @Test
    public void changedPasswordIsTheNextSignIns() throws Exception {
        AppDriver d = profile();
        d.click("rl_profile_chgpad");
        changePassword(d, "123456", "abc12345", "abc12345");
        toast(d, "密码修改成功");
        on(d, "TProfileActivity");
        assertEquals(md5("abc12345"), app.getLogonUser().getUserEncpass());

        // The first driver is closed before a second one launches the sign-in screen on its own.
        d.close();
        AppDriver again = new AppDriver();
        again.launch(TUserLogonActivity.class, null);
        again.type("et_logon_account", "parent1");
        again.type("et_logon_password", "abc12345");
        again.click("bt_logon_login");
        on(again, "THomePageActivity");
    }

    /**
     * Each toast is read at once, without polling, so every rule here is decided without waiting
     * on the server. "abc12" has 5 characters, one too few; "abcdefghijklmnopq" has 17, one too
     * many; afterwards the screen stays open and the stored hash is still MD5 of "123456".
     */
    @Test
    public void passwordRulesStopBeforeTheServer() throws Exception {
        AppDriver d = profile();
        d.click("rl_profile_chgpad");
        changePassword(d, "123456", "abc12", "abc12");
        assertEquals("请确认密码长度不小于6位", d.lastToast());
        changePassword(d, "123456", "abcdefghijklmnopq", "abcdefghijklmnopq");
        assertEquals("请确认密码长度不大于16位", d.lastToast());
        changePassword(d, "123456", "abc12345", "abc12346");
        assertEquals("两次输入密码不一致", d.lastToast());
        changePassword(d, "654321", "abc12345", "abc12345");
        assertEquals("原有密码错误", d.lastToast());
        assertEquals("ProfilePasswordSetupActivity", d.currentName());
        assertEquals(md5("123456"), app.getLogonUser().getUserEncpass());
    }

    /**
     * Confirming quit empties the driver's screens, clears the token to "" and turns off auto
     * login.
     */
    @Test
    public void quitSignsOutAndClosesEveryScreen() throws Exception {
        AppDriver d = profile();
        String token = app.getToken();
        d.click("rl_profile_quit");
        d.click("bt_exit_determineexit");
        assertTrue(d.screens.isEmpty());
        assertEquals("", app.getToken());
        User user = app.getLogonUser();
        assertFalse(user.isAutoLogin());
        // The old token is put back only so that call sends it; the server now answers it with
        // errcode 1006.
        app.setToken(token);
        assertTrue(call("GET", "/push/enable/pager_summary", null).contains("\"errcode\":1006"));
    }
}
