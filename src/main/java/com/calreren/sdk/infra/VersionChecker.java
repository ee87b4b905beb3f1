/*
 * Enforces a stored minimum app version at startup. CalrerenCore.initialize calls checkVersion,
 * which compares the forced-upgrade minimum from AppSettings with the build version in the
 * settings store. When the minimum is newer, it performs a full CalrerenCore reset.
 */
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
     * Compares the versions part by part as numbers: "1.10" is newer than "1.9". A
     * minimum above the current version triggers a full reset.
     */
    final void checkVersion() {
        AppSettings appSettings = AppSettings.getInstance();
        String minimumVersion = appSettings.getForceUpgradeMinVersion();

        boolean updateNeeded = false;

        // An empty or missing minimum disables the check.
        if (StringUtils.isNotEmpty(minimumVersion)) {
            String curVersion = CalrerenCore.getInstance().settings.getBuildVersion();

            if (compareVersions(minimumVersion, curVersion) > 0) {
                updateNeeded = true;
            }
        }

        if (updateNeeded) {
            CalrerenCore.getInstance().reset();
        }
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0". A part that does not parse as a
        // number is compared as text, e.g. "2b" against "10" gives a positive result because '2'
        // sorts after '1'.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
