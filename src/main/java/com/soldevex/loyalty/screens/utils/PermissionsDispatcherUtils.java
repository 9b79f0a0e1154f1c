/*
 * Routes Android runtime permission requests and their results for the app's screens. The
 * *WithCheck methods and readExternalTiramisuVer each test one permission and return 1 when it is
 * already held or the OS has no runtime checks for it, 2 when a rationale should be shown, or 3
 * after issuing a system request under the caller's code. The static onRequestPermissionsResult
 * maps a request code to an action on the matching activity. The nested PermissionRequest classes
 * issue a request with a fixed code once a rationale is accepted. RequestPermissionHandler is a
 * separate, stateful path: requestPermission records the activity, code and listener that its own
 * onRequestPermissionsResult later reads.
 */
package com.soldevex.loyalty.screens.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soldevex.loyalty.Constants.StringConstants;
import com.soldevex.loyalty.screens.account.EditProfileActivity;
import com.soldevex.loyalty.screens.rewards.RedeemRewardActivity;
import com.soldevex.loyalty.screens.rewards.SendPointsActivity;
import com.soldevex.loyalty.screens.wallet.RequestMoneyActivity;
import com.soldevex.loyalty.screens.wallet.SendMoneyActivity;
import com.soldevex.loyalty.service.BrightnessService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Holds only static members, and the private constructor blocks instances. Each PERMISSION_* array
 * carries a single permission, so every request built from one asks for exactly one permission.
 */
public final class PermissionsDispatcherUtils {
    private static final String[] PERMISSION_SHOWCAMERA = new String[] {"android.permission.CAMERA"};

    private static final String[] PERMISSION_SHOWCONTACTS = new String[] {"android.permission.READ_CONTACTS"};

