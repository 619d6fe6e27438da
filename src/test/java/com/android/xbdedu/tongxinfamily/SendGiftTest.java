package com.android.xbdedu.tongxinfamily;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.persist.TGiftHybridImage;
import com.android.xbdedu.tongxinfamily.ui.activity.TProfileActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.TSendGiftActivity;
import com.android.xbdedu.tongxinfamily.util.PlayerTimeUtils;
import com.lanratra.android.common.IConfig;
import com.lanratra.android.common.event.FileUploadResultBatchEvent;
import com.lanratra.android.common.persist.SmartFile;
import com.lanratra.android.common.persist.User;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendGiftTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own driver and nothing the
     * driver keeps carries across tests.
     */
    private final AppDriver app = new AppDriver();
    /**
     * The Robolectric application, cast to the app's class for the user, storage-path and
     * chosen-image accessors used below.
     */
    private final MyKidApplication m = (MyKidApplication) RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Grants the runtime permissions up front so camera, recording and location prompts do not
        // interrupt the flows.
        shadowOf(m).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PlayerTimeUtils.isFastDoubleClick(new View(m));          // a click time of an earlier test's clock
    }

    @After
    public void stop() {
        // Runs after every test, including failed ones, so the next test never finds this test's
        // server still running.
        AppDriver.stopServer();
    }

    private void toGift(String account, String password) throws IOException {
        // The agreement is clicked before the home make button, in that order; the final assert
        // fails fast if this path no longer reaches the send screen.
        app.signIn(account, password);
        app.click("bt_convention_agree");
        app.click("bt_home_make");
        assertEquals("TSendGiftActivity", app.currentName());
    }

    private String text(String id) {
        // Throws ClassCastException if the view under that id is not a TextView.
        return ((TextView) app.view(id)).getText().toString();
    }

    private static byte[] get(String path) throws IOException {
        // A plain HTTP GET whose whole body is read; a status of 400 or more comes out of
        // openStream as an IOException.
        try (InputStream in = new URL("http://127.0.0.1:8686" + path).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String mine() throws IOException {
        // Decoded as UTF-8 so the Chinese titles and box names can be found with contains; 101 is
        // the school id the second test restores.
        return new String(get("/web/gifts/101/1001/mine"), StandardCharsets.UTF_8);
    }

    /** A PNG of side n (noise: large n gives a file over the compress threshold), in the media store. */
    private String image(String path, int n, long modified) throws IOException {
        // Written under Robolectric's external storage root, with parent folders created as
        // needed.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB);
        // Seeding with n gives the same pixels for a given size on every run, and random noise
        // keeps PNG from shrinking it, so side 1100 lands above the compress threshold while side
        // 60 stays far below it.
        Random r = new Random(n);
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) img.setRGB(x, y, r.nextInt());
        ImageIO.write(img, "png", f);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The modified time sets album order: with small at 2000 and big at 1000, newest first
        // puts small at cell 1 and big at cell 2.
        v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        // The album lists only files that have a store entry; the returned path is what grid
        // contents and downloads are compared with.
        m.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f.getPath();
    }

    /** Album: ticks the cells (0 is the camera tile) in this order, then completes. */
    private void pick(int... cells) {
        app.click("iv_send_image");
        // Gives the album screen time to load before its grid is read.
        app.waitFor(300);
        AdapterView<?> g = (AdapterView<?>) app.view("gv_cameraalbum_images");
        // Cells are ticked in argument order, and the first test shows the gift grid keeping that
        // order; each cell view is built anew by the adapter and its check view clicked directly.
        for (int c : cells) g.getAdapter().getView(c, null, g).findViewById(R.id.img_cameraalbum_check).performClick();
        app.click("ll_cameraalbum_complete");
    }

    /** Video dialog, "take": the camera writes the clip where asked (a media store entry of the app's file). */
    private String takeVideo() throws IOException {
        app.click("iv_send_video");
        app.click("bt_video_take");
        // The camera is not run; its intent is taken as the newest outside intent and must be a
        // video capture.
        Intent cam = app.outside.get(app.outside.size() - 1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, cam.getAction());
        // Plays the camera's part by writing four bytes to the output Uri the app asked for,
        // before the result is delivered.
        try (OutputStream out = m.getContentResolver().openOutputStream(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("clip".getBytes(StandardCharsets.UTF_8));
        }
        // The result intent is empty, so the app can only find the clip through the output Uri it
        // chose itself.
        shadowOf(app.current()).receiveResult(cam, Activity.RESULT_OK, new Intent());
        app.follow();
        // The new clip is expected at grid position 0; reading that path back as "clip" proves the
        // grid holds the very file the camera wrote.
        String clip = grid().get(0).substring("video:".length());
        assertEquals("clip", new String(Files.readAllBytes(new File(clip).toPath()), StandardCharsets.UTF_8));
        return clip;
    }

    private List<String> grid() {
        // Reads the adapter rather than drawn cells, so every item counts even if it is off
        // screen.
        AdapterView<?> g = (AdapterView<?>) app.view("gv_gift_image");
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getAdapter().getCount(); i++) {
            TGiftHybridImage h = (TGiftHybridImage) g.getAdapter().getItem(i);
            // The video: prefix lets one list compare both path and kind, e.g. "video:/…/v.mp4"
            // against a plain image path.
            l.add((h.isVideo() ? "video:" : "") + h.getFilePath());
        }
        return l;
    }

    private void send(String title, String content, String until) {
        app.type("et_gift_title", title);
        app.type("et_gift_content", content);
        app.click("iv_send_gift");
        // Polls up to 100 times at 100 ms for the named screen; when until is already the current
        // screen, as in a send expected to fail, it does not wait at all.
        for (int i = 0; i < 100 && !until.equals(app.currentName()); i++) app.waitFor(100);
        assertEquals(until, app.currentName());
    }

    private static List<String> ids(String page, int type) {
        List<String> l = new ArrayList<>();
        // Collects the id after download/ for each link of the given type, in page order;
        // "download/ab12?type=5" gives "ab12". In these tests type 5 finds the images, 6 the
        // recording and 7 the video.
        Matcher mt = Pattern.compile("download/(\\w+)\\?type=" + type).matcher(page);
        while (mt.find()) l.add(mt.group(1));
        return l;
    }

    private void tag(int i) {
        ((ViewGroup) app.view("tf_tag")).getChildAt(i).performClick();
    }

    @Test
    public void giftWithVoiceImagesVideoAndBoxIsStoredInSelectionOrder() throws Exception {
        String small = image("Pictures/small.png", 60, 2000);
        String big = image("DCIM/big.png", 1100, 1000);
        // Proves big really takes the compression path rather than being uploaded as is.
        assertTrue(new File(big).length() > IConfig.FILE_IMAGE_COMPRESS_SIZE_THRESHOLD);
        toGift("parent1", "123456");
        assertEquals("王小明妈妈 ", text("et_gift_recipient"));      // no teacher chosen: to oneself

        app.click("tb_gift_share");
        app.click("et_gift_share");
        app.waitFor(500);
        assertEquals(View.GONE, app.view("ll_tag").getVisibility());   // a parent creates no box
        // Boxes are listed with their gift counts; texts() doubles as the failure message.
        assertTrue(app.texts(), app.texts().contains("春游 (1) | 手工作品 (1)"));
        tag(0);
        app.click("main_title_bar_right_txt");
        assertEquals("春游", text("et_gift_share"));

        app.recordVoice();
        pick(1, 2);                                                     // newest first: small, then big
        String clip = takeVideo();
        // The video taken last sits ahead of the two images, which keep their pick order.
        assertEquals(Arrays.asList("video:" + clip, small, big), grid());
        send("春游礼物", "公园里的花", "WebViewer");
        assertEquals("发送成功", app.lastToast());

        String mine = mine();
        assertTrue(mine, mine.contains("春游礼物") && mine.contains("公园里的花") && mine.contains("春游"));
        List<String> images = ids(mine, 5);
        assertEquals(2, images.size());
        // The small image goes up byte for byte, while the big one comes back smaller and
        // different.
        assertArrayEquals(Files.readAllBytes(new File(small).toPath()), get("/file/download/" + images.get(0)));
        byte[] second = get("/file/download/" + images.get(1));          // the compressed copy of big
        assertTrue(second.length < IConfig.FILE_IMAGE_COMPRESS_SIZE_THRESHOLD);
        // FF D8 is the JPEG start-of-image marker, so big was re-encoded as JPEG and fell under
        // the threshold.
        assertEquals((byte) 0xFF, second[0]);
        assertEquals((byte) 0xD8, second[1]);
        // The first file listed in the audio folder is taken as the recording and must match the
        // type-6 download.
        File wav = new File(m.getStoragePath(MyKidConfig.AUDIO_FILES)).listFiles()[0];
        assertArrayEquals(Files.readAllBytes(wav.toPath()), get("/file/download/" + ids(mine, 6).get(0)));
        assertEquals("clip", new String(get("/file/download/" + ids(mine, 7).get(0)), StandardCharsets.UTF_8));

        app.launch(TProfileActivity.class, null);                      // received/sent and own gifts counted
        app.waitFor(800);
        assertEquals("3/2", text("tv_profile_gift"));
        assertEquals("1", text("tv_profile_mygift"));
    }

    @Test
    public void checksRunInOrderThenAGiftWithoutFilesIsPostedAtOnce() throws Exception {
        app.signIn("parent1", "123456");
        app.launch(TSendGiftActivity.class, null);                   // started with no showUrl
        app.click("iv_send_gift");
        // Title is checked first: even with content typed, the title message still wins.
        assertEquals("标题不能为空", app.lastToast());
        app.type("et_gift_content", "内容");
        app.click("iv_send_gift");
        assertEquals("标题不能为空", app.lastToast());
        app.type("et_gift_title", "标题");
        // Clearing content after the title is filled shows the content check comes second.
        app.type("et_gift_content", "");
        app.click("iv_send_gift");
        assertEquals("内容不能为空", app.lastToast());
        app.type("et_gift_content", "内容");
        // With sharing on and no box chosen the send is refused; turning sharing off again removes
        // that check.
        app.click("tb_gift_share");
        app.click("iv_send_gift");
        assertEquals("请选择礼物箱", app.lastToast());
        app.click("tb_gift_share");
        User user = m.getLogonUser();                                   // no school joined: nothing is sent
        // With school id 0 the send fails at once and the processing overlay must be left hidden.
        user.setLastSchoolId(0);
        m.setUser(user);
        app.click("iv_send_gift");
        assertEquals("发送失败：未加入园所", app.lastToast());
        assertEquals(View.GONE, app.view("layout_processing_status").getVisibility());
        // Restoring 101 matches the school in the server paths read by mine().
        user.setLastSchoolId(101);
        m.setUser(user);
        send("只有文字", "没有附件", "THomePageActivity");
        String mine = mine();
        assertTrue(mine.contains("只有文字"));
        // No download links means the stored gift carries no files.
        assertFalse(mine.contains("download/"));
    }

    @Test
    public void otherBatchesAreIgnoredAFailedUploadStopsAndDialogsWork() throws Exception {
        String a = image("Pictures/a.png", 40, 1000);
        toGift("parent1", "123456");
        pick(1);
        takeVideo();
        // Deletion asks for confirmation: cancel keeps both items, confirm removes position 0, the
        // video taken last.
        AdapterView<?> g = (AdapterView<?>) app.view("gv_gift_image");
        g.getAdapter().getView(0, null, g).findViewById(R.id.img_send_delete).performClick();
        assertEquals("确定删除此项？", text("tv_exit_dialogcontent"));
        app.click("bt_exit_cancel");
        assertEquals(2, grid().size());
        g.getAdapter().getView(0, null, g).findViewById(R.id.img_send_delete).performClick();
        app.click("bt_exit_determine");
        assertEquals(Arrays.asList(a), grid());

        // A batch result under an id the screen did not start; no toast shows it was ignored.
        EventBus.getDefault().post(new FileUploadResultBatchEvent("20000101_000000", new SmartFile[0]));
        app.follow();
        assertNull(app.lastToast());                                   // not this screen's batch
        // Removing the picked file makes its upload fail, so the screen stays, names the file in
        // the toast and the gift never reaches the server.
        new File(a).delete();
        send("发不出去", "文件没了", "TSendGiftActivity");
        // send returned at once because the expected screen was already current, so this wait lets
        // the failure arrive.
        app.waitFor(500);
        assertEquals("文件上传失败:" + a, app.lastToast());
        assertFalse(mine().contains("发不出去"));

        // Back asks before leaving; cancel stays, confirm goes home and empties the app's
        // chosen-images list.
        app.click("main_title_bar_left_txt");
        assertEquals("退出此次编辑？", text("tv_exit_dialogcontent"));
        app.click("bt_exit_cancel");
        assertEquals("TSendGiftActivity", app.currentName());
        app.click("main_title_bar_left_txt");
        app.click("bt_exit_determine");
        assertEquals("THomePageActivity", app.currentName());
        assertTrue(m.getSysImgsChoosed().isEmpty());
    }

    @Test
    public void teachersAreListedPreselectedToggledAndSentBack() throws Exception {
        toGift("parent1", "123456");
        app.click("et_gift_recipient");
        app.waitFor(500);
        AdapterView<?> lv = (AdapterView<?>) app.view("lv_select_teacher");
        // Four teachers are listed and the signed-in parent is not one of them.
        assertEquals(4, lv.getAdapter().getCount());
        assertTrue(app.texts(), app.texts().contains("张园长 | 刘老师 | 陈老师 | 赵老师 | 下一步 |"));   // oneself is no teacher
        app.click("ll_select_next");
        assertEquals("至少选择一名发送者", app.lastToast());
        // Clicking position 1 twice leaves only position 2 chosen, the third name in the list.
        lv.performItemClick(null, 1, 1);
        lv.performItemClick(null, 2, 2);
        assertEquals("下一步 ( 2人 ) ", text("tv_select_next"));
        lv.performItemClick(null, 1, 1);
        assertEquals("下一步 ( 1人 ) ", text("tv_select_next"));
        app.click("ll_select_next");
        assertEquals("陈老师 ", text("et_gift_recipient"));

        app.click("et_gift_recipient");
        app.waitFor(500);
        assertEquals("下一步 ( 1人 ) ", text("tv_select_next"));      // the chosen one comes preselected
        // Select-all toggles between all four and none; with none chosen the label shows no count.
        app.click("cb_select_all");
        assertEquals("下一步 ( 4人 ) ", text("tv_select_next"));
        app.click("cb_select_all");
        assertEquals("下一步", text("tv_select_next"));
        // A third click selects all again, so all four become recipients.
        app.click("cb_select_all");
        app.click("ll_select_next");
        assertEquals("张园长 刘老师 陈老师 赵老师 ", text("et_gift_recipient"));
        send("给老师们", "谢谢", "WebViewer");
        // The sent page lists the sender and all four recipients in list order.
        assertTrue(new String(get("/web/gifts/101/1001/sent"), StandardCharsets.UTF_8).contains("王小明妈妈 → 张园长、刘老师、陈老师、赵老师"));
    }

    @Test
    public void adminCreatesRenamesDeletesAndChoosesABox() throws Exception {
        // The admin account can add a box, which appears last with a count of 0 and comes checked.
        toGift("master1", "654321");
        app.click("tb_gift_share");
        app.click("et_gift_share");
        app.waitFor(500);
        app.type("et_tag", "毕业季");
        app.click("bt_tag");
        app.waitFor(500);
        assertTrue(app.texts(), app.texts().contains("春游 (1) | 手工作品 (1) | 毕业季 (0)"));
        assertTrue(((android.widget.Checkable) ((ViewGroup) app.view("tf_tag")).getChildAt(2)).isChecked());

        // The edit icon opens a choice screen; cancel returns without ever opening the rename
        // field.
        app.click("iv_tag");
        assertEquals("TChooseBoxOpActivity", app.currentName());
        app.click("bt_box_cancel");                                      // no op: nothing asked
        assertEquals("TSquareLabelActivity", app.currentName());
        assertNull(app.find("et_mob_name"));
        app.click("iv_tag");
        app.click("bt_box_modify");
        assertEquals("毕业季", text("et_mob_name"));
        app.type("et_mob_name", "毕业典礼");
        // The rename replaces the name in place and keeps the count.
        app.click("bt_mob_modify");
        app.waitFor(500);
        assertTrue(app.texts(), app.texts().contains("手工作品 (1) | 毕业典礼 (0)"));

        app.click("iv_tag");
        // Deleting asks for confirmation; afterwards the title-bar confirm is refused until
        // another box is picked.
        app.click("bt_box_delete");
        assertEquals("确认删除该礼物箱吗？", text("tv_exit_dialogcontent"));
        app.click("bt_exit_determine");
        app.waitFor(500);
        assertFalse(app.texts(), app.texts().contains("毕业典礼"));
        app.click("main_title_bar_right_txt");
        assertEquals("请选择一个礼物盒子", app.lastToast());
        tag(1);
        app.click("main_title_bar_right_txt");
        assertEquals("TSendGiftActivity", app.currentName());
        assertEquals("手工作品", text("et_gift_share"));
    }

    @Test
    public void nonAdminChoosesABoxAndSeesNoEditIcon() throws Exception {
        toGift("parent1", "123456");
        app.click("tb_gift_share");
        app.click("et_gift_share");
        app.waitFor(500);
        // The add-box row and the edit icon stay hidden for a parent, before and after choosing a
        // box.
        assertEquals(View.GONE, app.view("ll_tag").getVisibility());
        tag(1);
        assertEquals(View.GONE, app.view("iv_tag").getVisibility());
        app.click("main_title_bar_right_txt");
        app.click("et_gift_share");                                      // the chosen box comes preselected
        app.waitFor(500);
        assertTrue(((android.widget.Checkable) ((ViewGroup) app.view("tf_tag")).getChildAt(1)).isChecked());
        assertEquals(View.GONE, app.view("iv_tag").getVisibility());
    }

    @Test
    public void pickedOrTakenVideoComesBackAsVideoPath() throws Exception {
        // Only store rows are made and the mp4 is never written; the bad row is a video entry
        // whose path ends in .jpg.
        File mp4 = new File(Environment.getExternalStorageDirectory(), "Movies/v.mp4");
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, mp4.getPath());
        Uri good = m.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        v.put(MediaStore.Video.Media.DATA, new File(mp4.getParent(), "x.jpg").getPath());
        Uri bad = m.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        toGift("parent1", "123456");

        app.click("iv_send_video");
        app.click("bt_video_choose");
        Intent pickIntent = app.outside.get(app.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pickIntent.getAction());
        // The bad pick shows an error and leaves the video dialog open, so the same pick intent
        // can be answered again with the good Uri.
        shadowOf(app.current()).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(bad));
        app.follow();
        assertEquals("视频文件已损坏", app.lastToast());
        assertEquals("TChooseVideoDialogActivity", app.currentName());
        shadowOf(app.current()).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(good));
        app.follow();
        assertEquals(Arrays.asList("video:" + mp4.getPath()), grid());

        String clip = takeVideo();                                      // the newest video comes first
        assertEquals(Arrays.asList("video:" + clip, "video:" + mp4.getPath()), grid());
    }
}
