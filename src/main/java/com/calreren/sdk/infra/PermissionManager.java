/*
 * Turns a PromptForServicesAction's list of service names into permission prompts, prompting for
 * each service only while its shown flag in AppSettings is unset. From Android M onward, location
 * and camera use runtime requests through the attached activity. Earlier versions, and push on any
 * version, are recorded as accepted directly in the settings environment. The action is then
 * handed back to ActionQueue.finishAction.
 */
package com.calreren.sdk.infra;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calreren.sdk.action.PromptForServicesAction;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.ui.activity.JGOMainActivity;

public class PermissionManager {
    private static PermissionManager instance = null;

    private PermissionManager() {
        // private so users will be forced to use getInstance
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                instance = new PermissionManager();
            }
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestCameraPermission() {
        int code;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
            if (activity != null) {
                // The request code comes back with the result to the activity's permission
                // callback; location uses 1338.
                code = 1337;
                String permission = Manifest.permission.CAMERA;
                activity.requestPermissions(new String[]{permission}, code);
            }
        }
    }

    public final void handlePermissions(PromptForServicesAction action) {
        int code;

        AppSettings appSettings = AppSettings.getInstance();
        if (action != null && action.getServices() != null) {
            for (String service : action.getServices()) {
                if (Helpers.textEquals(service, "push", false)) {
                    // The shown flag is set first, so even if no activity is attached to show the
                    // prompt, this service will not be prompted for again.
                    if (!appSettings.isPromptServicePush()) {
                        appSettings.markPushPromptShown(true);
                        // Push needs no runtime permission here, so it is recorded as accepted
                        // straight away.
                        CalrerenCore.getInstance().settings.setEnvValue("push_service_accepted", true);
                    }
                } else if (Helpers.textEquals(service, "location", false)) {
                    if (!appSettings.isPromptServiceLocation()) {
                        appSettings.markLocationPromptShown(true);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                JGOMainActivity activity = CalrerenCore.getInstance().getActivity();
                                if (activity != null) {
                                    code = 1338;
                                    String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                                    activity.requestPermissions(new String[]{permission}, code);
                                }
                            }
                        } else {
                            // Before M, permissions are granted at install, so the service is
                            // marked accepted without a prompt.
                            CalrerenCore.getInstance().settings.setEnvValue("location_service_accepted", true);
                        }
                    }
                } else if (Helpers.textEquals(service, "camera", false)) {
                    if (!appSettings.isPromptServiceCamera()) {
                        appSettings.markCameraPromptShown(true);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            requestCameraPermission();
                        } else {
                            CalrerenCore.getInstance().settings.setEnvValue("camera_service_accepted", true);
                        }
                    }
                }
            }
        }

        // Runs even for a null action or one with no services, so the queue can move on.
        ActionQueue.getInstance().finishAction(action);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasPermission(String permission) {
        // Before M, permissions come from the install, so the result starts true and the runtime
        // check is skipped.
        boolean result = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M;
        if (!result) {
            result = CalrerenCore.getInstance().getContext().checkSelfPermission(
                    permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final boolean hasCameraPermission() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                hasPermission(Manifest.permission.CAMERA);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final boolean hasLocationPermission() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
