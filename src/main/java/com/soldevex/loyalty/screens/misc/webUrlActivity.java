/*
 * Shows a web page in the inherited WebView and connects that page to Android features. onCreate
 * reads the "urlPath" extra, passes it to fetchWebPath, loads the returned address, applies the
 * WebView settings and installs the chrome and view clients; onResume installs the clients again
 * and onStart repeats the permission setup. When the page opens a file chooser, its callback is
 * kept in filePathCb until onActivityResult returns the camera file or the picked image. For paths
 * containing "PERA_PADALA", URL markers raise or restore screen brightness, close the screen or
 * open the transaction history. The WebView's state is saved and restored when the activity is
 * recreated.
 */
package com.soldevex.loyalty.screens.misc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.soldevex.loyalty.Constants.StringConstants;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.history.ViewTransactionsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivityWebView;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.service.BrightnessService;
import com.soldevex.loyalty.service.FirebaseRemoteConfigurationService;
import com.soldevex.loyalty.tools.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

public class webUrlActivity extends CliqqActivityWebView {

    private static NetcoreUtils nc = new NetcoreUtils();


    private static final String TAG = "weburl";
    private PermissionsDispatcherUtils.RequestPermissionHandler mRequestPermissionHandler;
    /**
     * Callback from the page's file chooser, stored by onShowFileChooser and answered in
     * onActivityResult; it is cleared only after a cancelled or failed result.
     */
    private ValueCallback<Uri[]> filePathCb = null;
    /**
     * Raw "urlPath" extra stored in onCreate. A "PERA_PADALA" substring turns on the permission
     * requests, the back button's home icon, pull-to-refresh disabling and the URL-marker handling
     * in onProgressChanged.
     */
    private String urlPath;
    private String selected;
    /**
     * These codes tell onActivityResult which intent returned. The write-settings screen uses 200,
     * which matches no case there.
     */
    private static final int CAMERA_REQUEST_CODE = 1112;
    private static final int FILE_PICKER_REQUEST_CODE = 1114;
    private static final int PERMISSIONS_REQUEST_CODE = 1115;

    // To hold the camera captured file
    private Uri cameraCaptureFileUri;

    private ProgressDialog progressDialog;
    /**
     * PermissionsDispatcher request kept by showRationaleDialog so the dialog listeners below can
     * proceed with it or cancel it.
     */
    private PermissionRequest permissionRequest;
    /**
     * Set to true once the user chooses to open the system write-settings screen from the
     * brightness dialog.
     */
    private boolean isSettingPermission = false;
    /**
     * Set before the brightness prompt is shown, so showQrBrightnessControl prompts at most once
     * for each activity instance.
     */
    private boolean hasAskedPermission = false;