    private static final String[] PERMISSION_READEXTERNAL = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};
    private static final String[] PERMISSION_READ_MEDIA_VIDEO = new String[] {Manifest.permission.READ_MEDIA_VIDEO};
    private static final String[] PERMISSION_READ_MEDIA_IMAGES = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
    private static final String[] PERMISSION_READ_MEDIA_AUDIO = new String[] {Manifest.permission.READ_MEDIA_AUDIO};

    private static final String[] PERMISSION_SCANWIFI = new String[]  {"android.permission.ACCESS_COARSE_LOCATION"};

    private static final String[] PERMISSION_FINELOCATION= new String[]  {"android.permission.ACCESS_FINE_LOCATION"};

    private static final String[] PERMISSION_WRITEEXTERNAL= new String[]  {"android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final String[] PERMISSION_WRITESETTINGS = new String[] {"android.permission.WRITE_SETTINGS"};

    /**
     * Request codes passed to the system and matched in onRequestPermissionsResult. They must stay
     * distinct, because a duplicate would send one permission's result into another permission's
     * branch.
     */
    public static final int REQUEST_SHOWCAMERA = 0;

    public static final int REQUEST_SHOWCONTACTS = 1;

    public static final int REQUEST_SHOWPHONEBOOK=2;

    public static final int REQUEST_READ_EXTERNAL = 3;

    public static final int REQUEST_SCAN_WIFI = 4;

    public static final int REQUEST_FINE_LOCATION = 5;

    public static final int REQUEST_WRITE_EXTERNAL = 6;

    public static final int REQUEST_WRITE_EXTERNAL_FOR_CAMERA = 7;

    public static final int REQUEST_WRITE_SETTINGS = 8;

    public static final int REQUEST_READ_MEDIA_VIDEO = 9;
    public static final int REQUEST_READ_MEDIA_IMAGES = 10;
    public static final int REQUEST_READ_MEDIA_AUDIO = 11;

    private PermissionsDispatcherUtils() {
    }

    /**
     * Dispatches a permission result by request code to the screen that asked for it. Only the
     * activity types tested in each branch get a callback, and any other target gets no action.
     * Among the grant-gated cases, only camera has a denial callback; the others do nothing when
     * denied.
     */
    public static void onRequestPermissionsResult(Activity target, int requestCode, int[] grantResults) {
        Boolean permissionGranted =  PermissionUtils.verifyPermissions(grantResults);
        // Looks only at the first entry. For {GRANTED, DENIED} it is true, so every branch below
        // treats that result as granted even if the first flag is not.
        Boolean permissionGrantedAtLeastOne =  grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch(requestCode) {
            case REQUEST_SHOWCAMERA:
                if (permissionGranted || permissionGrantedAtLeastOne) {
                    if(target instanceof EditProfileActivity) {
                        ((EditProfileActivity)target).takePicture();
                    }
                } else {
                    if(target instanceof EditProfileActivity) {
                        ((EditProfileActivity)target).onCameraDenied();
                    }
                }
                break;
            case REQUEST_SHOWCONTACTS:
                if (permissionGranted || permissionGrantedAtLeastOne) {
                    if(target instanceof SendPointsActivity) {
                        ((SendPointsActivity)target).showContacts();
                    } else if(target instanceof RedeemRewardActivity) {
                        ((RedeemRewardActivity)target).showContacts();
                    } else if(target instanceof SendMoneyActivity) {
                        ((SendMoneyActivity)target).showContacts();
                    } else if(target instanceof RequestMoneyActivity) {
                        ((RequestMoneyActivity)target).showContacts();
                    }
                }
                break;
            case REQUEST_READ_EXTERNAL:
                if (permissionGranted || permissionGrantedAtLeastOne) {
                    if(target instanceof EditProfileActivity) {
                        ((EditProfileActivity)target).requestImageFromGallery();
                    }
                }
                break;
            case REQUEST_SHOWPHONEBOOK:
                if (permissionGranted || permissionGrantedAtLeastOne) {
                    // Opens the system picker over phone-number rows. The picked contact comes
                    // back to the activity's result callback with request code 0.
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    target.startActivityForResult(contactPickerIntent,0);
                }
                break;
            case REQUEST_WRITE_EXTERNAL:
                if (permissionGranted || permissionGrantedAtLeastOne) {
                    if(target instanceof EditProfileActivity) {
                        ((EditProfileActivity)target).setCapturedImageFromExternal();
                    }
                }
                break;
            case REQUEST_WRITE_EXTERNAL_FOR_CAMERA:
                if (permissionGranted || permissionGrantedAtLeastOne) {
                    if(target instanceof EditProfileActivity) {
                        ((EditProfileActivity)target).launchCamera();
                    }
                }
                break;
            case REQUEST_WRITE_SETTINGS:
                // Runs whatever the grant results are. The current brightness is saved first, then
                // 255 is passed to updateBrightness.
                BrightnessService.saveCurrentBrightness(target);
                BrightnessService.updateBrightness(255, target);
                break;
            case REQUEST_SCAN_WIFI:
            default:
                break;
        }
    }

    /**
     * Checks READ_MEDIA_IMAGES, which exists only from API 33; below that it returns 1 without any
     * check. It returns 1 when the permission is held. It returns 2 when the system says a
     * rationale should be shown; nothing is requested then, and asking again is left to the
     * caller. Otherwise it returns 3 after requesting with code ver. Example: on API 33 with the
     * permission never asked, rationale is false, so 3 is returned.
     */
    public static int readExternalTiramisuVer(Activity target, int ver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(target, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                            ? true
                            : false;
            String[] PERMISSIONS = PERMISSION_READ_MEDIA_IMAGES;
            // Both checks test the same permission, and either one being true counts as held.
            if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS) ||
                    permissionGranted) {
                return 1;
            }
            // Checked before requesting, so a user who has denied once takes the rationale path
            // (2) instead of getting a second bare system prompt.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                return 2;
            }
            // Asynchronous: the answer arrives later through the activity's
            // onRequestPermissionsResult with ver as the request code, so 3 means pending, not
            // granted.
            ActivityCompat.requestPermissions(target, PERMISSIONS, ver);
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Same 1/2/3 contract as readExternalTiramisuVer, for READ_EXTERNAL_STORAGE and gated at API
     * 23 instead. Any device below that returns 1 at once, because permissions there are granted
     * at install time.
     */
    public static int readExternalWithCheck(Activity target, int ver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(target, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                            ? true
                            : false;
            String[] PERMISSIONS = PERMISSION_READEXTERNAL;
            if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS) ||
                    permissionGranted) {
                return 1;
            }
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                return 2;
            }
            ActivityCompat.requestPermissions(target, PERMISSIONS, ver);
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Same contract for ACCESS_FINE_LOCATION. The eventual result is matched by whatever ver the
     * caller passes, not by a fixed code.
     */
    public static int scanFineLocationWithCheck(Activity target, int ver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(target, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                            ? true
                            : false;
            String[] PERMISSIONS = PERMISSION_FINELOCATION;
            if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS) ||
                    permissionGranted) {
                return 1;
            }
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                return 2;
            }
            ActivityCompat.requestPermissions(target, PERMISSIONS, ver);
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Same contract for ACCESS_COARSE_LOCATION.
     */
    public static int scanWifiWithCheck(Activity target, int ver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(target, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                            ? true
                            : false;
            String[] PERMISSIONS = PERMISSION_SCANWIFI;
            if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS) ||
                    permissionGranted) {
                return 1;
            }
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                return 2;
            }
            ActivityCompat.requestPermissions(target, PERMISSIONS, ver);
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Same contract for CAMERA. Passing REQUEST_SHOWCAMERA as ver matches the dispatcher's camera
     * branch, which calls takePicture or onCameraDenied on EditProfileActivity.
     */
    public static int showCameraWithCheck(Activity target, int ver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(target, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
                            ? true
                            : false;
            String[] PERMISSIONS = PERMISSION_SHOWCAMERA;
            if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS) ||
                permissionGranted) {
                return 1;
            }
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                return 2;
            }
            ActivityCompat.requestPermissions(target, PERMISSIONS, ver);
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Same contract for READ_CONTACTS. Choosing REQUEST_SHOWCONTACTS or REQUEST_SHOWPHONEBOOK as
     * ver selects which dispatcher branch handles a grant.
     */
    public static int showContactsWithCheck(Activity target, int ver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(target, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED
                            ? true
                            : false;
            String[] PERMISSIONS = PERMISSION_SHOWCONTACTS;
            if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS) ||
                    permissionGranted) {
                return 1;
            }
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                return 2;
            }
            ActivityCompat.requestPermissions(target, PERMISSIONS, ver);
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Same contract for WRITE_SETTINGS, checked and requested through the same runtime permission
     * calls as the others.
     */
    public static int writSettingsWithCheck(Activity target, int ver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(target, "android.permission.WRITE_SETTINGS") == PackageManager.PERMISSION_GRANTED
                            ? true
                            : false;
            String[] PERMISSIONS = PERMISSION_WRITESETTINGS;
            if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS) ||
                    permissionGranted) {
                return 1;
            }
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                return 2;
            }
            ActivityCompat.requestPermissions(target, PERMISSIONS, ver);
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * Same contract for WRITE_EXTERNAL_STORAGE. The dispatcher has two codes for this permission:
     * one calls setCapturedImageFromExternal and the other calls launchCamera.
     */
    public static int writeExternalWithCheck(Activity target, int ver) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionGranted =
                    ContextCompat.checkSelfPermission(target, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                            ? true
                            : false;
            String[] PERMISSIONS = PERMISSION_WRITEEXTERNAL;
            if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS) ||
                    permissionGranted) {
                return 1;
            }
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSIONS)) {
                return 2;
            }
            ActivityCompat.requestPermissions(target, PERMISSIONS, ver);
            return 3;
        } else {
            return 1;
        }
    }

    /**
     * PermissionRequest handed to a rationale UI. proceed issues the camera request with
     * REQUEST_SHOWCAMERA, and cancel does nothing. Each nested request class below has the same
     * shape with its own array and code.
     */
    public static final class ShowCameraPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a pending request does not keep a destroyed activity in memory. proceed becomes
         * a no-op once the activity is collected.
         */
        private final WeakReference<Activity> weakTarget;

        public ShowCameraPermissionRequest(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
        }

        /**
         * Declining the rationale triggers nothing here, so no denial callback comes from this
         * path.
         */
        @Override
        public void cancel() {
        }
    }

    /**
     * Requests contacts with REQUEST_SHOWCONTACTS. A grant calls showContacts on the four send and
     * request screens checked in the dispatcher.
     */
    public static final class ShowContactsPermissionRequest implements PermissionRequest {
        private final WeakReference<Activity> weakTarget;

        public ShowContactsPermissionRequest(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_SHOWCONTACTS, REQUEST_SHOWCONTACTS);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Requests READ_EXTERNAL_STORAGE with REQUEST_READ_EXTERNAL. A grant calls
     * requestImageFromGallery on EditProfileActivity.
     */
    public static final class ReadExternalPermissionRequest implements PermissionRequest {
        private final WeakReference<Activity> weakTarget;

        public ReadExternalPermissionRequest(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_READEXTERNAL, REQUEST_READ_EXTERNAL);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Requests coarse location with REQUEST_SCAN_WIFI.
     */
    public static final class ScanWifiPermissionRequest implements PermissionRequest {
        private final WeakReference<Activity> weakTarget;

        public ScanWifiPermissionRequest(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_SCANWIFI, REQUEST_SCAN_WIFI);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Requests fine location with REQUEST_FINE_LOCATION.
     */
    public static final class ScanFineLocationPermissionRequest implements PermissionRequest {
        private final WeakReference<Activity> weakTarget;

        public ScanFineLocationPermissionRequest(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_FINELOCATION, REQUEST_FINE_LOCATION);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with REQUEST_WRITE_EXTERNAL. A grant calls
     * setCapturedImageFromExternal.
     */
    public static final class WriteExternalPermissionRequest implements PermissionRequest {
        private final WeakReference<Activity> weakTarget;

        public WriteExternalPermissionRequest(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_WRITEEXTERNAL, REQUEST_WRITE_EXTERNAL);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Requests the same permission as the class above, but with REQUEST_WRITE_EXTERNAL_FOR_CAMERA,
     * so a grant calls launchCamera instead. The code alone tells the two cases apart.
     */
    public static final class WriteExternalPermissionForCameraRequest implements PermissionRequest {
        private final WeakReference<Activity> weakTarget;

        public WriteExternalPermissionForCameraRequest(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_WRITEEXTERNAL, REQUEST_WRITE_EXTERNAL_FOR_CAMERA);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Requests WRITE_SETTINGS with REQUEST_WRITE_SETTINGS. Its result saves the current brightness
     * and updates it.
     */
    public static final class WriteSettingsPermissionRequest implements PermissionRequest {
        private final WeakReference<Activity> weakTarget;

        public WriteSettingsPermissionRequest(Activity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            Activity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_WRITESETTINGS, REQUEST_WRITE_SETTINGS);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Stateful helper that serves one request at a time. A second requestPermission call
     * overwrites the activity, code and listener that the pending result will be checked against.
     * The listener gets onSuccess with no system prompt when nothing is missing or the OS has no
     * runtime permissions.
     */
    public static class RequestPermissionHandler {
        /**
         * Results carrying any other code are ignored by onRequestPermissionsResult.
         */
        private int mRequestCode;
        private Activity mActivity;
        private RequestPermissionListener mRequestPermissionListener;

        /**
         * find permissions that the user has not been authorized from source permissions
         *
         * @param permissions source array, needed to apply for permission
         * @return permissions not authorized
         */
        private String[] findUnGrantedPermissions(String[] permissions) {
            // Keeps input order and duplicates. An empty input yields an empty array, which
            // requestUnGrantedPermissions treats as success.
            List<String> unGrantedPermissionList = new ArrayList<>();
            for (String permission : permissions) {
                if (!isPermissionGranted(permission)) {
                    unGrantedPermissionList.add(permission);
                }
            }
            // Passing a zero-length array lets the list allocate a String[] of the right size.
            return unGrantedPermissionList.toArray(new String[0]);
        }

        private boolean isPermissionGranted(String permission) {
            return ContextCompat.checkSelfPermission(mActivity, permission)
                    == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Runtime permission prompts exist from API 23 (M). Below that, every permission declared
         * in the manifest is already held.
         */
        private boolean needRequestRuntimePermissions() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }

        private void requestUnGrantedPermissions(String[] permissions, int requestCode) {
            String[] unGrantedPermissions = findUnGrantedPermissions(permissions);
            // Only missing permissions are requested, so the later grantResults cover that subset,
            // not the full array given to requestPermission.
            if (unGrantedPermissions.length == 0) {
                mRequestPermissionListener.onSuccess();
            } else {
                ActivityCompat.requestPermissions(mActivity, unGrantedPermissions, requestCode);
            }
        }

        /**
         * Reports the outcome of a request started by requestPermission. context is cast to
         * Activity for the rationale check and on Cancel, so it must be an Activity. Empty arrays,
         * which the system sends when a request is interrupted, and foreign codes return early
         * without calling the listener.
         */
        public void onRequestPermissionsResult(Context context, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if(permissions.length == 0) return;
            if (requestCode != mRequestCode || grantResults.length == 0) return;

            boolean permissionsGranted = true;

            // Always true after the early return above. The loop stops at the first denial, so
            // onFailed fires at most once per result. For {GRANTED, DENIED} it fires at index 1.
            if (requestCode == mRequestCode && grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        //permission denied
                        permissionsGranted = false;
                        // Static flag shared by every handler. While it is set, onFailed is
                        // suppressed; it is set when the settings dialog below is shown and
                        // cleared by either dialog button.
                        if (!StringConstants.Values.somePermissionsForeverDenied) {
                            mRequestPermissionListener.onFailed();
                        }
                        break;
                    }
                }
            }
            boolean somePermissionsSetToAlwaysDenied = false;
            if (!permissionsGranted) {  //permission denied
                for (String permission : permissions) {
                    // Classifies every permission in the request, not only the denied ones. A true
                    // rationale means an ordinary denial, a held permission means granted, and
                    // neither means the user chose never ask again. Example: for {CAMERA,
                    // READ_CONTACTS} with CAMERA granted and contacts denied without a rationale,
                    // CAMERA is logged as allowed and contacts sets the flag below.
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                        // Denied
                        Log.e("denied", permission);
                    } else {
                        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                            // Allowed
                            Log.e("allowed", permission);
                        } else {
                            // Set to never ask again
                            Log.e("set to never ask again", permission);
                            somePermissionsSetToAlwaysDenied = true;
                        }
                    }
                }
            } else //all permissions granted
                mRequestPermissionListener.onSuccess();

            if (somePermissionsSetToAlwaysDenied) {
                //show prompt to redirect user to settings
                StringConstants.Values.somePermissionsForeverDenied = true;
                // Built only after onFailed has been considered for this result. It is
                // non-cancelable, so the user must pick Settings or Cancel, and each button clears
                // the shared flag.
                new AlertDialog.Builder(context)
                        .setTitle("Permissions Required")
                        .setMessage("You have forcefully denied some of the required permissions for this action. Please open settings, go to permissions and allow them.")
                        .setPositiveButton("Settings", (dialogInterface, i) -> {
                            StringConstants.Values.somePermissionsForeverDenied = false;
                            // Opens the details page in system settings for the package named
                            // here, where its permissions can be changed.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", "com.soldevex.loyalty", null));
                            // Starts settings in its own task instead of on top of this activity's
                            // back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        })
                        .setNegativeButton("Cancel", (dialogInterface, i) -> {
                            // Cleared as the activity closes, so a later denial can report onFailed again.
                            StringConstants.Values.somePermissionsForeverDenied = false;
                            ((Activity)context).finish();
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }

        /**
         * Must run before the matching onRequestPermissionsResult, because that method compares
         * against the code and calls back through the listener set here.
         */
        public void requestPermission(Activity activity, @NonNull String[] permissions, int requestCode, RequestPermissionListener listener) {
            mActivity = activity;
            mRequestCode = requestCode;
            mRequestPermissionListener = listener;
            // Below API 23, success is reported at once and nothing is requested. Otherwise only
            // the missing permissions are asked for.
            if (!needRequestRuntimePermissions()) {
                mRequestPermissionListener.onSuccess();
            } else {
                requestUnGrantedPermissions(permissions, requestCode);
            }
        }

        /**
         * Each result gets at most one call. It gets none on an early return, or on a denial while
         * the shared never-ask-again flag is set.
         */
        public interface RequestPermissionListener {
            /**
             * When the permission request is successful
             */
            void onSuccess();

            /**
             * When permission request fails
             */
            void onFailed();
        }
    }
}
