/*
 * getDeviceId, from CliqqActivity, returns a permission result here. When it is granted, routing
 * happens at once; otherwise it waits for the answer to the permission dialog.
 */
package com.soldevex.loyalty.screens;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.account.LoginActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;

/**
 * The launcher. It asks for the phone permission the device id needs (the login screens send the
 * user back here without it), then opens MainActivity for a logged-in user and LoginActivity
 * otherwise.
 */
public class SplashScreen extends CliqqActivity {

    private static final int DEVICE_ID_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (getDeviceId() == PackageManager.PERMISSION_GRANTED) {
            next();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, DEVICE_ID_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DEVICE_ID_PERMISSION) {
            // getDeviceId is called again after the answer, and next runs whether or not the
            // permission was granted.
            getDeviceId();
            next();
        }
    }

    /** A cached access token means the user logged in and has not signed out. */
    private void next() {
        startActivity(new Intent(this, CacheManager.getAccessToken() != null ? MainActivity.class : LoginActivity.class));
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }
}