    // region Permission dialog listeners
    private final DialogInterface.OnDismissListener onDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    // Closing the rationale dialog cancels the pending request, if there is one.
                    if(permissionRequest != null) {
                        permissionRequest.cancel();
                    }
                }
            };

    private final DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {

                    // Used by the rationale dialog for both buttons. The positive button continues
                    // the stored request, the negative button cancels it, and other buttons are
                    // ignored.
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:

                            if(permissionRequest != null) {
                                permissionRequest.proceed();
                            }

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:

                            if(permissionRequest != null) {
                                permissionRequest.cancel();
                            }

                            break;
                    }
                }
            };

    // region File/Camera Selection
    private void launchCamera() {
        Log.d(TAG, "Launch Camera intent");

        // The camera writes to EXTRA_OUTPUT and returns no image data, so the target Uri is kept
        // in a field for onActivityResult to read. It is null if createFileUri hit an IOException.
        cameraCaptureFileUri = createFileUri();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Lets the receiving camera app use the FileProvider content Uri. setFlags replaces any
        // flags already set on the intent.
        captureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCaptureFileUri);

        startActivityForResult(Intent.createChooser(captureIntent, "Select a picture"), CAMERA_REQUEST_CODE);
    }

    private void launchImagePicker() {
        Log.d(TAG, "Launch file picker intent");

        Intent intent = new Intent();
        // CATEGORY_OPENABLE limits the choices to items that can be opened as streams, and the
        // MIME filter limits them to images.
        intent.setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(
                Intent.createChooser(intent, "Select a file"),
                FILE_PICKER_REQUEST_CODE);
    }

    /**
     * The prefix is "YDSCapture_" plus a yyyyMMdd_HHmmss timestamp. createTempFile adds unique
     * characters before ".jpg", so two captures in the same second still get different files. The
     * file is converted into a content Uri under the given provider authority. An IOException is
     * swallowed and null is returned.
     */
    private Uri createFileUri() {

        // create file upload name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String filename = "YDSCapture_" + timeStamp;


        // An app-specific pictures directory on external storage.
        File uploadFileDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File imageFile = null;
        Uri imageFileUri = null;
        try{
            imageFile = File.createTempFile(
                    filename,  /* prefix */
                    ".jpg",         /* suffix */
                    uploadFileDir      /* directory */
            );

            imageFileUri = FileProvider.getUriForFile(
                    this,
                    "com.soldevex.loyalty.provider",
                    imageFile
            );
        }
        catch(IOException ioe) {}

        return imageFileUri;
    }

    // endregion


    @SuppressLint("SetJavaScriptEnabled")
    public void WebViewSettings() {
        // Turns on JavaScript, pop-up windows, zoom, overview layout, DOM storage, file and
        // content access, geolocation and autoplay for the hosted page.
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setSupportZoom(true);
        browser.getSettings().setLoadWithOverviewMode(true);
        // onCreate calls setUpWebClients after this method, and that method installs its own
        // chrome client in place of this one.
        browser.setWebChromeClient(new GeoWebChromeClient());
        browser.getSettings().setGeolocationEnabled(true);
        browser.getSettings().setAllowContentAccess(true);
        browser.getSettings().setAllowFileAccess(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // to enable video auto play
        browser.getSettings().setMediaPlaybackRequiresUserGesture(false);


    }



    public void initializeWebUrl() {

        Bundle extras = getIntent().getExtras();
        // Local variable that shadows the urlPath field; it holds the same extra value.
        String urlPath = extras.getString("urlPath");

        // The page address is whatever fetchWebPath returns for this path, not the extra itself.
        String redirect_url = new FirebaseRemoteConfigurationService().fetchWebPath(this, urlPath);
        setWebUrl(redirect_url);

        Toolbar mtoolbar = findViewById(R.id.app_bar);
        // The toolbar is optional. Without it, no back-button handling is installed here.
        if (mtoolbar != null) {

            ImageButton mBtnBack = mtoolbar.findViewById(R.id.btn_back);

            // PERA_PADALA paths get a home icon and other paths get a back arrow; both buttons
            // call onBackPressed.
            if(urlPath != null && urlPath.contains("PERA_PADALA")) {
                mBtnBack.setImageResource(R.drawable.home_icon_with_space);
            }else
                mBtnBack.setImageResource(R.drawable.ic_back_header);

            mtoolbar.findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result delivers a Uri to the page. A cancelled camera or picker result
        // goes to the else branch.
        if (resultCode == RESULT_OK) {
            Uri[] selectionCallback = null;
            switch (requestCode) {
                // Handle camera image capture
                case CAMERA_REQUEST_CODE:
                    Log.d(TAG, "Receive camera result:" + cameraCaptureFileUri.toString());

                    // The camera result comes from the stored output Uri, because EXTRA_OUTPUT was
                    // set and the returned intent carries no image.
                    selectionCallback = new Uri[] {cameraCaptureFileUri};
                    filePathCb.onReceiveValue(selectionCallback);

                    break;

                // Handle file selection from gallery
                case FILE_PICKER_REQUEST_CODE:
                    try {

                        Uri fileUri = null;
                        if (data != null) {
                            fileUri = data.getData();
                        }

                        System.out.println("Receive file result: " + (fileUri != null ? fileUri.toString() : "null"));
                        // If the picker returned no data, the page receives an array holding one
                        // null element, not null itself.
                        selectionCallback = new Uri[] {fileUri};
                        filePathCb.onReceiveValue(selectionCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (filePathCb != null && (requestCode == CAMERA_REQUEST_CODE || requestCode == FILE_PICKER_REQUEST_CODE)) {
            filePathCb.onReceiveValue(null);
            filePathCb = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The field must be set before setupUrlPathRequests, which reads it. getExtras() is used
        // without a null check, so the launching intent has to carry extras.
        urlPath = extras.getString("urlPath");

        // Must be assigned before initializeWebUrl, because setWebUrl posts its load onto this
        // view.
        layout_swipeRefresh = findViewById(R.id.layout_swiperefresh);

        initializeWebUrl();
        // Settings come before clients, so the clients from setUpWebClients are the ones that stay
        // installed.
        WebViewSettings();
        setUpWebClients();
        setupUrlPathRequests();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);

        // The handler is created only in permissionRequests, which runs only for PERA_PADALA
        // paths.
        mRequestPermissionHandler.onRequestPermissionsResult(this, requestCode, permission, grantResults);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Pairs with saveState in onSaveInstanceState, so the page history survives recreation.
        browser.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installs new client instances on each resume, replacing the ones set in onCreate.
        setUpWebClients();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        browser.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Together with onCreate, this asks for permissions twice on first launch. Each call
        // creates a new handler that replaces the previous one.
        setupUrlPathRequests();
    }

    public void permissionRequests() {

        mRequestPermissionHandler = new PermissionsDispatcherUtils.RequestPermissionHandler();
        // From API 33 on, the request covers the granular media permissions plus coarse location
        // and camera. Older versions request camera, audio recording, audio settings, external
        // storage and coarse location. The empty listeners mean the outcome changes nothing here.
        if (Build.VERSION.SDK_INT >= 33) {
            mRequestPermissionHandler.requestPermission(this, new String[]{

                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.CAMERA
                    }, 123, new PermissionsDispatcherUtils.RequestPermissionHandler.RequestPermissionListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed() {

                        }
                    }
            );
        } else {
            mRequestPermissionHandler.requestPermission(this,
                    new String[]{android.Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 123,
                    new PermissionsDispatcherUtils.RequestPermissionHandler.RequestPermissionListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed() {

                        }
                    }
            );
        }
    }

    /**
     * Sends the data as a POST body encoded with the platform default charset. Pull-to-refresh is
     * turned off, so a swipe cannot reload the page as a GET.
     */
    @Override
    public void postWebUrl(String webUrl, String data){
        this.webUrl = webUrl;
        layout_swipeRefresh.setRefreshing(false);
        layout_swipeRefresh.setEnabled(false);
        browser.postUrl(webUrl, data.getBytes());
    }

    /**
     * Called directly from onProgressChanged whenever a PERA_PADALA page is on a URL without a QR
     * or barcode marker.
     */
    @NeedsPermission(value = {Manifest.permission.WRITE_SETTINGS})
    public void revertBrightness() {
        BrightnessService.revertBrightness(this);
    }

    public void setUpWebClients() {

        browser.setWebChromeClient(new WebChromeClient(){
            // Runs on every progress update, so the brightness and navigation checks repeat many
            // times during one page load.
            public void onProgressChanged(WebView view, int progress) {

                System.out.println("ON PROGRESS CHANGE URL :-" + view.getUrl());

                if(urlPath != null && urlPath.contains("PERA_PADALA")) {

                    // "show-qr" or "show-barcode" raises brightness; any other URL restores it.
                    if(view.getUrl().contains("show-qr")   || view.getUrl().contains("show-barcode"))
                    {
                        showQrBrightnessControl();

                    }else {
                        revertBrightness();
                    }

                    if (view.getUrl().contains("illdothislater")) {

                        onBackPressed();

                    }else if(view.getUrl().contains("backtohome")){

                        onBackPressed();

                    }else if(view.getUrl().contains("managetranscations") && !isFinishing()){

                        selected = "sevenconnect";
                        Intent iHistoryList = new Intent(webUrlActivity.this, ViewTransactionsActivity.class);
                        iHistoryList.putExtra("selected", selected);
                        startActivity(iHistoryList);
                        finish();

                    }
                }

                super.onProgressChanged(view, progress);
            };

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final android.webkit.PermissionRequest request) {

                // A dialog cannot be shown on a finishing activity, so the request is denied at
                // once. Otherwise the dialog cannot be cancelled, so one of its buttons always
                // answers the request.
                if(request != null) {
                    if (isFinishing()) {
                        request.deny();
                        return;
                    }

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(webUrlActivity.this);
                    builder.setTitle("Media Permission:");
                    builder.setMessage(request.getOrigin() + " wants to use your camera or microphone");
                    builder.setNegativeButton("BLOCK", (dialog, which) -> request.deny());
                    // ALLOW grants every resource the page requested, not a subset.
                    builder.setPositiveButton("ALLOW", (dialog, which) -> request.grant(request.getResources()));
                    builder.setCancelable(false);
                    builder.show();
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(webUrlActivity.this);
                builder.setTitle("Geolocation Permission:");
                builder.setMessage("know your current location");
                builder.setNegativeButton("BLOCK", (dialog, which) -> callback.invoke(origin, false, false));
                builder.setPositiveButton("ALLOW", (dialog, which) -> callback.invoke(origin, true, false));
                builder.show();

            }


            // Returning true tells the WebView that filePathCb will be answered later. A
            // capture-enabled input opens the camera, and everything else opens the image picker.
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                filePathCb = filePathCallback;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    if (fileChooserParams != null && fileChooserParams.isCaptureEnabled()) {
                        launchCamera();
                    } else {
                        launchImagePicker();
                    }
                }
                else {
                    launchImagePicker();
                }

                return true;
            }
        });

        browser.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                return super.shouldOverrideUrlLoading(view, request);
            }

            // Uses the same markers as onProgressChanged but without the PERA_PADALA check. It
            // always returns the super result, so the WebView still loads the URL after navigating
            // away.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(url.contains("illdothislater"))
                {
                    onBackPressed();

                }
                else if(url.contains("backtohome")){

                    onBackPressed();

                }
                else if(url.contains("managetranscations") && !isFinishing()){

                    selected = "sevenconnect";
                    Intent iHistoryList = new Intent(webUrlActivity.this, ViewTransactionsActivity.class);
                    iHistoryList.putExtra("selected", selected);
                    startActivity(iHistoryList);
                    finish();

                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {


                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Ends the refresh spinner that setWebUrl started. PERA_PADALA paths also keep
                // pull-to-refresh disabled.
                if(urlPath != null && urlPath.contains("PERA_PADALA"))
                    layout_swipeRefresh.setEnabled(false);
                layout_swipeRefresh.setRefreshing(false);

                // The progress dialog is closed only when a page containing "select-transaction"
                // finishes loading.
                if(url.contains("select-transaction"))
                {
                    if(progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                }

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

                // Load errors are only logged; the page gets no fallback.
                super.onReceivedError(view, req, rerr);
                Log.d("WEBVIEW", "Load error");
                Log.e("WEBVIEW/E", rerr.toString());
            }
        });
    }

    @Override
    public void setWebUrl(String webUrl){
        // Writes the static field in the base class, so the value is shared across every instance
        // of that class.
        CliqqActivityWebView.webUrl = webUrl;
        // Posting makes the spinner and the load run on the view's message queue, after onCreate
        // has finished its current step.
        layout_swipeRefresh.post(() -> {
            layout_swipeRefresh.setRefreshing(true);
            browser.loadUrl(CliqqActivityWebView.webUrl);
        });
    }

    public void setupUrlPathRequests(){

        // Runtime permissions are requested only for PERA_PADALA paths.
        if(urlPath != null && urlPath.contains("PERA_PADALA")) {
            permissionRequests();
        }
    }

    @NeedsPermission(value = {Manifest.permission.WRITE_SETTINGS})
    public Boolean updateBrightness() {
        // Requests a brightness level of 100 and returns whether BrightnessService reports it as
        // applied.
        return BrightnessService.updateBrightness(100, this);
    }

    /**
     * PermissionsDispatcher rationale hook for WRITE_SETTINGS; it hands the request to the shared
     * dialog.
     */
    @OnShowRationale(value = {Manifest.permission.WRITE_SETTINGS})
    public void showRationaleForBrightness(PermissionRequest request, int packageNameId, String permission) {

        showRationaleDialog(packageNameId, permission, request);
    }

    private void showRationaleDialog(int messageResId, String permission,
                                     PermissionRequest permissionRequest) {

        String message = getResources().getString(messageResId);

        // Stored before the dialog is shown, so onClickListener and onDismissListener can act on
        // this request.
        this.permissionRequest = permissionRequest;

        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(this, permission, message, "Allow Permission", "Deny", onClickListener, onClickListener);

        // No dialog appears if the builder is null or the activity is finishing, and the request
        // is then left pending.
        if (builder != null && !isFinishing()) {

            builder.setOnDismissListener(onDismissListener);
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void showQrBrightnessControl(){

        // Brightness is tried first. The prompt appears only if the feature flag is active, no
        // prompt has been shown yet, and this attempt returned false. Below API 23 nothing further
        // happens.
        Boolean isSettledBrightness = updateBrightness();
        if(StringConstants.Values.isActiveBrightness) {
            if(!hasAskedPermission) {
                if (!isSettledBrightness) {
                    hasAskedPermission= true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // If write access has been granted since the first attempt, brightness is
                        // applied again without a dialog.
                        if (Settings.System.canWrite(getApplicationContext()))
                            updateBrightness();

                        else {

                            AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(webUrlActivity.this, "Allow SCREEN BRIGHTNESS Permission?", getResources().getString(R.string.permission_details_brightness), "Allow Permission", "Deny", new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.M)
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isSettingPermission = true;
                                    // The "package:" Uri opens the write-settings screen for this
                                    // app only.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, 200);
                                }
                            }, (dialog, which) -> {});
                            if (builder != null && !isFinishing()) {
                                builder.setOnDismissListener(onDismissListener);
                                builder.setCancelable(false);
                                builder.show();
                            }
                        }
                    }
                }
            }
        }
    }


}
