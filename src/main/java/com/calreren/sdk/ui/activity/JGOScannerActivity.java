/*
 * Shows a full-screen ZBar barcode scanner and returns what it reads to the starting activity
 * under the extra qr_scan_result. The camera runs only between onResume and onPause; a scan
 * reports RESULT_OK with the decoded text, while leaving the screen without a scan reports
 * RESULT_CANCELED with an empty string.
 */
package com.calreren.sdk.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class JGOScannerActivity extends Activity implements ZBarScannerView.ResultHandler
{
  @SuppressWarnings("unused")
  private static final String TAG = JGOScannerActivity.class.getSimpleName();

  private ZBarScannerView scannerView;
  private boolean         resultSent = false;

  /**
   * Creates the scanner view.
   *
   * @param Bundle savedInstanceState
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    scannerView = new ZBarScannerView(this);
    setContentView(scannerView);
  }

  /**
   * Response to device rotation.
   *
   * @param Configuration newConfig
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    scannerView.stopCamera();

    // The flag ensures a single result: handleResult sets it before calling finish, so the onPause
    // that finish triggers does not report a second, cancelled result.
    if (resultSent == false)
    {
      resultSent = true;
      finishWithResult(null);
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    scannerView.setResultHandler(this);
    scannerView.startCamera();
  }

  @Override
  public void handleResult(Result result)
  {
    resultSent = true;
    finishWithResult(result.getContents());
  }

  private void finishWithResult(String result)
  {
    Bundle data = new Bundle();
    data.putString("qr_scan_result", result != null ? result : "");

    Intent intent = new Intent();
    intent.putExtras(data);

    // A scan whose contents are null also ends up here as cancelled.
    if (result != null)
    {
      setResult(Activity.RESULT_OK, intent);
    }
    else
    {
      setResult(Activity.RESULT_CANCELED, intent);
    }

    finish();
  }
}
