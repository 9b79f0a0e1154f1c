/*
 * Shows a web store locator in a WebView and turns its callback page into a store chosen for a
 * CliqqShopItem. onCreate builds a form-encoded body from the item's code and the cached mobile
 * number, then checks fine-location permission under request code 5. When permission is granted,
 * prepareForStoreLocator configures the WebView and postWebUrl sends the body; the same pair runs
 * again after a permission grant or a return from location settings. When a page whose URL
 * contains the callback address finishes loading, injected JavaScript hands its HTML to
 * HtmlReaderJavaScriptInterface. Its listener parses the store fields into the item, opens
 * RedeemCliqqShopActivity and finishes this activity.
 */
package com.soldevex.loyalty.screens.misc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.rewards.RedeemCliqqShopActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivityWebView;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

public class StoreLocatorActivity extends CliqqActivityWebView {

    /**
     * Static, so it is shared by every instance; it is used here only to log the message of a
     * failed parse of the callback page.
     */
    @SuppressLint("StaticFieldLeak")
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * This form-encoded body is built once in onCreate and reused by every later post, whether
     * after a permission grant or a return from location settings.
     */
    private String postData;
    private String storeLocatorUrl;
    /**
     * Any URL containing this string is treated as the callback: the WebView is hidden while it
     * loads and then scraped.
     */
    private String storeLocatorCallBackUrl;
    private WebView browser;
    private CliqqShopItem cliqqShopItem;
    /**
     * This is the request pending in the rationale dialog; the dialog's click and dismiss
     * listeners proceed with it or cancel it.
     */
    private PermissionRequest permissionRequest;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry a CliqqShopItem under "data", because its code becomes
        // the orderId below.
        cliqqShopItem = (CliqqShopItem) getIntent().getSerializableExtra("data");

        browser = getBrowser();
        storeLocatorUrl = "https://mapservice.loyalty.example";
        storeLocatorCallBackUrl = "https://emap.loyalty.example/callback.php";

