/*
 * Produces and remembers a per-device identifier: createDeviceId first asks readDeviceID for a
 * cached or stored value, and only when none exists builds one from the phone's IMEI and a network
 * hardware address, hashes it with getMD5 and persists it through saveDeviceID. The static
 * current_device_id field is the shared in-memory cache that the read, save and create paths
 * update, and getDeviceId only returns it, so off an emulator it stays empty until createDeviceId
 * or readDeviceID has run. The stored copy lives in a hidden file under external storage when that
 * is mounted, otherwise under the app's files directory.
 */
package org.cocos2dx.javascript.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lahm.library.EasyProtectorLib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;

public class DeviceUtils {
    private static String TAG = DeviceUtils.class.getCanonicalName();

    /**
     * In-memory copy of the identifier; empty at start, set to null when reading the stored file
     * fails, and overwritten by every save.
     */
    private static String current_device_id = "";

    private static final String CACHE_DEVICES_DIR = "aray/cache/devices";
    private static final String DEVICES_FILE_NAME = ".DEVICES";


    public static String createDeviceId(Context context) {

        // A null or empty result means neither the cache nor the stored file held an id, so a new
        // one is built below.
        String id = readDeviceID(context);
        StringBuffer deviceID = new StringBuffer();

        // generate a device ID if none already
        if (id == null || "".equals(id)) {

            try {
                // Each source is tried in its own try block, so a failure in one still lets the
                // other contribute.
                String deviceImei = getIMEI(context);
                Log.d(TAG, "getIMEI: " + deviceImei);
                deviceID.append(deviceImei);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Colons are stripped, so an address like "00:1A:2B" contributes "001A2B".
                String deviceMacAddress = getLocalMac(context).replace(":", "");
                Log.d(TAG, "getLocalMac: " + deviceMacAddress);
                deviceID.append(deviceMacAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When both sources yielded nothing, a fixed constant is hashed instead, so the id is
            // never the digest of an empty string.
            if (deviceID.length() <= 0) {
                deviceID.append("9521e504eceb702f4ffd67316e53930f");
            }

            // Yields 32 lowercase hex characters, the form that is saved and returned.
            String deviceIdmd5 = getMD5(deviceID.toString(), false);

            if (deviceID.length() > 0) {
                saveDeviceID(deviceIdmd5, context);
            }

            current_device_id = deviceIdmd5;

            return deviceIdmd5;
        }
        return id;
    }

    public static String getDeviceId(Context context) {
        // On an emulator the fixed constant is returned as is, without hashing, regardless of what
        // was created or stored.
        if (EasyProtectorLib.checkIsRunningInEmulator(context, null)) {
            return "9521e504eceb702f4ffd67316e53930f";
        } else {
            return current_device_id;
        }

    }

    public static String readDeviceID(Context context) {
        // A non-empty cached value skips the file read entirely.
        if (current_device_id != null && !current_device_id.isEmpty()) {
            return current_device_id;
        }

        File file = getDevicesFile(context);

        StringBuffer stringBuffer = new StringBuffer();
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            int i;
            // Reads the whole file one character at a time, so the id comes back exactly as it was
            // written.
            while ((i = bufferedReader.read()) > -1) {
                stringBuffer.append((char) i);
            }
            bufferedReader.close();
            current_device_id = stringBuffer.toString();

        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file yields null, which createDeviceId treats as no id.
            current_device_id = null;
        }
        return current_device_id;
    }

    private static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the IMEI is reported as empty and the telephony call is not
        // made.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        return tm.getDeviceId();
    }

    private static String getLocalMac(Context context) {
        StringBuffer sb = new StringBuffer();
        try {
            // Tries eth1 first and falls back to wlan0; with neither present the address is empty.
            NetworkInterface iF = NetworkInterface.getByName("eth1");
            if (iF == null) {
                iF = NetworkInterface.getByName("wlan0");
            }

            if (iF == null) {
                return "";
            }

            byte[] addr = iF.getHardwareAddress();
            for (byte b : addr) {
                // Each byte becomes two uppercase hex digits plus a colon, e.g. bytes 0x00 and
                // 0xAB give "00:AB:", and the trailing colon is then removed to give "00:AB".
                sb.append(String.format("%02X:", b));
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void saveDeviceID(String id, Context context) {
        // The cache is updated before writing, so the id stays available in memory for this
        // process even if the file write fails.
        current_device_id = id;

        File file = getDevicesFile(context);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            outputStreamWriter.write(id);
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getMD5(String val, boolean upcase) {
        String md5Str = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] m = md5.digest(val.getBytes());
            md5Str = bytesToHex(m, upcase);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return md5Str;
    }

    public static String bytesToHex(byte[] byteArray, boolean upcase) {
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            int v = byteArray[i];
            // Java bytes are signed, so negative values are shifted into 0 to 255, e.g. -1 becomes
            // 255 and prints as "ff".
            if (v < 0) {
                v += 256;
            }

            // Values below 16 get a leading zero so every byte takes two characters, e.g. 10
            // becomes "0a" rather than "a".
            if (v < 16) {
                md5StrBuff.append("0");
            }

            md5StrBuff.append(Integer.toHexString(v));
        }

        if (upcase) {
            return md5StrBuff.toString().toUpperCase();
        } else {
            return md5StrBuff.toString().toLowerCase();
        }
    }


    private static File getDevicesFile(Context context) {
        File file;

        // The location depends on the storage state at each call, so an id saved while external
        // storage was mounted is not found in the internal directory later.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DEVICES_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, DEVICES_FILE_NAME);

        } else {
            File dir = new File(context.getFilesDir(), CACHE_DEVICES_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(dir, DEVICES_FILE_NAME);
        }
        return file;
    }

}
