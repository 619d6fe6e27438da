package com.android.xbdedu.tongxinfamily;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of the device that Robolectric leaves blank, for the start command (AppRunner) and the tests alike:
 * mounted storage with a media store (MediaStoreProvider), a back camera whose pictures are real JPEGs, preview
 * surfaces that come alive when a screen shows, a media player that plays every existing file for the time its
 * bytes last.
 */
public class Device {

    /** The picture the camera takes; null: a plain green one. */
    public static File picture;

    /** The back camera (robolectric.properties names it): takePicture hands over a real JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap b = picture != null ? BitmapFactory.decodeFile(picture.getPath()) : null;
            if (b == null) {
                b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.GREEN);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    private static Object setUpFor;
    private static ShadowMediaPlayer speaker;

    /** Sets the device up once a run: Robolectric resets it, and the application, between tests. */
    static void setUp() {
        if (setUpFor == RuntimeEnvironment.getApplication()) return;
        setUpFor = RuntimeEnvironment.getApplication();
        picture = null;
        MediaStoreProvider.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> speaker = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File f = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            if (!f.isFile()) return null;                    // refused: the player reports the error
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                return new ShadowMediaPlayer.MediaInfo(millis(in.getChannel(), 0, f.length()), 0);
            } catch (IOException e) {
                return null;
            }
        });
        // an asset's descriptor (an offset into the APK): its length is read there and told to the player
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
            FileChannel ch = new FileInputStream(fd).getChannel();     // not closed: the app owns the descriptor
            try {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                        new ShadowMediaPlayer.MediaInfo(millis(ch, offset, ch.size() - offset), 0));
            } catch (IOException e) {
                ShadowMediaPlayer.addException(DataSource.toDataSource(key), e);
            }
            return key;
        });
    }

    /** What the speaker plays now: the last media player's source, state and position. */
    static String sound() {
        ShadowMediaPlayer.MediaInfo info = speaker == null ? null : speaker.getMediaInfo();
        return info == null ? "-" : ReflectionHelpers.getField(speaker.getDataSource(), "dataSource") + " "
                + speaker.getState() + " " + speaker.getCurrentPositionRaw() + "/" + info.duration + " ms";
    }

    /** How long the bytes play: a WAV's from its header (byte rate, data size), else at 128 kbit/s. */
    static int millis(FileChannel ch, long at, long length) throws IOException {
        ByteBuffer b = ByteBuffer.allocate((int) Math.min(length, 4096)).order(ByteOrder.LITTLE_ENDIAN);
        ch.read(b, at);
        int rate = 0;
        if (b.position() >= 12 && b.getInt(0) == 0x46464952 && b.getInt(8) == 0x45564157) {   // "RIFF" .. "WAVE"
            for (int p = 12; p + 8 <= b.position(); p += 8 + b.getInt(p + 4)) {
                if (b.getInt(p) == 0x20746d66 && p + 20 <= b.position()) rate = b.getInt(p + 16);   // "fmt "
                if (b.getInt(p) == 0x61746164 && rate > 0) return (int) (b.getInt(p + 4) * 1000L / rate);   // "data"
            }
        }
        return (int) (length * 1000 / 16000);
    }

    /** Shows the screen's surface views: their holders' callbacks hear the surface created and sized. */
    static void showSurfaces(View v) {
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            DisplayMetrics dm = v.getResources().getDisplayMetrics();
            for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) cb.surfaceCreated(h);
            h.emitSurfaceChanged(PixelFormat.RGBA_8888, v.getWidth() > 0 ? v.getWidth() : dm.widthPixels,
                    v.getHeight() > 0 ? v.getHeight() : dm.heightPixels);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) showSurfaces(((ViewGroup) v).getChildAt(i));
        }
    }

    /** A copy of the file in the camera folder, added to the media store (images or video by its name); its row. */
    public static Uri addMedia(File src) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + src.getName());
        f.getParentFile().mkdirs();
        Files.copy(src.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getPath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(mime != null && mime.startsWith("video/")
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }
}
