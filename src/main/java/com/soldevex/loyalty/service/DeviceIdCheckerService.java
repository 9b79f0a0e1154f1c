/*
 * Produces a device identifier string. On Android 10 (Q) and later it builds one from the cached
 * mobile number, a fixed digit string, the device name and the SDK level, then Base64-encodes it.
 * Below Q it returns the telephony device ID, or null when READ_PHONE_STATE is not granted.
 */
package com.soldevex.loyalty.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.soldevex.loyalty.tools.cache.CacheManager;

import java.nio.charset.StandardCharsets;

public class DeviceIdCheckerService {

    public DeviceIdCheckerService() {}

    public String getIMEI(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int q = Build.VERSION.SDK_INT;
        if (q >= Build.VERSION_CODES.Q) {
            String msg = CacheManager.getMobileNumber()  +  "60000006" + Build.DEVICE + ":ANDROID_VERSION:" + q;
            byte[] data = msg.getBytes(StandardCharsets.UTF_8);
            // Base64.DEFAULT ends its output with a newline, and that newline is part of the
            // returned string.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Null here means the permission is missing, not that the device has no ID.
                return null;
            } else {
                return tel.getDeviceId();
            }
        }
    }

    public boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
