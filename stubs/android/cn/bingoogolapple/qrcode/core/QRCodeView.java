// Stand-in for the BGAQRCode (bingoogolapple) scanner view, written for this project; not the vendor's code.
// The camera is played by the caller of onPreviewFrame; decoding is done by the subclass.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class QRCodeView extends RelativeLayout {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    private Delegate delegate;
    private boolean cameraStarted;
    private boolean spotting;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** The stand-in draws no scan frame, so hiding and showing it change nothing. */
    public void hiddenScanRect() {
    }

    public void showScanRect() {
    }

    public void startCamera() {
        cameraStarted = true;
    }

    /** The delay is treated as already elapsed. */
    public void startSpotDelay(int delay) {
        spotting = true;
    }

    public void stopSpot() {
        spotting = false;
    }

    public void stopCamera() {
        stopSpot();
        cameraStarted = false;
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    public boolean isCameraStarted() {
        return cameraStarted;
    }

    public boolean isSpotting() {
        return spotting;
    }

    /** A camera preview frame: one luminance byte per pixel, row by row. */
    public void onPreviewFrame(byte[] luminance, int width, int height) {
        if (!cameraStarted || !spotting) return;
        String result = processData(luminance, width, height);
        if (result != null && delegate != null) delegate.onScanQRCodeSuccess(result);
    }

    /** Returns the text of the QR code in the frame, or null when there is none. */
    protected abstract String processData(byte[] luminance, int width, int height);
}
