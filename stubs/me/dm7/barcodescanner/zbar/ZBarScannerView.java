// Stand-in for the barcodescanner library's me.dm7.barcodescanner.zbar.ZBarScannerView (its native
// decoder can't load on the JVM, and there is no camera here). It is a stand-in: a plain view; the
// host that plays the camera hands it decoded contents with scan(), which reach the result handler
// while the camera is started.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result result);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** A code was decoded; false when the camera is off or no handler is set. */
    public boolean scan(String contents) {
        ResultHandler handler = resultHandler;
        if (!cameraStarted || handler == null) {
            return false;
        }
        // Every scan reaches the handler, unlike the library, which drops its handler after one
        // result until resumeCameraPreview is called.
        handler.handleResult(new Result(contents));
        return true;
    }
}