        try {
            String mobileNumber = CacheManager.getMobileNumber();
            // This rewrites an international "63" prefix to a leading zero, e.g. "639123456789"
            // becomes "09123456789".
            if (CacheManager.getMobileNumber().startsWith("63"))
                mobileNumber = "0" + mobileNumber.substring(2);

            // Each value is URL-encoded as UTF-8, so the callback URL's ":" and "/" become %3A and
            // %2F inside the body.
            postData = "callbackUrl=" + URLEncoder.encode(storeLocatorCallBackUrl, "UTF-8")
                    + "&callbackMethod=" + URLEncoder.encode("POST", "UTF-8")
                    + "&orderId=" + URLEncoder.encode(cliqqShopItem.getCode(), "UTF-8")
                    + "&mobileNumber=" + URLEncoder.encode(mobileNumber, "UTF-8");

            // Request code 5 must match the case in onRequestPermissionsResult. Status 1 loads the
            // page at once and status 2 shows the rationale; any other status takes neither branch
            // here.
            int permissionStatus = PermissionsDispatcherUtils.scanFineLocationWithCheck(this, 5);
            if (permissionStatus == 1) {
                prepareForStoreLocator(cliqqShopItem);
                postWebUrl(storeLocatorUrl, postData);
            } else if (permissionStatus == 2) {
                // The request wrapper is stored by showRationaleDialog so that the "Allow
                // Permission" button can proceed with it.
                showRationaleForFineLocation(new PermissionsDispatcherUtils.ScanFineLocationPermissionRequest(this),
                        R.string.permission_details_fine_location, "Allow ACCESS FINE LOCATION Permission ?");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The app-bar home button walks back through web history first and only leaves the screen
        // when there is no history left.
        if (item.getItemId() == android.R.id.home) {
            if (browser.canGoBack()) {
                browser.goBack();
                return true;
            }else {
                onBackPressed();
            }
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The WebView state is carried in the activity's bundle, so its history survives
        // recreation.
        browser.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        browser.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The load goes ahead if all results are granted or the first one is; an empty
        // grantResults makes firstPermissionGranted false.
        Boolean fineLocationPermission = PermissionUtils.verifyPermissions(grantResults);
        Boolean firstPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        switch (requestCode) {
            case 5:
                if (fineLocationPermission || firstPermissionGranted) {
                    prepareForStoreLocator(cliqqShopItem);
                    postWebUrl(storeLocatorUrl, postData);
                }
                break;
        }
    }

    @SuppressLint("AddJavascriptInterface")
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION})
    public void prepareForStoreLocator(final CliqqShopItem cliqqShopItem) {
        // Configures the WebView before any page is posted, so the JavaScript bridge and clients
        // are already in place when the callback page arrives.
        findViewById(R.id.activity_progress).setVisibility(View.VISIBLE);
        browser.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

        browser.getSettings().setDatabaseEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        browser.getSettings().setGeolocationEnabled(true);
        // The bridge is exposed under the name "HtmlViewer", which the script injected in
        // onPageFinished calls. The lambda runs on the WebView's JavaScript thread, not the UI
        // thread.
        browser.addJavascriptInterface(new HtmlReaderJavaScriptInterface(html -> {
            Pattern patternObj = Pattern.compile("<body>(.+?)</body>");
            Matcher matcherObj = patternObj.matcher(html);

            try {
                String jsonString = matcherObj.group(1);
                JSONObject jsonObj = new JSONObject(jsonString);

                // storeNumber is parsed as an int and zero-padded to four digits, so "42" becomes
                // "0042" and "12345" stays "12345". A non-numeric value throws and falls through
                // to the catch.
                cliqqShopItem.setStoreNumber(String.format(Locale.US, "%04d", Integer.parseInt(jsonObj.getString("storeNumber"))));
                cliqqShopItem.setStoreName(jsonObj.getString("storeName"));
                cliqqShopItem.setStoreAddress(jsonObj.getString("storeAddress"));

                Intent i = new Intent(this, RedeemCliqqShopActivity.class);
                i.putExtra("data", cliqqShopItem);

                startActivity(i);

            } catch (Exception e) {
                // Fall back to extracting the JSON object from the page text
                try {
                    // Fallback: Html.fromHtml strips the markup, then the text from the first "{"
                    // to the last "}" is taken, so `Result: {"storeNumber":"7"} ok` yields
                    // `{"storeNumber":"7"}`. If no brace is found, substring throws and the inner
                    // catch handles it.
                    String jsonString = Html.fromHtml(html).toString();
                    jsonString = jsonString.substring(
                            jsonString.indexOf("{"), jsonString.lastIndexOf("}") + 1);

                    JSONObject jsonObj = new JSONObject(jsonString);

                    cliqqShopItem.setStoreNumber(String.format(Locale.US, "%04d", Integer.parseInt(jsonObj.getString("storeNumber"))));
                    cliqqShopItem.setStoreName(jsonObj.getString("storeName"));
                    cliqqShopItem.setStoreAddress(jsonObj.getString("storeAddress"));

                    Intent i = new Intent(this, RedeemCliqqShopActivity.class);
                    i.putExtra("data", cliqqShopItem);

                    startActivity(i);

                } catch (Exception e1) {
                    // This runs only when both attempts failed; the message of the first failure
                    // is what goes to Crashlytics.
                    e.printStackTrace();
                    crashlytics.log(e.getMessage());
                }
            } finally {
                // The activity finishes whether or not a store was parsed, so a failed parse drops
                // the user back to the previous screen.
                finish();
            }
        }), "HtmlViewer");

        browser.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the WebView while the callback page loads, so its raw response is never
                // shown.
                if (url.contains(storeLocatorCallBackUrl)) {
                    browser.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if (url.contains(storeLocatorCallBackUrl)) {
                    // Passes the whole document markup, rewrapped in html tags, to
                    // HtmlViewer.showHTML once the callback page has loaded.
                    browser.loadUrl("javascript:window.HtmlViewer.showHTML" +
                            "('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                }
            }

            // Handle API until level 21
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links containing "terms_maps" open in AnyUrlWebViewActivity; returning false
                // lets the WebView load every other URL itself. The newer overload below must
                // apply the same rule.
                if (url.contains("terms_maps")) {
                    Intent intent = new Intent(StoreLocatorActivity.this, AnyUrlWebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This is the same "terms_maps" rule for WebResourceRequest-based calls, so it
                // must stay in step with the overload above.
                if (request.getUrl().toString().contains("terms_maps")) {
                    Intent intent = new Intent(StoreLocatorActivity.this, AnyUrlWebViewActivity.class);
                    intent.putExtra("url", request.getUrl().toString());
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
                // abort is set once the GPS dialog is shown, which defers the geolocation answer
                // to the dialog's buttons.
                boolean abort = false;

                final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // If the GPS provider is off, the user is asked first. "Yes" blanks the page and
                // opens the system location settings with request code 1, which onActivityResult
                // uses to post again. "No" denies this origin.
                if (manager != null && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(StoreLocatorActivity.this);
                    builder.setMessage("Enable Loyalty GPS functionality?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", (dialog, id) -> {
                                browser.loadUrl("about:blank");
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);

                            })
                            .setNegativeButton("No", (dialog, id) -> {
                                dialog.cancel();
                                // A retain value of false means the denial is not remembered, so
                                // the page can prompt again later.
                                callback.invoke(origin, false, false);

                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    abort = true;
                }

                if (!abort) {
                    // Reached when GPS is on or no LocationManager is available. It grants this
                    // origin without remembering the choice.
                    callback.invoke(origin, true, false);
                }
            }
        });

        // The hardware back key also steps back through web history; returning false lets the
        // activity handle back when there is no history.
        browser.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WebView webView = (WebView) view;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                        break;
                }
            }
            return false;
        });

