/*
 * Drives one android.hardware.Camera from a SurfaceView's callbacks. rendView() registers the
 * callbacks. surfaceCreated() opens the chosen or default camera, surfaceChanged() sets sizes,
 * focus and display orientation and starts the preview, and surfaceDestroyed() releases everything
 * through close(). m_previewing, m_taking, m_data and m_saveRequested are shared by takepicture(),
 * its callback, save(), restart() and close(). A picture is taken only while previewing with no
 * capture pending, and a kept JPEG stops surfaceChanged from restarting the preview until
 * restart() drops it. Picture rotation comes from the orientation sensor once EnableOrientation()
 * runs, otherwise from the listener's display rotation.
 */
package cc.zuv.android.wspace.hardware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Still capture over android.hardware.Camera. The camera is opened when the preview surface is
 * created and released when it is destroyed. takepicture() keeps the JPEG and stops the preview;
 * save() hands it to the listener as a bitmap turned upright; restart() resumes the preview.
 */
@SuppressWarnings("deprecation")
public class ZuvCamera implements SurfaceHolder.Callback {

    private static final Logger logger = LoggerFactory.getLogger(ZuvCamera.class);

    public interface ZuvCameraListener {
        void onSetMaxZoom(int maxzoom);

        /**
         * Returns true when the listener keeps the bitmap; otherwise it is recycled.
         */
        boolean onSaveBitmap(Bitmap bitmap);

        /**
         * The display rotation, one of Surface.ROTATION_*.
         */
        int getRatation();
    }

    private final Context m_context;
    private final ZuvCameraListener m_listener;
    /**
     * The requested picture size. closest() maps it to a supported size on each surfaceChanged, so
     * setSize takes effect at the next surface change.
     */
    private int m_width = 1280;
    private int m_height = 720;
    /**
     * The JPEG quality, applied with the other parameters at the next surfaceChanged.
     */
    private int m_quality = 100;
    private boolean m_continue;
    /**
     * -1 means no camera was chosen: the default camera is opened, and info() queries camera 0.
     */
    private int m_cameraId = -1;

    private Camera m_camera;
    private boolean m_previewing;
    /**
     * True from takePicture until its JPEG arrives; it blocks a second capture and any preview
     * restart meanwhile.
     */
    private boolean m_taking;
    /**
     * Set when save() is called during a capture, so the callback saves as soon as the JPEG
     * arrives.
     */
    private boolean m_saveRequested;
    /**
     * The last JPEG. While it is non-null, surfaceChanged does not start the preview.
     */
    private byte[] m_data;
    /**
     * The last sensor angle in degrees, or ORIENTATION_UNKNOWN, in which case pictureRotation
     * falls back to the display rotation.
     */
    private int m_orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private OrientationEventListener m_orientationListener;

    public ZuvCamera(Context context, ZuvCameraListener listener) {
        m_context = context;
        m_listener = listener;
    }

    public void setSize(int width, int height) {
        m_width = width;
        m_height = height;
    }

    public void setQuality(int quality) {
        m_quality = quality;
    }

    /**
     * In continue mode every picture is saved at once and the preview goes on.
     */
    public void setContinueMode(boolean continueMode) {
        m_continue = continueMode;
    }

