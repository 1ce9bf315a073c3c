/*
 * Collects, in its constructor, the values the client reports: build fields, package name and
 * version, Android ID, screen size, the device id and serial when READ_PHONE_STATE is held, and
 * the Wi-Fi MAC address. Each value is read once, so a permission granted later shows only in a
 * new instance. getCertFinger is computed afresh on each call from the package's first signature.
 */
package com.pelnotec.xinstall.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The device's and the package's parameters that the client sends, read once from the platform.
 * The ids that need READ_PHONE_STATE stay "" without it.
 */
public final class DeviceInfo {

    private final Context context;

    public String brand = Build.BRAND;
    public String model = Build.MODEL;
    public String buildId = Build.ID;
    public String buildDisplay = Build.DISPLAY;
    public String packageName;
    public String versionName;
    public int versionCode;
    public String deviceId = "";
    public String serialNumber = "";
    public String androidId;
    /**
     * macAddress stays "" when there is no Wi-Fi service or no connection info.
     */
    public String macAddress = "";
    public int width;
    public int height;

    /**
     * The parameters built by XInstallBase.getParams, and what the caller adds to them.
     */
    public IdentityHashMap<String, String> params;
    /**
     * Filled by callers; the field is final, so the map is added to or cleared but never replaced.
     */
    public final Map<String, String> extraParams = new HashMap<>();

    private DeviceInfo(Context context) {
        this.context = context;
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            XLog.log("no package info: " + e);
        }
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        // These are pixels in the current orientation, so width and height swap when the device is
        // rotated.
        height = metrics.heightPixels;
        // checkPermission with the process's own pid and uid works from any Context, not only an
        // Activity.
        if (context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String id = telephony.getDeviceId();
                deviceId = id == null ? "" : id;
                // getSerial is called from API 26 on; older releases read the Build.SERIAL field.
                serialNumber = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            } catch (SecurityException e) {
                XLog.log("device ids refused: " + e);
            }
        }
        // The Wi-Fi service is taken from the application context.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifi == null ? null : wifi.getConnectionInfo();
        if (connection != null) {
            macAddress = connection.getMacAddress();
        }
    }

    public static DeviceInfo getInstance(Context context) {
        return new DeviceInfo(context);
    }

    /**
     * The SHA-1 fingerprint of the package's signing certificate, as colon-separated hex; "" when
     * the package has none.
     */
    public String getCertFinger() {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // A package with no signature data gives "".
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            StringBuilder finger = new StringBuilder();
            // Only the first signature is hashed. Each of the 20 SHA-1 bytes becomes two
            // upper-case hex digits joined by colons, so bytes 0x0A, 0xFF give "0A:FF", and a full
            // fingerprint is 59 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                finger.append(finger.length() > 0 ? ":" : "").append(String.format("%02X", b));
            }
            return finger.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