        browser.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Bridge object whose showHTML is called from page JavaScript; it forwards the markup to the
     * listener and then resets the browser.
     */
    public class HtmlReaderJavaScriptInterface {
        public HtmlParserListener htmlParserListener;

        public HtmlReaderJavaScriptInterface(HtmlParserListener htmlParserListener) {
            this.htmlParserListener = htmlParserListener;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showHTML(String html) {
            htmlParserListener.onHtmlParsed(html);

            // WebView methods must run on the UI thread, while @JavascriptInterface methods run on
            // a background thread, so the reset is posted to the browser. It runs after the
            // listener, so the page is cleared only once parsing is done.
            browser.post(() -> {
                browser.loadUrl("about:blank");
                browser.clearCache(true);
                browser.clearHistory();
            });
        }
    }

    public interface HtmlParserListener {
        void onHtmlParsed(String html);
    }

    /**
     * PermissionsDispatcher's rationale annotation; here it is also called directly from onCreate
     * with a message resource and title.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    public void showRationaleForFineLocation(PermissionRequest request, int message, String title) {
        showRationaleDialog(message, title, request);
    }

    private void showRationaleDialog(@StringRes int messageResId, String title, PermissionRequest request) {
        String message = getResources().getString(messageResId);

        this.permissionRequest = request;

        // Both buttons share one listener, which tells them apart by the button id. If the builder
        // comes back null, no dialog is shown and the request stays pending.
        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(this, title, message,
                "Allow Permission", "Deny", onClickListener, onClickListener);

        if (builder != null) {
            builder.setOnDismissListener(onDismissListener);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Any dismissal of the dialog cancels the stored request, if one is set.
     */
    private final DialogInterface.OnDismissListener onDismissListener = dialog -> {
        if (permissionRequest != null)
            permissionRequest.cancel();
    };

    /**
     * -2 is DialogInterface.BUTTON_NEGATIVE ("Deny"), which cancels the request; -1 is
     * BUTTON_POSITIVE ("Allow Permission"), which proceeds with it.
     */
    private final DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
        switch (which) {
            case -2:
                if (permissionRequest != null)
                    permissionRequest.cancel();
                break;
            case -1:
                if (permissionRequest != null)
                    permissionRequest.proceed();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the location-settings screen opened from the GPS prompt. The locator
        // is posted again on return whatever resultCode is.
        if (requestCode == 1) {
            postWebUrl(storeLocatorUrl, postData);
        }
    }
}
