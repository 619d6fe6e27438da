package com.lanratra.android.common.ui.utility;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Asks the media scanner to add the file at path to the media store.
 */
public class MediaScannerNotifier {

    public MediaScannerNotifier(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
