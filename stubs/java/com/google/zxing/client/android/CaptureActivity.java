/*
 * Stand-in for ZXing's barcode scanner screen (com.google.zxing.client.android), which needs the
 * camera, a device. It has only the two members QRActivity uses; the camera's part, decoding a
 * frame into a com.google.zxing.Result and handing it to handleDecode, is played by whoever runs
 * the app.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.Result;

public class CaptureActivity extends Activity {

    /** Called with each code the camera decodes. */
    public void handleDecode(Result rawResult, Bitmap barcode) {
    }

    /** Goes on scanning after the given delay; with no camera there is nothing to restart. */
    public void restartPreviewAfterDelay(long delayMS) {
    }
}
