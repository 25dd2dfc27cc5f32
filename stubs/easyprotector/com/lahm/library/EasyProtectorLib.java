/*
 * Emulator check from Build fingerprint, hardware and model strings.
 */
package com.lahm.library;

import android.content.Context;
import android.os.Build;

/**
 * Replacement for the EasyProtector library, which no registry here serves: the one check that
 * DeviceUtils calls, decided from the device's Build values.
 */
public class EasyProtectorLib {
    /** The callback is not used; DeviceUtils passes null. */
    public static boolean checkIsRunningInEmulator(Context context, Object callback) {
        String fingerprint = Build.FINGERPRINT.toLowerCase();
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
    }
}
