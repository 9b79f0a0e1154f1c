package com.soldevex.loyalty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.WebView;

import com.soldevex.loyalty.Launcher;
import com.soldevex.loyalty.screens.misc.webUrlActivity;
import com.soldevex.loyalty.tools.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** The device id the app makes, and the brightness of a barcode page. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stop() {
        Launcher.closeAll();
        server.stop();
    }

    @Test
    public void theDeviceIdIsMadeFromTheNumberFromAndroid10AndIsThePhonesIdBefore() {
        CacheManager.setMobileNumber("639171234567");
        DeviceIdCheckerService ids = new DeviceIdCheckerService();
        // At the default SDK, the id is Base64 of the cached number, the literal "60000006",
        // Build.DEVICE, ":ANDROID_VERSION:" and SDK_INT. It is decoded with the same DEFAULT flags
        // to compare it.
        assertEquals("639171234567" + "60000006" + Build.DEVICE + ":ANDROID_VERSION:" + Build.VERSION.SDK_INT,
                new String(Base64.decode(ids.getIMEI(app), Base64.DEFAULT)));

        // SDK_INT is static and shared by later tests in the same JVM, so it is saved here and put
        // back in finally even when an assertion fails.
        int sdk = Build.VERSION.SDK_INT;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
            // On API 28 without READ_PHONE_STATE the result is null. Once the permission is
            // granted, it is the telephony device id set on the shadow.
            assertNull(ids.getIMEI(app));
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            assertEquals("356938035643809", ids.getIMEI(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aMoneyTransferBarcodePageShowsAtFullBrightness() throws Exception {
        webUrlActivity padala = (webUrlActivity) Launcher.open(new Intent(app, webUrlActivity.class).putExtra("urlPath", "PERA_PADALA"));
        WebView browser = padala.getBrowser();

        browser.loadUrl("https://padala.example/transfer/show-qr");
        // A progress of 100 through the screen's own chrome client is when the brightness is
        // decided from the loaded URL.
        shadowOf(browser).getWebChromeClient().onProgressChanged(browser, 100);
        // The QR page sets brightness 1f, the full value.
        assertEquals(1f, padala.getWindow().getAttributes().screenBrightness, 0f);

        browser.loadUrl("https://padala.example/transfer/history");
        shadowOf(browser).getWebChromeClient().onProgressChanged(browser, 100);
        // Any other page gives a negative value, which for a window means no override, so the
        // system brightness applies.
        assertTrue(padala.getWindow().getAttributes().screenBrightness < 0);
    }
}
