/*
 * Lets a user fill in missing profile details and change the profile picture, then sends the
 * edited account to the server and saves it in the local database. The picture flow starts with a
 * tap on the header image and goes through a camera-or-gallery chooser, permission checks and an
 * external activity. It comes back in onActivityResult, then runs ChangeProfilePicTask, which
 * rotates the image by its EXIF data off the UI thread and shows a downsampled bitmap.
 * mCurrentPhotoPath is the state this flow shares: the camera and gallery steps set it, the task
 * rewrites it, onPause and onStart compare it with profilePic, and verifyProfile copies it onto
 * the account. The confirm button runs verifyProfile, which validates the fields, fills account
 * and accountv2 and calls updateProfile; updateProfileListener handles the server's reply.
 */
package com.soldevex.loyalty.screens.account;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Fragments.utils.FragmentDatePicker;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.misc.ContactUsActivity;
import com.soldevex.loyalty.screens.misc.SettingsActivity;
import com.soldevex.loyalty.screens.rewards.list.MyRewardsCardsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.FileUtils;
import com.soldevex.loyalty.screens.utils.ImageUtils;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.PermissionRequest;

public class WalletEditProfileActivity extends CliqqActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
    /**
     * Shared Crashlytics handle; onStart uses it to log failures, including OutOfMemoryError,
     * while loading the header picture.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to tell a
     * camera result from a gallery result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_GALLERY = 2;

    private EditText et_firstname;
    private EditText et_lastname;
    private EditText et_email;
    private EditText et_birthDate;
    private CircleImageView iv_profilePicture;
    private ImageButton btn_settings;
    private ImageButton btn_addCard;
    /**
     * Path of the picture currently chosen. launchCamera, the gallery result and
     * ChangeProfilePicTask each overwrite it, and verifyProfile stores it as the account image
     * URL.
     */
    private String mCurrentPhotoPath;
    /**
     * Snapshot of mCurrentPhotoPath taken in onPause; onStart compares it with the current path to
     * decide which image to show.
     */
    private String profilePic;
    /**
     * Path held before the camera was launched, so a capture that does not return RESULT_OK can
     * restore it.
     */
    private String previousPhotoPath;
    /**
     * Progress dialog shared by updateProfile and ChangeProfilePicTask; updateProfileListener and
     * the task's onPostExecute dismiss whichever one is showing.
     */
    private ProgressDialog progressDialog;
    private Account account;
    private AccountV2 accountv2;
    /**
     * Request from the most recent rationale dialog; the dialog listeners below call proceed or
     * cancel on it.
     */
    private PermissionRequest permissionRequest;

    /**
     * Asks PermissionsDispatcherUtils about read access with code 3. A result of 1 opens the
     * picker at once, and 2 shows a rationale dialog whose request object carries the flow on. Any
     * other result does nothing in this method.
     */
    private void chooseFromGallery() {
        int permissionPickImageChoice =
                PermissionsDispatcherUtils.readExternalWithCheck(this, 3);

        if (permissionPickImageChoice == 1) {
            requestImageFromGallery();

        } else if (permissionPickImageChoice == 2) {
            // Provide an additional rationale to the user.
            showRationaleForContact(new PermissionsDispatcherUtils.ReadExternalPermissionRequest(this),
                    R.string.permission_read_external, "Allow READ EXTERNAL STORAGE Permission ?");
        }
    }

    /**
     * Builds a name of the form JPEG_<yyyyMMdd_HHmmss>_ plus a random suffix from createTempFile
     * and a .jpg ending. It tries the public Pictures folder first and retries in DCIM on
     * IOException. A second failure is thrown to the caller. The file: prefix set here is replaced
     * in launchCamera by the plain absolute path.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image;

        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
            mCurrentPhotoPath = "file:" + image.getAbsolutePath();

        } catch (IOException e) {
            image = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
            mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        }

        return image;
    }

    /**
     * Maps the EXIF orientation tag to degrees and hands them to rotateImage. For example,
     * ORIENTATION_ROTATE_90 gives 90 and a rotated copy, while NORMAL or a missing tag gives 0, so
     * rotateImage returns the path untouched. Any exception, such as an unreadable file, also
     * returns the original path.
     */
    private String getRightAngleImage(String photoPath) {

        try {
            ExifInterface ei = new ExifInterface(photoPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            int degree;
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                    degree = 0;
                    break;
                default:
                    degree = 90;
            }

            return rotateImage(degree, photoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoPath;
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and flags. Whatever the href
     * was, a click opens ContactUsActivity. The URLSpan must be removed because it is itself a
     * ClickableSpan: LinkMovementMethod would otherwise fire it too and try to open its URL.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                final Intent contactUs = new Intent(WalletEditProfileActivity.this, ContactUsActivity.class);
                startActivity(contactUs);
            }
        };

        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Returns the path of the image to use. Angles of 0 or less return the input at once.
     * Otherwise the image is decoded at full size and rotated only when it is wider than tall: a
     * 4000x3000 decode with 90 becomes 3000x4000, but a 3000x4000 decode is left as is. The result
     * is written over profile_pic.<ext> in the external storage root, and on any exception the
     * path held at that moment is returned.
     */
    private String rotateImage(int angle, String imagePath) {

        if (angle <= 0) return imagePath;

        try {

            Bitmap source = BitmapFactory.decodeFile(imagePath);
            Matrix matrix = new Matrix();

            if (source.getWidth() > source.getHeight()) {
                matrix.setRotate(angle);
                source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            }

            // The extension is taken after the last dot of the name, so "/x/IMG_1.JPG" gives "JPG"
            // and the file profile_pic.jpg. A name with no dot yields the whole name, which
            // matches no format below.
            String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);

            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root);
            File file = new File(myDir, "profile_pic." + extension.toLowerCase());
            FileOutputStream fOut = new FileOutputStream(file);

            // Only png, jpg and jpeg are compressed. Any other extension leaves the file empty,
            // and the input path is returned instead.
            if (extension.equalsIgnoreCase("png")) {
                source.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                imagePath = file.getAbsolutePath();
            } else if (extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("jpg")) {
                source.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                imagePath = file.getAbsolutePath();
            }

            // Frees the decoded or rotated bitmap's pixel memory once it has been compressed to
            // disk.
            source.recycle();
            fOut.close();
            fOut.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return imagePath;
    }

    /**
     * The taps are matched on the label text, so the strings in options and in the comparisons
     * must change together. For the camera, a permission check result of 1 goes to takePicture and
     * 2 shows the camera rationale. Other results do nothing.
     */
    private void selectImage() {

        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Add Photo!");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals("Take Photo")) {

                        int permissionCameraChoice =
                                PermissionsDispatcherUtils.showCameraWithCheck(WalletEditProfileActivity.this, 0);

                        if (permissionCameraChoice == 1) {
                            takePicture();
                        } else if (permissionCameraChoice == 2) {
                            // Provide an additional rationale to the user.
                            showRationaleForCamera(new PermissionsDispatcherUtils.ShowCameraPermissionRequest(WalletEditProfileActivity.this),
                                    R.string.permission_details_camera);
                        }

                    } else if (options[item].equals("Choose from Gallery")) {
                        chooseFromGallery();
                    } else if (options[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            // Showing a dialog on an activity that is finishing can fail because its window is
            // going away, so the builder is skipped then.
            if (!isFinishing()) {
                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after both camera and gallery results. A write-permission check with code 6 returning 1
     * starts the rotation task. A result of 2 shows the write-storage rationale, and the request
     * object continues from there.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private void setCapturedImage() {

        int permissionSetCapturedImageChoice =
                PermissionsDispatcherUtils.writeExternalWithCheck(this, 6);

        if (permissionSetCapturedImageChoice == 1) {
            setCapturedImageFromExternal();

        } else if (permissionSetCapturedImageChoice == 2) {
            // Provide an additional rationale to the user.
            showRationaleForContact(new PermissionsDispatcherUtils.WriteExternalPermissionRequest(this),
                    R.string.permission_write_external, "Allow WRITE EXTERNAL STORAGE Permission ?");
        }
    }

    /**
     * Parses the HTML, converts every link span via makeLinkClickable, and sets LinkMovementMethod
     * so that taps reach the spans; without it the text would render but not respond.
     */
    private void setViewHTML(TextView view, String text) {
        CharSequence sequence = Html.fromHtml(text);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        view.setText(strBuilder);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Stores the request in permissionRequest so the shared listeners act on it. The same
     * onClickListener serves both buttons and decides by the button id. The dialog cannot be
     * cancelled by back or outside taps. If DialogUtils returns no builder, nothing is shown and
     * the request stays stored.
     */
    private void showRationaleDialog(int messageResId, String title, PermissionRequest request) {

        String message = this.getResources().getString(messageResId);
        permissionRequest = request;
        DialogInterface.OnClickListener onYesClickListener = onClickListener;
        AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(this, title, message, "Allow Permission", "Deny", onClickListener, onYesClickListener);
        if (builder != null) {
            builder.setOnDismissListener(onDismissListener);
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Camera rationale with a fixed title; the resource id supplies the message body.
     */
    private void showRationaleForCamera(@NonNull PermissionRequest request, final int contactReadPermission) {
        showRationaleDialog(contactReadPermission, "Allow CAMERA Permission ?", request);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showRationaleForContact(@NonNull PermissionRequest request, final int contactReadPermission, final String title) {
        showRationaleDialog(contactReadPermission, title, request);
    }

    /**
     * Shows a progress dialog that only updateProfileListener dismisses. The picture path is
     * cached under the mobile number before the request is sent, so the cache holds the new path
     * whatever the server replies.
     */
    private void updateProfile(Account account) {
        this.progressDialog = ProgressDialog.show(this, "Updating Profile",
                "Please wait while we are updating your profile.", true);
        progressDialog.setCancelable(false);

        CacheManager.setProfilePicture(CacheManager.getMobileNumber(), mCurrentPhotoPath);

        final CliqqAPI cliqqAPI = CliqqAPI.getInstance(this.getApplicationContext());
        // The same listener object is passed as both success and error listener, since it
        // implements both callbacks.
        cliqqAPI.updateAccountDetails(account, updateProfileListener, updateProfileListener);
    }

    /**
     * Validates the form and, on success, sends the update. Every validation failure is an
     * IllegalArgumentException whose message becomes the error dialog text, and the catch also
     * turns any other exception into such a dialog. The checks run in order (first name, last
     * name, empty birthdate, unparsable date, today's date, empty email, email pattern), and only
     * the first failure is shown. The name and birthdate checks apply only to visible fields;
     * onCreate hides those already stored on the account.
     */
    private void verifyProfile() {
        try {
            String firstname = this.et_firstname.getText().toString().trim();
            String lastname = this.et_lastname.getText().toString().trim();
            String email = this.et_email.getText().toString().trim();
            String birthdate = this.et_birthDate.getText().toString().trim();
            // The birthdate is parsed before any checks, so a null date fails with the input error
            // even when the field is hidden.
            Date dateBirthday = DateUtils.birthdayToDate(birthdate);
            String birthdateString = DateUtils.dateToString(dateBirthday);

            if (firstname.length() == 0 && this.et_firstname.getVisibility() == View.VISIBLE) {
                throw new IllegalArgumentException("Please fill up the first name field.");
            }

            if (lastname.length() == 0 && this.et_lastname.getVisibility() == View.VISIBLE) {
                throw new IllegalArgumentException("Please fill up the last name field.");
            }

            if (birthdate.length() == 0 && this.et_birthDate.getVisibility() == View.VISIBLE) {
                throw new IllegalArgumentException("Please fill up your birthdate");
            }

            // An unparsable date fails here even when the birthdate field is hidden.
            if (dateBirthday == null) {
                throw new IllegalArgumentException("Error in birthday input.");
            }

            if (android.text.format.DateUtils.isToday(dateBirthday.getTime()) && this.et_birthDate.getVisibility() == View.VISIBLE) {
                throw new IllegalArgumentException("Birthday can't be today's date.");
            }

            if (email.length() == 0) {
                throw new IllegalArgumentException("Please fill up the email field.");
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                throw new IllegalArgumentException("Please input a valid email.");
            }

            if (this.account != null) {
                this.account.setFirstName(firstname);
                this.account.setLastName(lastname);
                this.account.setEmail(email);
                // The birthdate goes to the account through dateToString and stringToDate, so the
                // stored value is whatever that string format keeps.
                this.account.setBirthday(DateUtils.stringToDate(birthdateString));
                this.account.setImageURL(mCurrentPhotoPath);
            }

            // accountv2 receives the same values, but only account is passed on to updateProfile
            // and saved in updateProfileListener.
            if (this.accountv2 != null) {
                this.accountv2.setFirstName(firstname);
                this.accountv2.setLastName(lastname);
                this.accountv2.setEmail(email);
                this.accountv2.setBirthday(DateUtils.stringToDate(birthdateString));
                this.accountv2.setImageURL(mCurrentPhotoPath);
            }

            updateProfile(this.account);

        } catch (Exception e) {
            AlertDialog.Builder alertDialogBuilder = DialogUtils.createInfoDialogBuilder(this, "Error", e.getMessage());

            if (alertDialogBuilder != null) {
                alertDialogBuilder.show();
            }

            e.printStackTrace();
        }
    }

    /**
     * For a gallery pick, the returned URI is turned into a file path and, if it is not empty,
     * processed through setCapturedImage; errors, including OutOfMemoryError, are swallowed. For a
     * successful capture, launchCamera has already set mCurrentPhotoPath to the output file. Any
     * other capture result restores the path saved before launch, so the header does not point at
     * an empty capture file. A cancelled gallery pick leaves the path unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CliqqApp.activityResumed();
        if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE_GALLERY) {
            this.mCurrentPhotoPath = FileUtils.getPath(this, data.getData());

            if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {

                try {
                    setCapturedImage();

                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {

            if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
                setCapturedImage();
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            mCurrentPhotoPath = previousPhotoPath;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches by view identity. The birthdate field hides the keyboard before the date picker
     * opens, and the header image opens the photo chooser.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(this.et_birthDate)) {
            KeyboardUtils.hideKeyboard(this);
            DialogFragment dialogFragment = new FragmentDatePicker();
            dialogFragment.show(this.getSupportFragmentManager(), "datePicker");
        } else if (v.equals(this.btn_addCard)) {
            final Intent intent = new Intent(this, MyRewardsCardsActivity.class);
            startActivity(intent);
        } else if (v.equals(this.btn_settings)) {
            final Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (v.equals(this.iv_profilePicture)) {
            selectImage();
        }
    }

    /**
     * Binds the views and wires listeners. The account is loaded from the database, and every name
     * or birthdate already stored is copied into its field, which is then hidden with its label.
     * verifyProfile therefore sends the stored values and skips the required checks for those
     * fields.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_edit_profile);
        this.initializeAppBar(this);

        TextView tv_firstname = (TextView) findViewById(R.id.tv_firstName);
        TextView tv_lastName = (TextView) findViewById(R.id.tv_lastName);
        TextView tv_birthDate = (TextView) findViewById(R.id.tv_birthDate);
        EditText tv_mobileNumber = (EditText) findViewById(R.id.et_mobileNumber);
        this.et_firstname = (EditText) findViewById(R.id.et_firstName);
        this.et_lastname = (EditText) findViewById(R.id.et_lastName);
        this.et_email = (EditText) findViewById(R.id.et_email);
        this.et_birthDate = (EditText) findViewById(R.id.et_birthDate);

        ImageView btnConfirm = (ImageView) findViewById(R.id.btn_confirm);
        // The lambda returns false so the touch is not consumed and the click listener below still
        // runs.
        btnConfirm.setOnTouchListener((v, event) -> {
            // Tint the button while it is pressed
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((ImageView) v).setColorFilter(ContextCompat.getColor(this, R.color.v12_ultra_light_gray), PorterDuff.Mode.MULTIPLY);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                ((ImageView) v).setColorFilter(null);
            }
            return false;
        });
        btnConfirm.setOnClickListener((v) -> {
            this.verifyProfile();
        });

        // The birthdate field is made non-focusable but clickable, so a tap opens the date picker
        // through onClick instead of showing a keyboard.
        if (this.et_birthDate != null) {
            this.et_birthDate.setFocusable(false);
            this.et_birthDate.setClickable(true);
            this.et_birthDate.setOnClickListener(this);
            this.et_birthDate.setOnFocusChangeListener(this);
        }

        // If the database helper is closed, account and accountv2 stay null and the screen opens
        // with every field visible.
        try {
            DatabaseHelper databaseHelper = this.getHelper();
            this.account = AccountManager.getInstance(databaseHelper);
            this.accountv2 = AccountManager.getInstanceV2(databaseHelper);

            if (this.account != null) {
                // The stored number is shown with a leading plus sign.
                tv_mobileNumber.setText("+" + this.account.getMobileNumber());

                if (this.account.getFirstName() != null) {
                    tv_firstname.setVisibility(View.GONE);
                    this.et_firstname.setVisibility(View.GONE);
                    this.et_firstname.setText(this.account.getFirstName());
                }

                if (this.account.getLastName() != null) {
                    tv_lastName.setVisibility(View.GONE);
                    this.et_lastname.setVisibility(View.GONE);
                    this.et_lastname.setText(this.account.getLastName());
                }

                if (this.account.getBirthday() != null) {
                    tv_birthDate.setVisibility(View.GONE);
                    this.et_birthDate.setVisibility(View.GONE);
                    this.et_birthDate.setText(DateUtils.birthdayToString(this.account.getBirthday()));
                }
            }

        } catch (ClosedDatabaseHelperException e) {
            e.printStackTrace();
        }

        this.btn_settings = (ImageButton) findViewById(R.id.btn_settings);
        this.btn_settings.setOnClickListener(this);

        this.btn_addCard = (ImageButton) findViewById(R.id.btn_add_card);
        this.btn_addCard.setOnClickListener(this);

        // The explanation dialog is attached only when the account has a non-empty mobile number.
        if (tv_mobileNumber != null && this.account != null && this.account.getMobileNumber() != null && !this.account.getMobileNumber().isEmpty()) {
            try {
                tv_mobileNumber.setOnClickListener((view) -> {
                    Dialog dialog = DialogUtils.createInfoDialog(WalletEditProfileActivity.this, "Mobile Number", getString(R.string.change_mobile_number_info));

                    if (dialog != null) {
                        dialog.show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The number cannot be edited here: focus is cleared and the field can no longer take it.
        if (tv_mobileNumber != null) {
            tv_mobileNumber.clearFocus();
            tv_mobileNumber.setFocusable(false);
        }

        this.iv_profilePicture = (CircleImageView) findViewById(R.id.iv_header);
        if (this.iv_profilePicture  != null) {
            this.iv_profilePicture.setOnClickListener(this);
        }

        TextView textViewContactUs = (TextView) this.findViewById(R.id.tv_contact_us);
        // The link target is never opened; makeLinkClickable swaps its span for one that starts
        // ContactUsActivity.
        String text = "Have a question? <a href=\"http://launch_intent\">Contact Us</a>.";
        setViewHTML(textViewContactUs, text);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Mirrors the birthdate branch of onClick for the case where the field gains focus.
        if (v.equals(this.et_birthDate) && hasFocus) {
            KeyboardUtils.hideKeyboard(this);
            DialogFragment dialogFragment = new FragmentDatePicker();
            dialogFragment.show(this.getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Decodes a downsampled bitmap. The first pass with inJustDecodeBounds reads only the size.
     * The scale then doubles while both halved dimensions stay at 1024 or above. For example,
     * 4000x3000 stops at scale 2 (4000/2/2=1000 is below 1024) and decodes to about 2000x1500,
     * while 1500x1500 keeps scale 1. Any Throwable, OutOfMemoryError included, returns null.
     */
    public Bitmap decodeFile(String path) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);

            // The new size we want to scale to
            final int REQUIRED_SIZE = 1024;
            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;

            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            return BitmapFactory.decodeFile(path, o2);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the path so onStart can tell whether a new picture was chosen while the activity
        // was hidden.
        this.profilePic = mCurrentPhotoPath;
    }

    /**
     * Picks the image for the header. After the comparison, profilePic matches mCurrentPhotoPath
     * in both branches, so a chosen photo wins over the account's stored URL. When none is chosen,
     * the stored URL is copied into mCurrentPhotoPath. The bitmap is resized to width 512, or
     * 100x100 if that returns null. An empty path shows the placeholder, and errors are logged to
     * Crashlytics.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            this.iv_profilePicture = (CircleImageView) findViewById(R.id.iv_header);
            String imagePath = this.account.getImageURL();

            if (this.profilePic != null && this.profilePic.equals(mCurrentPhotoPath)) {
                // No changes
            } else {
                this.profilePic = mCurrentPhotoPath;
            }

            // No new picture was chosen, fall back to the stored image
            if (this.profilePic == null) {
                mCurrentPhotoPath = imagePath;
            } else {
                imagePath = this.profilePic;
            }

            if (imagePath != null && !imagePath.isEmpty()) {
                Bitmap imageCrop = ImageUtils.getBitmapFromGallery(WalletEditProfileActivity.this, imagePath);
                Bitmap bmp = ImageUtils.resizeByWidthWrapHeight(imageCrop, 512);

                if (bmp == null) {
                    bmp = ImageUtils.resize(imageCrop, 100, 100);
                }

                if (bmp != null) {
                    iv_profilePicture.setImageBitmap(bmp);
                }

            } else {
                iv_profilePicture.setImageResource(R.drawable.profilepic_placeholder);
            }

        } catch (OutOfMemoryError | Exception e) {
            crashlytics.log(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the system document picker filtered to openable images, wrapped in a chooser; the
     * result returns to onActivityResult with REQUEST_IMAGE_GALLERY.
     */
    @TargetApi(19)
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void requestImageFromGallery() {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Images from Gallery"), REQUEST_IMAGE_GALLERY);
    }

    @TargetApi(19)
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void setCapturedImageFromExternal() {
        // Each call creates a new task, since an AsyncTask instance can be executed only once.
        new ChangeProfilePicTask(this).execute();
    }

    /**
     * A second write-storage check with code 7 comes before the camera opens. A result of 1
     * launches it, and 2 shows the rationale through a request meant for the camera flow.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void takePicture() {
        int permissionWriteExternalChoice =
                PermissionsDispatcherUtils.writeExternalWithCheck(this, 7);

        if (permissionWriteExternalChoice == 1) {
            launchCamera();

        } else if (permissionWriteExternalChoice == 2) {
            // Provide an additional rationale to the user.
            showRationaleForContact(new PermissionsDispatcherUtils.WriteExternalPermissionForCameraRequest(this),
                    R.string.permission_write_external, "Allow WRITE EXTERNAL STORAGE Permission ?");
        }
    }

    /**
     * Proceeds only if some app handles image capture. The previous path is kept so a cancelled
     * capture can restore it, and mCurrentPhotoPath becomes the plain absolute path of the new
     * file, which ExifInterface and BitmapFactory read later. If the file cannot be created, the
     * camera is not started.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void launchCamera() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if(intent.resolveActivity(getPackageManager()) != null){
            File imageFile = null;

            previousPhotoPath = mCurrentPhotoPath;
            try{
                imageFile = createImageFile();
                mCurrentPhotoPath = imageFile.getAbsolutePath();

            }catch (Exception e){
                Log.e("Take Picture", e.getMessage(), e);
            }

            if(imageFile != null){
                // From Android N a file URI shared with another app throws
                // FileUriExposedException, so a FileProvider content URI with authority
                // <package>.provider is passed instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", imageFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                }else{
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                }

                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Shared by both rationale buttons: the positive button continues the pending permission
     * request, the negative one cancels it, and other ids are ignored.
     */
    private final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (permissionRequest != null) {
                        permissionRequest.proceed();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if (permissionRequest != null) {
                        permissionRequest.cancel();
                    }
                    break;
            }
        }
    };

    /**
     * Cancels the stored request whenever a rationale dialog is dismissed.
     */
    private final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (permissionRequest != null) {
                permissionRequest.cancel();
            }
        }
    };

    /**
     * Every branch of both callbacks dismisses the progress dialog opened by updateProfile. The
     * server's own text is shown only when a CliqqVolleyError message contains the duplicate-email
     * sentence; all other errors get the generic message.
     */
    private final ResponseListenerAdapter<MessageResponse> updateProfileListener = new ResponseListenerAdapter<MessageResponse>() {

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            // Errors that are not CliqqVolleyError get the generic message.
            if (error instanceof CliqqVolleyError) {
                CliqqVolleyError cliqqError = (CliqqVolleyError) error;
                String bonusMessage = cliqqError.getDialogMessage();
                String email = "This email address has been used. Please enter a new email address.";

                if (bonusMessage != null && bonusMessage.contains(email)) {
                    progressDialog.dismiss();
                    DialogUtils.displayDialog(WalletEditProfileActivity.this, "Error", cliqqError.getDialogMessage());
                } else {
                    progressDialog.dismiss();
                    String message = "Sorry, your profile could not be updated. Please try again later.";
                    DialogUtils.displayDialog(WalletEditProfileActivity.this, "Error", message);
                }
            } else {
                progressDialog.dismiss();
                String message = "Sorry, your profile could not be updated. Please try again later.";
                DialogUtils.displayDialog(WalletEditProfileActivity.this, "Error", message);
            }
        }

        // Only HTTP 200 counts as success. validate may throw a CliqqException, which is shown as
        // a dialog. When handle returns true, the account is saved locally and a success dialog
        // appears; dismissing it sets RESULT_OK and finishes the screen.
        @Override
        public void onReceiveResponse(MessageResponse response) {
            if (response.status == HttpURLConnection.HTTP_OK) {
                // The flag is written for every 200 reply, before validation and handling run.
                CacheManager.put("allowemailtoedit", "false");
                WalletEditProfileActivity activity = WalletEditProfileActivity.this;
                try {
                    progressDialog.dismiss();
                    NoNetworkResponseException.validate(activity, "Update Profile", response);

                    if (response.handle(activity)) {
                        DatabaseHelper databaseHelper = WalletEditProfileActivity.this.getHelper();
                        Dao<Account, Long> accountDao = databaseHelper.getDao(Account.class);
                        // account is the object verifyProfile filled, so the local row matches
                        // what was sent to the server.
                        accountDao.update(account);
                        final Dialog dialog = DialogUtils.createInfoDialog(activity, "Success", "Your profile is successfully updated.");

                        if (dialog != null) {
                            dialog.setOnDismissListener((dialog1) -> {
                                WalletEditProfileActivity.this.setResult(RESULT_OK);
                                WalletEditProfileActivity.this.finish();
                            });
                            dialog.show();
                        }
                    }

                } catch (CliqqException exception) {
                    DialogUtils.displayDialog(activity, exception);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    progressDialog.dismiss();
                    String message = "Sorry, your profile could not be updated. Please try again later.";
                    DialogUtils.displayDialog(WalletEditProfileActivity.this, "Error", message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Static, with a weak reference, so the background work does not hold the activity. Except in
     * onPostExecute, every get() assumes the activity is still alive, and throws if it has been
     * collected.
     */
    public static class ChangeProfilePicTask extends AsyncTask<Void, Void, String> {

        /**
         * Read on each callback; onPostExecute checks it for null before touching the activity.
         */
        private WeakReference<WalletEditProfileActivity> activityReference;

        public ChangeProfilePicTask(WalletEditProfileActivity context) {
            this.activityReference = new WeakReference<>(context);
        }

        @Override
        public void onPreExecute() {
            activityReference.get().progressDialog = ProgressDialog.show(activityReference.get(), "Changing Profile Picture",
                    "Please wait while we set your profile picture.", true);
            activityReference.get().progressDialog.setCancelable(false);
        }

        @Override
        public String doInBackground(Void... params) {

            try {
                String path = activityReference.get().getRightAngleImage(activityReference.get().mCurrentPhotoPath);
                return path;
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return activityReference.get().mCurrentPhotoPath;
        }

        @Override
        public void onPostExecute(String path) {
            super.onPostExecute(path);
            WalletEditProfileActivity activity = activityReference.get();
            if (activity == null || activity.isDestroyed()) {
                return;
            }
            activityReference.get().mCurrentPhotoPath = path;
            Bitmap bmp = activityReference.get().decodeFile(path);
            activityReference.get().iv_profilePicture.setImageBitmap(bmp);
            activityReference.get().progressDialog.dismiss();
        }
    }
}
