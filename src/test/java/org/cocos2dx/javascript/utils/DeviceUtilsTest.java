/*
 * Checks DeviceUtils' ID rules under Robolectric. The ID is the lowercase MD5 of the IMEI followed
 * by the eth1 or wlan0 MAC, and the IMEI counts only with READ_PHONE_STATE. When neither IMEI nor
 * MAC is available, FIXED is hashed instead. The ID is saved under external storage when mounted,
 * else under the files dir, and reused once present. Every test gets a new activity and an emptied
 * static ID, and macPart rebuilds the MAC part from the host so expected values hold on any
 * machine.
 */
package org.cocos2dx.javascript.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    /**
     * Expected from getDeviceId on an emulator, and hashed when neither IMEI nor MAC is available.
     */
    private static final String FIXED = "9521e504eceb702f4ffd67316e53930f";
    private static final String IMEI = "358240051111110";
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        // Cleared before setup so that no ID left by an earlier test is returned.
        forget();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Drops DeviceUtils' in-memory ID, a static that outlives the test that set it. */
    private static void forget() throws Exception {
        Field id = DeviceUtils.class.getDeclaredField("current_device_id");
        id.setAccessible(true);
        id.set(null, "");
    }

    /** The machine's eth1, else wlan0, address as hex digits: whatever interfaces it has. */
    private static String macPart() throws Exception {
        // eth1 first, and wlan0 only when eth1 does not exist; no interface or no address gives an
        // empty string.
        NetworkInterface iF = NetworkInterface.getByName("eth1");
        if (iF == null) {
            iF = NetworkInterface.getByName("wlan0");
        }
        StringBuilder mac = new StringBuilder();
        if (iF != null && iF.getHardwareAddress() != null) {
            for (byte b : iF.getHardwareAddress()) {
                // Two uppercase digits per byte; a negative byte such as -1 gives FF.
                mac.append(String.format("%02X", b));
            }
        }
        return mac.toString();
    }

    private static String stored(File base) throws Exception {
        return new String(Files.readAllBytes(new File(base, "aray/cache/devices/.DEVICES").toPath()), "UTF-8");
    }

    @Test
    public void createsIdFromImeiAndMacAndKeepsIt() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId(IMEI);

        String id = DeviceUtils.createDeviceId(activity);
        assertTrue(id.matches("[0-9a-f]{32}"));
        // The IMEI digits come straight before the MAC hex, with no separator.
        assertEquals(DeviceUtils.getMD5(IMEI + macPart(), false), id);
        assertEquals(id, stored(activity.getFilesDir()));

        // A changed IMEI must not change the ID, because the stored one is reused.
        shadowOf(tm).setDeviceId("000000000000000");
        assertEquals(id, DeviceUtils.createDeviceId(activity));
    }

    @Test
    public void leavesImeiOutWithoutPermission() throws Exception {
        // The IMEI is set but the permission is not granted, so only the MAC is hashed, or FIXED
        // when there is no MAC.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        String mac = macPart();
        assertEquals(DeviceUtils.getMD5(mac.isEmpty() ? FIXED : mac, false), DeviceUtils.createDeviceId(activity));
    }

    @Test
    public void savedIdReadsBackFromFileAndMissingFileIsNull() throws Exception {
        assertNull(DeviceUtils.readDeviceID(activity));
        DeviceUtils.saveDeviceID("abc", activity);
        forget();
        assertEquals("abc", DeviceUtils.readDeviceID(activity));
    }

    @Test
    public void emptyStoredIdGivesNewId() throws Exception {
        // An empty stored ID counts as none: a new 32-character ID is made and overwrites the
        // file.
        DeviceUtils.saveDeviceID("", activity);
        String id = DeviceUtils.createDeviceId(activity);
        assertEquals(32, id.length());
        assertEquals(id, stored(activity.getFilesDir()));
    }

    @Test
    public void storesUnderExternalStorageWhenMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceUtils.saveDeviceID("abc", activity);
        assertEquals("abc", stored(Environment.getExternalStorageDirectory()));
        assertFalse(new File(activity.getFilesDir(), "aray").exists());
    }

    @Test
    public void deviceIdIsMemoryCopyOrEmulatorConstant() {
        DeviceUtils.saveDeviceID("abc", activity);
        assertEquals("abc", DeviceUtils.getDeviceId(activity));
        // A fingerprint starting with generic makes the emulator check true, and then FIXED wins
        // over the saved ID.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        assertEquals(FIXED, DeviceUtils.getDeviceId(activity));
    }

    @Test
    public void md5AsHex() {
        // The well-known MD5 of abc; the flag only switches the hex case.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceUtils.getMD5("abc", false));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DeviceUtils.getMD5("abc", true));
        // Bytes 10 and -1 give 0a and ff: two digits each, with negatives read as unsigned.
        assertEquals("0aff", DeviceUtils.bytesToHex(new byte[] {10, -1}, false));
    }
}