    public void setBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first back-facing camera; when none exists, m_cameraId keeps its previous
        // value.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                m_cameraId = i;
                return;
            }
        }
    }

    public void rendView(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        holder.addCallback(this);
        // The surface may already be valid when the callback is added. surfaceCreated is then run
        // here so the camera opens now.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This guard keeps a second surfaceCreated, from the direct call and then the callback,
        // from opening the camera twice.
        if (m_camera != null) {
            return;
        }
        try {
            m_camera = m_cameraId >= 0 ? Camera.open(m_cameraId) : Camera.open();
            if (m_camera != null) {
                m_camera.setPreviewDisplay(holder);
            }
        } catch (Exception e) {
            logger.error("camera open failed", e);
            // close() releases a camera that opened but could not take the preview display, and
            // resets all state.
            close();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (m_camera == null) {
            return;
        }
        try {
            // The preview is stopped before new sizes and modes are applied.
            if (m_previewing) {
                m_camera.stopPreview();
                m_previewing = false;
            }
            Camera.Parameters params = m_camera.getParameters();
            // The picture size is chosen first. The preview size is then matched to that picture
            // size, so the preview shows the same shape as the photo.
            Camera.Size picture = closest(params.getSupportedPictureSizes(), m_width, m_height);
            if (picture != null) {
                params.setPictureSize(picture.width, picture.height);
                Camera.Size preview = closest(params.getSupportedPreviewSizes(), picture.width, picture.height);
                if (preview != null) {
                    params.setPreviewSize(preview.width, preview.height);
                }
            }
            params.setPictureFormat(ImageFormat.JPEG);
            params.setJpegQuality(m_quality);
            List<String> focus = params.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            m_camera.setParameters(params);
            m_camera.setDisplayOrientation(displayRotation());
            // A kept JPEG leaves the preview stopped; restart() starts it again.
            if (m_data == null) {
                m_camera.startPreview();
                m_previewing = true;
            }
            // The listener gets the maximum zoom on every surface change, or 0 when zoom is
            // unsupported.
            m_listener.onSetMaxZoom(params.isZoomSupported() ? params.getMaxZoom() : 0);
        } catch (Exception e) {
            // Failures are only logged; the camera stays open and may stay without a preview.
            logger.error("camera preview failed", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        close();
    }

    public void takepicture() {
        // Takes a picture only with an open camera, a running preview and no capture pending;
        // otherwise it does nothing.
        if (m_camera == null || !m_previewing || m_taking) {
            return;
        }
        m_taking = true;
        m_saveRequested = false;
        // A non-null shutter callback lets the system play the shutter sound; no raw data is
        // requested.
        m_camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                m_taking = false;
                // The preview stops when a picture is taken, so it is marked stopped here.
                m_previewing = false;
                m_data = data;
                // In continue mode the picture is saved and the preview restarted at once.
                // Otherwise it is saved only if save() was called during the capture, and it waits
                // for save() or restart().
                if (m_continue) {
                    save();
                    restart();
                } else if (m_saveRequested) {
                    save();
                }
            }
        });
    }

    /**
     * Hands the last picture to the listener. While a picture is still being taken the save
     * happens when it arrives. Returns false when there is nothing to save.
     */
    public boolean save() {
        if (m_data == null) {
            // With no picture, a save is queued and true returned only while a capture is pending;
            // otherwise the result is false.
            m_saveRequested = m_taking;
            return m_taking;
        }
        // m_data stays after saving, so save() can run again on the same picture until restart()
        // drops it.
        m_saveRequested = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(m_data, 0, m_data.length);
        if (bitmap == null) {
            // A JPEG that cannot be decoded gives false, and the listener is not called.
            return false;
        }
        int rotation = pictureRotation();
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return its source; the original is recycled only when a new bitmap
            // was made.
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        if (!m_listener.onSaveBitmap(bitmap)) {
            bitmap.recycle();
        }
        return true;
    }

    /**
     * Drops the last picture and resumes the preview.
     */
    public void restart() {
        m_data = null;
        m_saveRequested = false;
        // The picture is always dropped, but the preview starts only with an open camera, a
        // stopped preview and no capture in flight.
        if (m_camera != null && !m_previewing && !m_taking) {
            m_camera.startPreview();
            m_previewing = true;
        }
    }

    public void zoom(int value) {
        if (m_camera == null) {
            return;
        }
        Camera.Parameters params = m_camera.getParameters();
        if (params.isZoomSupported()) {
            // Clamped to 0..max: with a maximum of 30, the value 45 becomes 30 and -2 becomes 0.
            params.setZoom(Math.max(0, Math.min(value, params.getMaxZoom())));
            m_camera.setParameters(params);
        }
    }

    /**
     * Torch on or off (flash on for the next picture when the camera has no torch).
     */
    public void light(boolean on) {
        if (m_camera == null) {
            return;
        }
        Camera.Parameters params = m_camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null) {
            return;
        }
        // Off uses FLASH_MODE_OFF, and on uses the torch if listed, else FLASH_MODE_ON. A mode
        // missing from the supported list leaves the parameters unchanged.
        String mode = !on ? Camera.Parameters.FLASH_MODE_OFF
                : modes.contains(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_ON;
        if (modes.contains(mode)) {
            params.setFlashMode(mode);
            m_camera.setParameters(params);
        }
    }

    public void EnableOrientation() {
        if (m_orientationListener == null) {
            // The listener is built once and reused; every angle it reports is stored in
            // m_orientation.
            m_orientationListener = new OrientationEventListener(m_context) {
                @Override
                public void onOrientationChanged(int orientation) {
                    m_orientation = orientation;
                }
            };
        }
        // Enabled only when a sensor can report orientation; otherwise m_orientation stays
        // unknown.
        if (m_orientationListener.canDetectOrientation()) {
            m_orientationListener.enable();
        }
    }

    public void DisableOrientation() {
        if (m_orientationListener != null) {
            m_orientationListener.disable();
        }
        // Reset so pictureRotation uses the display rotation again.
        m_orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    }

    /**
     * Releases the camera and clears all capture state, so a kept picture is lost when the surface
     * goes away.
     */
    private void close() {
        if (m_camera != null) {
            if (m_previewing) {
                m_camera.stopPreview();
            }
            m_camera.release();
            m_camera = null;
        }
        m_previewing = false;
        m_taking = false;
        m_saveRequested = false;
        m_data = null;
    }

    private Camera.CameraInfo info() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A camera id of -1 is queried as camera 0.
        Camera.getCameraInfo(Math.max(m_cameraId, 0), info);
        return info;
    }

    private int displayRotation() {
        Camera.CameraInfo info = info();
        // Surface.ROTATION_* values run 0..3, so multiplying by 90 gives degrees. A back camera
        // with orientation 90 at rotation 1 gives (90 - 90 + 360) % 360 = 0. A front camera is
        // mirrored: orientation 270 at rotation 0 gives (360 - 270) % 360 = 90.
        int degrees = m_listener.getRatation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private int pictureRotation() {
        if (m_orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return displayRotation();
        }
        Camera.CameraInfo info = info();
        // Rounds the sensor angle to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350
        // gives 395 / 90 * 90 = 360, then 0.
        int device = (m_orientation + 45) / 90 * 90 % 360;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras subtract the device angle and back cameras add it. For example, a back
            // camera with orientation 90 and a device angle of 270 gives 0.
            return (info.orientation - device + 360) % 360;
        }
        return (info.orientation + device) % 360;
    }

    /**
     * The size nearest in area among those of about the same shape, else nearest in area.
     */
    private static Camera.Size closest(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        Camera.Size best = null;
        long bestScore = Long.MAX_VALUE;
        // Ratios are long side over short side, so portrait and landscape sizes compare equal;
        // 1280x720 gives about 1.78.
        double ratio = (double) Math.max(width, height) / Math.min(width, height);
        for (Camera.Size s : sizes) {
            double r = (double) Math.max(s.width, s.height) / Math.min(s.width, s.height);
            // The score is the area difference, plus Integer.MAX_VALUE when the ratio differs by
            // more than 0.1, so any size of close shape beats every other. For a 1280x720 target
            // (921600), 1920x1080 scores 1152000, while 1024x768 scores 135168 plus the penalty,
            // so 1920x1080 wins. Ties keep the earlier size, and an empty list gives null.
            long score = Math.abs((long) s.width * s.height - (long) width * height)
                    + (Math.abs(r - ratio) > 0.1 ? Integer.MAX_VALUE : 0);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }
}
