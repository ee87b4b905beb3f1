package com.calreren.sdk.infra;

import com.calreren.sdk.persistence.AppSettings;
import com.calreren.sdk.media.StringUtils;

public class VersionChecker {

    private static final String TAG = VersionChecker.class.getSimpleName();
    private static VersionChecker instance = null;

    private VersionChecker() {
        // private so users will be forced to use getInstance
    }

    public static VersionChecker getInstance() {
        if (instance == null) {
            synchronized (VersionChecker.class) {
                instance = new VersionChecker();
            }
        }
        return instance;
    }

    /**
     * Compares the versions as plain strings, not by number: "1.10".compareTo("1.9") < 0. A
     * minimum above the current version triggers a full reset.
     */
    final void checkVersion() {
        AppSettings appSettings = AppSettings.getInstance();
        String minimumVersion = appSettings.getForceUpgradeMinVersion();

        boolean updateNeeded = false;

        if (StringUtils.isNotEmpty(minimumVersion)) {
            String curVersion = CalrerenCore.getInstance().settings.getBuildVersion();

            if (minimumVersion.compareTo(curVersion) > 0) {
                updateNeeded = true;
            }
        }

        if (updateNeeded) {
            CalrerenCore.getInstance().reset();
        }
    }
}
