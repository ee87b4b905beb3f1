package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionHandler;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.infra.PermissionManager;
import com.calreren.sdk.scene.Component;

import org.json.simple.JSONArray;

/**
 * Action type 34 that needs camera permission and then opens the scanner on the UI thread. Each
 * run registers the action as the ActionHandler callback. The prompted flag allows one permission
 * request before the action gives up.
 */
public class QrScanAction extends Action {
    private static final String tag = QrScanAction.class.getSimpleName();

    /**
     * Starts false and is set on the first run without permission. reset does not clear it, and a
     * copy starts again at false.
     */
    private boolean prompted;
    /**
     * The script arguments, kept untouched and exposed through getScanArgs. They are shared by
     * reference with copies.
     */
    private JSONArray scanArgs;

    public static QrScanAction create(Component owner, JSONArray args) {
        QrScanAction action = new QrScanAction();
        action.type = 34;
        action.setScene(owner);
        action.scanArgs = args;
        return action;
    }

    @Override
    public final void execute() {
        // The handler keeps this action as its callback, so the permission prompt re-runs it and
        // the scan result is fed into its follow-up action.
        ActionHandler.getInstance().setCallback(this);

        PermissionManager perms = PermissionManager.getInstance();
        // The first run without permission requests it and returns without finishing. A later run
        // that still lacks permission finishes the action without scanning.
        if (perms.hasCameraPermission() == false) {
            // Ask once; finish if still not granted on the next run
            if (prompted) {
                ActionQueue.getInstance().finishAction(this);
            } else {
                prompted = true;
                perms.requestCameraPermission();
            }
        } else {
            Runnable launcher = new QrScanLauncher(this);
            CalrerenCore.getInstance().runOnUiThread(launcher);
        }
    }

    //region -- Fundamentals

    @Override
    public final boolean isSameAs(Action action) {
        // Equality ignores scanArgs and prompted, so it rests on the base fields only.
        if (action != null && action instanceof QrScanAction) {
            QrScanAction other = (QrScanAction) action;
            if (super.isSameAs(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        scanArgs = null;
        super.reset();
    }

    @Override
    public final String describe() {
        return "QR_SCAN";
    }

    @Override
    public final Action copy() {
        QrScanAction copy = new QrScanAction();
        Action.copyInto(this, copy);
        copy.scanArgs = this.scanArgs;
        return copy;
    }

    @Override
    public String toString() {
        return super.toString();
    }
    //endregion

    //region -- Getters

    public final JSONArray getScanArgs() {
        return scanArgs;
    }
    //endregion

}
// /QrScanAction
