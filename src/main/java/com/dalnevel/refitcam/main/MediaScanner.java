package com.dalnevel.refitcam.main;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Hands a saved file to the system media scanner, so the gallery apps and the content providers
 * see it.
 */
public class MediaScanner {
    private final Context mContext;

    private MediaScanner(Context context) {
        mContext = context;
    }

    public static MediaScanner newInstance(Context context) {
        return new MediaScanner(context);
    }

    public void mediaScanning(String path) {
        MediaScannerConnection.scanFile(mContext, new String[]{path}, null, null);
    }
}
