/*
 * End-to-end Robolectric tests cover start-up and version update, auto and manual sign-in, the
 * privacy pages, password reset and first password, convention consent and client-id reporting.
 * Tests drive the app through AppDriver using view id names and screen class names. Most steps
 * finish asynchronously, so the until helpers poll in 100 ms waits, up to 80 rounds (about 8 s),
 * for a screen or condition before asserting. The stub server is reached through AppDriver.server,
 * some tests alter it before driving the app, and end() stops it after every test. State read
 * across restart() lives in the application object: the logged-on user, the token and the reported
 * client id.
 */
package com.android.xbdedu.tongxinfamily;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.zuv.utility.DigestCoder;

import com.android.xbdedu.tongxinfamily.service.MyKidService;
import com.android.xbdedu.tongxinfamily.ui.activity.TMainerActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.TUserLogonActivity;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.application.MainerApplication;
import com.lanratra.android.common.event.EventGeTuiClientIdReq;
import com.lanratra.android.common.event.EventUserLogonRes;
import com.lanratra.android.common.event.EventUserLogoutReq;
import com.lanratra.android.common.persist.User;
import com.lanratra.android.common.ui.utility.CodecUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-6: app start and update, auto sign-in, sign-in, privacy pages, forgotten/first password, convention. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * This is the application instance the screens use, so the token, user and reported ids read
     * here are the ones the app itself set.
     */
    private final MainerApplication app = (MainerApplication) RuntimeEnvironment.getApplication();
    private final AppDriver d = new AppDriver();

    @After
    public void end() {
        // @After runs even when a test fails, so the server used by the test is always stopped.
        AppDriver.stopServer();
    }

    /**
     * Gives the hex MD5 of the plain password, the form the tests expect getUserEncpass to hold.
     */
    private static String md5(String s) {
        return DigestCoder.getHexString(DigestCoder.Digest("MD5", s));
    }

    /**
     * Waits for the named screen and then asserts it, so a timeout fails with the screen actually
     * reached in the message; returns the driver for chaining.
     */
    private static AppDriver until(AppDriver d, String screen) {
        until(d, () -> screen.equals(d.currentName()));
        assertEquals(screen, d.currentName());
        return d;
    }

    private static void until(AppDriver d, BooleanSupplier done) {
        // Returns silently on timeout after 80 × 100 ms and leaves the failure to the caller's
        // assertion.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) d.waitFor(100);
    }

    /**
     * Writes the consent flag straight into the consentinfo preferences in private mode. It uses a
     * synchronous commit, so the value is stored before the next screen reads it.
     */
    private void consent() {
        app.getSharedPreferences("consentinfo", 0).edit().putBoolean("istxfamilyconsent", true).commit();
    }

    /** Leaves the app (its service runs on) and opens it again from the launcher. */
    private AppDriver restart() {
        d.close();
        d.launch(TMainerActivity.class, null);
        return d;
    }

    private AppDriver logon(String account, String password) {
        // Reuses the login screen when it is already current, so typing replaces the previous
        // attempt's fields; otherwise it opens login fresh.
        if (!"TUserLogonActivity".equals(d.currentName())) d.launch(TUserLogonActivity.class, null);
        d.type("et_logon_account", account);
        d.type("et_logon_password", password);
        d.click("bt_logon_login");
        // A short fixed wait lets local-check toasts and posted work appear before callers read
        // lastToast.
        d.waitFor(300);
        return d;
    }

    /** The version dialog of a start with a newer version on the server, the update button clicked. */
    private AppDriver update() {
        d.launch(TMainerActivity.class, null);
        // The start screen is expected to have started MyKidService before the version dialog
        // appears.
        assertTrue(d.services.containsKey(MyKidService.class.getName()));
        until(d, () -> d.find("bt_version_updata") != null);
        assertTrue(d.texts().contains("发现新版本: v 0.3.1 (build 31)"));
        d.click("bt_version_updata");
        // Stops waiting on either outcome: an intent leaving the app, such as the installer, or a
        // toast, such as the damaged-file one.
        until(d, () -> !d.outside.isEmpty() || d.lastToast() != null);
        return d;
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        // Version code 31 on the server produces the "v 0.3.1 (build 31)" dialog text asserted in
        // update().
        AppDriver.server().setLatestVercode(31);
        update();
        Intent install = d.outside.get(0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The downloaded file must match the stub APK, compared by MD5 of the two files.
        assertEquals(CodecUtils.md5(new File("stubs/server/app-latest.apk")), CodecUtils.md5(apk));
        ProgressBar bar = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.pb_updataprogress);
        // The bar's max is the file length and its progress equals the max, which is why the label
        // reads 100%.
        assertEquals(apk.length(), bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals("完成100%", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_updataprogress_msg)).getText().toString());
        assertEquals("TMainerActivity", d.currentName());
    }

    @Test
    public void damagedDownloadToastsAndGoesOnToLogin() throws Exception {
        AppDriver.server().setLatestVercode(31);
        // With the advertised checksum replaced, the test expects the damaged-file toast, no
        // install intent, and then the login screen.
        AppDriver.server.setLatestMd5("00000000000000000000000000000000");
        update();
        assertEquals("文件有损坏,请重新下载！", d.lastToast());
        assertTrue(d.outside.isEmpty());
        until(d, "TUserLogonActivity");
    }

    @Test
    public void savedUserSignsInOnStart() throws Exception {
        // Agreeing to the convention completes the first sign-in, leaving a saved user for the
        // restart below.
        until(d.signIn("parent1", "123456"), "TConventionActivity").click("bt_convention_agree");
        String token = app.getToken();
        until(restart(), "THomePageActivity");
        // After restart the app signs in by itself and gets a fresh token that is neither empty
        // nor the first one.
        assertFalse(app.getToken().isEmpty() || app.getToken().equals(token));
    }

    @Test
    public void failedAutoSignInOpensLogin() throws Exception {
        d.signIn("parent1", "123456");
        // Stopping the server and clearing the static field makes the auto sign-in request on
        // restart fail, which leads to login and the failure toast.
        AppDriver.server.stop();
        AppDriver.server = null;
        until(restart(), "TUserLogonActivity");
        assertTrue(ShadowToast.showedToast("登录失败:" + IConfig.ERRMSG_REQUEST_FAILURE));
    }

    @Test
    public void consentGateThenSignIn() throws Exception {
        AppDriver.server();
        // Without stored consent, the login tap shows a dialog with the bt_version_* buttons
        // instead of signing in. Cancel keeps the login screen, a second tap shows the dialog
        // again, and its confirm button followed by a third tap signs in.
        logon("parent1", "123456");
        assertNotNull(d.find("bt_version_updata"));
        d.click("bt_version_cancel");
        d.click("bt_logon_login");
        d.click("bt_version_updata");
        assertEquals("TUserLogonActivity", d.currentName());
        d.click("bt_logon_login");
        until(d, "TConventionActivity");
        User u = app.getLogonUser();
        assertEquals("parent1", u.getUserAccount());
        // The stored password is the MD5 hex of the plain one, not the plain text.
        assertEquals(md5("123456"), u.getUserEncpass());
        assertTrue(u.isAutoLogin() && !u.isSimulate() && !app.getToken().isEmpty());
    }

    @Test
    public void emptyFieldsAndWrongPasswordStayOnLogin() throws Exception {
        AppDriver.server();
        consent();
        // The empty account is checked before the password, and each check gives its own toast
        // without leaving login.
        assertEquals("账号不能为空", logon("", "123456").lastToast());
        assertEquals("密码不能为空", logon("parent1", "").lastToast());
        logon("parent1", "654321");
        // The wrong password needs the server's answer, so the failure toast arrives later and is
        // polled for.
        until(d, () -> d.lastToast().startsWith("登录失败"));
        assertEquals("登录失败:密码错误", d.lastToast());
        assertEquals("TUserLogonActivity", d.currentName());
        // No token is kept after a failed sign-in.
        assertTrue(app.getToken().isEmpty());
    }

    @Test
    public void simulatedAccountSignsInAsItsOwnerAndRestartsSimulated() throws Exception {
        AppDriver.server();
        consent();
        // Appending IConfig.USER_ACCOUNT_MARGIK signs in as plain parent1 with the simulate flag
        // set, and that flag survives a restart.
        until(logon("parent1" + IConfig.USER_ACCOUNT_MARGIK, "123456"), "TConventionActivity");
        User u = app.getLogonUser();
        assertEquals("parent1", u.getUserAccount());
        assertTrue(u.isSimulate());
        until(restart(), "TConventionActivity");
        assertTrue(app.getLogonUser().isSimulate());
    }

    @Test
    public void loginLinksShowTheServersPages() throws Exception {
        // Each privacy link must load this base URL plus its own path in the WebView.
        String base = AppDriver.server().getBaseUrl();
        d.launch(TUserLogonActivity.class, null);
        // Gives the login screen time to settle before its spans are read.
        d.waitFor(1000);
        for (String[] link : new String[][]{{"用户协议", "/web/agreement"}, {"权限与隐私政策", "/web/privacy"}}) {
            // Finds the ClickableSpan whose covered text equals the link label and calls its
            // onClick directly, as a tap on that word would.
            Spanned text = (Spanned) ((TextView) d.view("tv_logon_privacy")).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
                if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(link[0]))
                    span.onClick(d.view("tv_logon_privacy"));
            d.follow();
            // The opened screen must be ProfilePrivacyActivity, showing the link label.
            assertEquals("ProfilePrivacyActivity", d.currentName());
            assertTrue(d.texts().contains(link[0]));
            assertEquals(base + link[1], shadowOf((WebView) d.view("wv_privacy_content")).getLastLoadedUrl());
            // The title bar's left text returns to login for the next link.
            d.click("main_title_bar_left_txt");
        }
    }

    @Test
    public void forgottenPasswordIsReplacedAndSignsIn() throws Exception {
        AppDriver.server();
        consent();
        d.launch(TUserLogonActivity.class, null);
        d.click("tv_logon_forget");
        d.type("et_findpass_mobile", "13800000001");
        d.click("bt_findpass_smscode");
        // Waits for the sent toast before asking the stub server for the code it issued to this
        // mobile number.
        until(d, () -> "验证码已发送".equals(d.lastToast()));
        d.type("et_findpass_smscode", AppDriver.server.getSmscode("13800000001"));
        d.type("et_findpass_newpass", "abc123");
        d.type("et_findpass_repeat", "abc123");
        d.click("bt_findpass_submit");
        // Submitting returns to login with a success toast, and the new password then signs in.
        until(d, "TUserLogonActivity");
        assertEquals("密码重置成功", d.lastToast());
        d.type("et_logon_account", "parent1");
        d.type("et_logon_password", "abc123");
        d.click("bt_logon_login");
        until(d, "TConventionActivity");
    }

    @Test
    public void firstPasswordAfterNeedChgPassLogon() throws Exception {
        // parent2's sign-in requires a password change, so the first restart opens the
        // initial-password screen.
        until(d.signIn("parent2", "888888"), "TConventionActivity");
        until(restart(), "UserInitPassActivity");
        d.type("et_initpass_newpass", "new888");
        d.type("et_initpass_repeat", "new888");
        d.click("bt_initpass_submit");
        until(d, "TConventionActivity");
        // The saved password becomes the MD5 of the new one, and the next restart no longer asks
        // for a change.
        assertEquals(md5("new888"), app.getLogonUser().getUserEncpass());
        until(restart(), "TConventionActivity");
    }

    @Test
    public void conventionCancelThenAgree() throws Exception {
        // Cancelling the convention returns to login with isAgreeConvention still false, and the
        // next login asks again.
        until(d.signIn("parent1", "123456"), "TConventionActivity").click("bt_convention_cancel");
        assertEquals("TUserLogonActivity", d.currentName());
        assertFalse(app.getLogonUser().isAgreeConvention());
        // Only the password is retyped, so the account field is expected to still hold parent1.
        d.type("et_logon_password", "123456");
        d.click("bt_logon_login");
        until(d, "TConventionActivity").click("bt_convention_agree");
        until(d, "THomePageActivity");
        assertTrue(app.getLogonUser().isAgreeConvention());
        // Once the convention is agreed, a manual login goes straight to the home screen with no
        // convention step.
        d.close();
        until(logon("parent1", "123456"), "THomePageActivity");
    }

    /** Counts the client id reports the screens ask for. */
    public static class Reports {
        /**
         * Incremented on the posting thread, which is EventBus's default delivery for onEvent.
         */
        int posted;

        public void onEvent(EventGeTuiClientIdReq req) {
            posted++;
        }
    }

    @Test
    public void clientIdIsReportedOnceAndLogoutEndsAutoSignIn() throws Exception {
        until(d.signIn("parent1", "123456"), "TConventionActivity");
        String token = app.getToken(), id = app.getGeTuiClientId();
        // The client id is 32 lowercase hex characters.
        assertTrue(id.matches("[0-9a-f]{32}"));
        // Reporting is asynchronous, so the test waits until the reported id matches; the token
        // reported with it must be the current one.
        until(d, () -> id.equals(app.getReportedClientid()));
        assertEquals(id, app.getReportedClientid());
        assertEquals(token, app.getReportedToken());
        Reports reports = new Reports();                      // the same token and id: no second report
        EventBus.getDefault().register(reports);
        d.launch(TUserLogonActivity.class, null);
        // A logon result posted while login is current must not trigger a client-id report,
        // because the token and id are unchanged.
        EventBus.getDefault().post(new EventUserLogonRes(1, "", false, false));
        d.follow();
        EventBus.getDefault().unregister(reports);
        assertEquals(0, reports.posted);
        // Posting a logout request clears the token and turns off auto sign-in, so a restart lands
        // on login.
        EventBus.getDefault().post(new EventUserLogoutReq(true));
        assertTrue(app.getToken().isEmpty());
        assertFalse(app.getLogonUser().isAutoLogin());
        until(restart(), "TUserLogonActivity");
    }
}
