package com.calreren.sdk.action;

import android.content.Intent;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.ui.activity.JGOScannerActivity;

/**
 * Runnable that starts JGOScannerActivity from the core's activity via startActivityForResult. The
 * QrScanAction passed to the constructor is not kept.
 */
final class QrScanLauncher implements Runnable {

    QrScanLauncher(QrScanAction context) {}

    @Override
    public final void run() {
        Intent intent = new Intent(CalrerenCore.getInstance().getActivity(), JGOScannerActivity.class);
        CalrerenCore.getInstance().startActivityForResult(intent, 368); // request code for the scanner result
    }

}
// /QrScanLauncher
