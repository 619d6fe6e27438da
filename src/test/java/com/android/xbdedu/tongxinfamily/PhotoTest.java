/*
 * Exercises photo picking: the in-app camera, the album grid fed from the media store, folder
 * albums, the preview browser, the image viewer and the image menu, all against images the image
 * helper writes to external storage and registers through MediaStoreProvider. Several tests reach
 * the album by signing in and going from the home page through the gift screen's image button; the
 * rest launch one activity with intent extras. The chosen images live in the application's list
 * returned by getSysImgsChoosed, which the screens share and the tests compare against.
 * Permissions are granted before each test and the local server is stopped after it.
 */
package com.android.xbdedu.tongxinfamily;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.xbdedu.tongxinfamily.application.MyKidApplication;
import com.android.xbdedu.tongxinfamily.ui.activity.CImgsViewerActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.CameraAlbumActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.CameraAlbumSystemAlbumChooseActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.CameraImgMenuDialogActivity;
import com.android.xbdedu.tongxinfamily.ui.activity.CameraPreviewImageBrowserActivity;
import com.google.gson.JsonObject;
import com.lanratra.android.common.persist.ImageFolder;
import com.lanratra.android.common.smarthttp.SmartCallback;
import com.lanratra.android.common.smarthttp.SmartClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18, 19, 21, 22 on images put into the media store stand-in (MediaStoreProvider). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {

    /**
     * One driver per test; the application object is held separately below.
     */
    private final AppDriver app = new AppDriver();
    private final MyKidApplication m = (MyKidApplication) RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        // Granted before every test so no screen stops for a permission prompt.
        shadowOf(m).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        AppDriver.stopServer();
    }

    /** A real image file at external storage/path, added to MediaStore.Images with its modification time. */
    private String image(String path, String mime, long modified) throws IOException {
        // The path is relative to external storage; missing parent directories are created.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        // A 40x30 solid blue bitmap, encoded from the MIME suffix: png gives PNG, jpeg gives JPEG,
        // anything else lossless WebP.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(mime.endsWith("png") ? Bitmap.CompressFormat.PNG : mime.endsWith("jpeg")
                    ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.WEBP_LOSSLESS, 90, out);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getPath());
        v.put(MediaStore.Images.Media.MIME_TYPE, mime);
        // The album orders by this modification time, newest first, as
        // albumPicksNewestFirstIntoGift checks.
        v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        // Goes to MediaStoreProvider, which adds the bucket columns from the file's directory.
        m.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f.getPath();
    }

    private String text(String id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    /** Taps the check mark of the grid's cell at position (the cell as the grid's adapter makes it). */
    private void check(String grid, int position) {
        AdapterView<?> g = (AdapterView<?>) app.view(grid);
        // Builds a fresh cell through the adapter with no recycled view and clicks that cell's
        // check mark.
        g.getAdapter().getView(position, null, g).findViewById(R.id.img_cameraalbum_check).performClick();
        app.follow();
    }

    private List<Object> items(String grid) {
        Adapter a = ((AdapterView<?>) app.view(grid)).getAdapter();
        List<Object> l = new ArrayList<>();
        // The adapter's items in position order.
        for (int i = 0; i < a.getCount(); i++) l.add(a.getItem(i));
        return l;
    }

    private void until(BooleanSupplier done) {
        // Polls up to 100 times at 50 ms; it does not fail on timeout, so callers assert
        // afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) app.waitFor(50);
    }

    private void tapItem(String grid, int position) {
        AdapterView<?> g = (AdapterView<?>) app.view(grid);
        // Clicks the item with its position also passed as its id.
        g.performItemClick(null, position, position);
        app.follow();
    }

    /** Signed in, from the home page's "make gift" through the gift's image button to the scanned album. */
    private void toAlbum() throws IOException {
        app.signIn("parent1", "123456");
        app.click("bt_convention_agree");
        app.click("bt_home_make");
        app.click("iv_send_image");
        // Position 0 of the album grid is the empty camera entry, so more than one item means at
        // least one image has loaded.
        until(() -> items("gv_cameraalbum_images").size() > 1);
    }

    @Test
    public void cameraSavesScannedPhotoIntoChosenSet() throws Exception {
        // The test keeps this Parameters object and later reads zoom and flash from it, so it sees
        // what the app sets; zoom support, maximum 30 and the flash modes are set before the
        // camera screen opens.
        Camera.Parameters p = Camera.open(0).getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", "30");
        p.set("flash-mode-values", "off,on,torch");
        String a = image("DCIM/Camera/a.jpg", "image/jpeg", 1000);
        toAlbum();
        // Tapping position 0, the camera entry, opens the camera screen.
        tapItem("gv_cameraalbum_images", 0);
        assertEquals("CameraActivity", app.currentName());
        SeekBar zoom = (SeekBar) app.view("seekbar_zoom");
        // The zoom bar's maximum comes from max-zoom, 30.
        assertEquals(30, zoom.getMax());
        zoom.setProgress(12);
        assertEquals(12, p.getZoom());
        app.click("camera_light");
        // One tap on the light button selects torch.
        assertEquals("torch", p.getFlashMode());
        app.click("camera_perform");
        assertEquals(View.VISIBLE, app.view("rl_camera_after").getVisibility());
        app.click("camera_retalk");
        assertEquals(View.VISIBLE, app.view("rl_camera_before").getVisibility());
        app.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));   // the camera key
        assertEquals(View.VISIBLE, app.view("rl_camera_after").getVisibility());
        app.click("camera_save");
        // Waits until the camera screen has closed and the grid holds a third item, the new photo.
        until(() -> !"CameraActivity".equals(app.currentName()) && items("gv_cameraalbum_images").size() > 2);
        assertEquals("CameraAlbumActivity", app.currentName());
        String photo = m.getSysImgsChoosed().get(0);
        // The new photo is chosen and sits right after the camera entry, ahead of the older a.jpg.
        assertEquals(Arrays.asList("", photo, a), items("gv_cameraalbum_images"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, o);
        // The saved photo is a JPEG of 48x64.
        assertEquals("image/jpeg 48x64", o.outMimeType + " " + o.outWidth + "x" + o.outHeight);
    }

    /**
     * Dates 1000, 3000, 2000 and 4000 give the grid b, c, a; d.webp has the newest date yet is
     * absent from the grid.
     */
    @Test
    public void albumPicksNewestFirstIntoGift() throws Exception {
        String a = image("DCIM/Camera/a.jpg", "image/jpeg", 1000);
        String b = image("Pictures/b.png", "image/png", 3000);
        String c = image("DCIM/Camera/c.jpg", "image/jpeg", 2000);
        image("Pictures/d.webp", "image/webp", 4000);
        toAlbum();
        assertEquals("CameraAlbumActivity", app.currentName());
        assertEquals(Arrays.asList("", b, c, a), items("gv_cameraalbum_images"));
        assertEquals("0", text("tv_cameraalbum_checkcount"));
        check("gv_cameraalbum_images", 1);
        check("gv_cameraalbum_images", 3);
        // Checking positions 1 and 3 chooses b then a, kept in check order.
        assertEquals(Arrays.asList(b, a), m.getSysImgsChoosed());
        assertEquals("2", text("tv_cameraalbum_checkcount"));

        // Tapping a cell rather than its check mark opens the single-image screen for that path,
        // here c.
        tapItem("gv_cameraalbum_images", 2);
        assertEquals("CameraImgShowActivity", app.currentName());
        assertEquals(c, app.current().getIntent().getStringExtra("img"));
        app.click("main_title_bar_left_txt");

        app.click("tv_cameraalbum_preview");
        assertEquals("CameraPreviewImageBrowserActivity", app.currentName());
        assertEquals("1/2", text("tv_right_imagebrowser"));
        // Unchecking the first preview image, b, drops the count to 1 and leaves only a chosen
        // once the browser is left.
        app.click("cb_right_imagebrowser");
        assertEquals("1", text("tv_imagebrowser_checkcount"));
        app.click("tv_back_imagebrowser");
        assertEquals(Arrays.asList(a), m.getSysImgsChoosed());
        assertEquals("1", text("tv_cameraalbum_checkcount"));

        app.click("main_title_bar_right_txt");
        assertEquals("CameraAlbumSystemAlbumActivity", app.currentName());
        // The folder list counts four images, Camera holding a and c, Pictures holding b and d, so
        // d is counted here although the grid leaves it out.
        assertTrue(app.texts(), app.texts().contains("一共4张 | Camera | 2张 | Pictures | 2张 | 选择了1张"));
        tapItem("lv_imgdir", 0);
        until(() -> items("gv_imgs").size() > 0);
        // Folder 0 is Camera, with c before a, newest first.
        assertEquals(Arrays.asList(c, a), items("gv_imgs"));
        check("gv_imgs", 0);
        app.click("tv_imgs_confirm");
        assertTrue(app.texts(), app.texts().contains("选择了2张"));
        app.click("tv_confirm");
        // Checking c in the folder adds it to a, so both the folder summary and the album count
        // reach 2.
        assertEquals("2", text("tv_cameraalbum_checkcount"));

        app.click("ll_cameraalbum_complete");
        assertEquals("TSendGiftActivity", app.currentName());
        // Completing hands both chosen images to the gift screen's grid.
        assertEquals(2, ((AdapterView<?>) app.view("gv_gift_image")).getAdapter().getCount());
    }

    private static byte[] bytes(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Puts the file onto the stand-in server through the app's client; its file id. */
    private String upload(String path) {
        // A one-element array lets the callback hand back the id; on failure it holds "failed "
        // plus the message instead.
        String[] id = new String[1];
        new SmartClient(m).upload(m.getFileUploadServerURL("/file/upload"), new File(path), null, new SmartCallback<JsonObject>() {
            public void onSuccess(int code, JsonObject r) {
                id[0] = r.getAsJsonObject("data").get("fileid").getAsString();
            }

            public void onFailure(int code, String message) {
                id[0] = "failed " + message;
            }
        }, JsonObject.class);
        // Waits up to 5 s for either callback.
        until(() -> id[0] != null);
        return id[0];
    }

    private int mediaRows(String column, String value) {
        // Counts rows of the images collection whose column equals the value.
        try (Cursor c = m.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, column + "=?", new String[]{value}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void viewerSavesLocalCopyAndDownloadsRemote() throws Exception {
        String a = image("DCIM/Camera/a.jpg", "image/jpeg", 1000);
        String b = image("Pictures/b.png", "image/png", 2000);
        toAlbum();
        // Positions 1 and 2 are b and a (dates 2000 and 1000), so the gift grid lists b first.
        check("gv_cameraalbum_images", 1);
        check("gv_cameraalbum_images", 2);
        app.click("ll_cameraalbum_complete");
        tapItem("gv_gift_image", 1);
        assertEquals("CImgsViewerActivity", app.currentName());
        assertEquals("2/2", text("tv_nums"));
        ((ViewPager) app.view("view_pager")).setCurrentItem(0);
        assertEquals("1/2", text("tv_nums"));
        app.click("tv_save");
        assertEquals("图片已保存到相册", app.lastToast());
        File dir = new File(m.getStoragePath("/tongxin/cache/image"));
        // The cache directory holds only this first copy at this point, so the first listed file
        // is it.
        String copy = dir.listFiles()[0].getPath();
        assertArrayEquals(bytes(b), bytes(copy));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy));
        app.current().onBackPressed();

        String url = m.getFileURL(upload(a), 1);
        app.launch(CImgsViewerActivity.class, new Intent(m, CImgsViewerActivity.class)
                .putExtra("imgs", new String[]{a, url}).putExtra("index", 7));
        assertEquals("2/2", text("tv_nums"));
        app.click("tv_save");
        File[] got = new File[1];
        // Waits until a second file appears in the cache directory and the media store has a row
        // with its display name; got keeps whichever file is not the first copy.
        until(() -> dir.listFiles().length == 2 && mediaRows(MediaStore.Images.Media.DISPLAY_NAME,
                (got[0] = dir.listFiles()[dir.listFiles()[0].getPath().equals(copy) ? 1 : 0]).getName()) == 1);
        assertArrayEquals(bytes(a), bytes(got[0].getPath()));
        assertEquals(1, mediaRows(MediaStore.Images.Media.DISPLAY_NAME, got[0].getName()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(got[0].getPath()));
    }

    @Test
    public void imageMenuSavesCopyAndDeletesEverywhere() throws Exception {
        String a = image("DCIM/Camera/a.jpg", "image/jpeg", 1000);
        // The image is both chosen and mapped to a compressed cache copy, so the delete below must
        // clear all three places.
        m.addSysImg(a);
        File cached = new File(m.getStoragePath("cache"), "upload_a.jpg");
        Files.write(cached.toPath(), bytes(a));
        m.putCompressValue(a, cached.getPath());
        Intent menu = new Intent(m, CameraImgMenuDialogActivity.class).putExtra("img", a);
        app.launch(CameraImgMenuDialogActivity.class, menu);
        app.click("btn_save");
        // The save dialog proposes the DCIM directory with the image's own file name.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", text("et_path"));
        String copy = Environment.getExternalStorageDirectory() + "/copy.jpg";
        app.type("et_path", copy);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.follow();
        assertEquals("保存成功", app.lastToast());
        assertArrayEquals(bytes(a), bytes(copy));
        // The menu closes itself after saving.
        assertEquals("(no screen)", app.currentName());

        Activity del = app.launch(CameraImgMenuDialogActivity.class, menu);
        app.click("btn_del");
        assertEquals(Activity.RESULT_OK, shadowOf(del).getResultCode());
        assertFalse(new File(a).exists() || cached.exists() || m.containsSysImgs(a));
        // Deleting also removes the image's media store row.
        assertEquals(0, mediaRows(MediaStore.Images.Media.DATA, a));
    }

    @Test
    public void albumRefusesAddBeyondMaxCountButAlwaysRemoves() throws Exception {
        image("Pictures/a.jpg", "image/jpeg", 1000);
        image("Pictures/b.jpg", "image/jpeg", 2000);
        // With maxCount 1 the grid holds three items: the camera entry and two images.
        app.launch(CameraAlbumActivity.class, new Intent(m, CameraAlbumActivity.class).putExtra("maxCount", 1));
        until(() -> items("gv_cameraalbum_images").size() == 3);
        check("gv_cameraalbum_images", 1);
        check("gv_cameraalbum_images", 2);
        // The second check is refused with a toast and the count stays at 1.
        assertEquals("已超过最大限制数量", app.lastToast());
        assertEquals("1", text("tv_cameraalbum_checkcount"));
        check("gv_cameraalbum_images", 1);
        assertEquals("0", text("tv_cameraalbum_checkcount"));
        // Unchecking still works at the limit, and with nothing chosen the preview button is
        // disabled.
        assertFalse(app.view("tv_cameraalbum_preview").isEnabled());
    }

    private void preview(String... chosen) {
        // Paths go into the chosen list and the browser opens with no extras; the files need not
        // exist.
        for (String c : chosen) m.addSysImg(c);
        app.launch(CameraPreviewImageBrowserActivity.class, null);
    }

    @Test
    public void previewKeepsRecheckedAndRemovesUncheckedOnLeaving() {
        preview("/x/a.jpg", "/x/b.jpg", "/x/c.jpg");
        // Two clicks uncheck and then recheck the first image.
        app.click("cb_right_imagebrowser");
        app.click("cb_right_imagebrowser");
        ((ViewPager) app.view("vp_imagebrowser")).setCurrentItem(1);
        assertEquals("2/3", text("tv_right_imagebrowser"));
        app.click("cb_right_imagebrowser");
        assertEquals("2", text("tv_imagebrowser_checkcount"));
        app.current().onBackPressed();
        app.follow();
        // Leaving the browser removes only b, the image left unchecked.
        assertEquals(Arrays.asList("/x/a.jpg", "/x/c.jpg"), m.getSysImgsChoosed());
    }

    @Test
    public void previewDeletePopupRemovesShownImage() {
        preview("/x/a.jpg", "/x/b.jpg");
        app.click("tv_imagebrowser_del");
        // Confirming in the delete popup removes the shown image, the first one, leaving one of
        // one.
        shadowOf(m).getLatestPopupWindow().getContentView().findViewById(R.id.bt_deletepost_delete).performClick();
        assertEquals(Arrays.asList("/x/b.jpg"), m.getSysImgsChoosed());
        assertEquals("1/1", text("tv_right_imagebrowser"));
    }

    @Test
    public void albumFolderTakesItsOwnImagesOnly() throws Exception {
        String a = image("DCIM/a.jpg", "image/jpeg", 1000);
        String b = image("DCIM/Camera/b.jpg", "image/jpeg", 2000);
        image("DCIM2/c.jpg", "image/jpeg", 3000);
        image("Pictures/d.jpg", "image/jpeg", 4000);
        ImageFolder folder = new ImageFolder();
        folder.setDir(new File(a).getParent());
        app.launch(CameraAlbumSystemAlbumChooseActivity.class, new Intent(m, CameraAlbumSystemAlbumChooseActivity.class)
                .putExtra("data", folder).putExtra("maxCount", 9));
        until(() -> items("gv_imgs").size() > 0);
        assertEquals(Arrays.asList(a), items("gv_imgs"));
        app.launch(CameraAlbumSystemAlbumChooseActivity.class, new Intent(m, CameraAlbumSystemAlbumChooseActivity.class)
                .putExtra("maxCount", 9));                                   // no album: an empty grid, the scan ends
        // Without a folder extra the grid stays empty, and after 300 ms the loading dialog is no
        // longer showing.
        app.waitFor(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, items("gv_imgs").size());
    }
}
