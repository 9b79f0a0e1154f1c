/*
 * Lets a signed-in user view and change their account profile (names, birthdate, gender, address,
 * email and profile picture). onCreate wires the views and locks fields that already hold account
 * data behind explanatory dialogs, onStart fills the form from the stored Account or from values
 * saved in onPause, and the update button validates input, copies it into Account and AccountV2,
 * then either sends it through updateAccountDetails or first requests an email verification code
 * that leads to PinActivity under request 100. Pictures come from the camera or the document
 * picker after runtime permission checks, and ChangeProfilePicTask rotates them by EXIF
 * orientation off the main thread before showing them. mCurrentPhotoPath, purpose, account and
 * progressDialog are shared across these callbacks, so their values depend on which flow ran last.
 */
package com.soldevex.loyalty.screens.account;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.BlockedAccountException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Fragments.utils.FragmentDatePicker;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Account.AccountV2;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.misc.ContactUsActivity;
import com.soldevex.loyalty.screens.misc.SettingsActivity;
import com.soldevex.loyalty.screens.rewards.list.MyRewardsCardsActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.FileUtils;
import com.soldevex.loyalty.screens.utils.ImageUtils;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.tools.DateUtils;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.UpdateAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

/**
 * Acts as its own click and focus listener: onClick dispatches by comparing the view against the
 * stored field references (birthdate, header image, update, add-card and settings buttons), while
 * onFocusChange only reacts to the birthdate field.
 */
public class EditProfileActivity extends CliqqActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Tag handed to CliqqApp.ensureNetworkIsAvailable when the update button is pressed.
     */
    private static final String TAG= "UPDATE PROFILE";

    /**
     * Shared Crashlytics instance, used here only to log the message when no image picker can
     * handle the gallery intent.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Request code for the camera intent; when this request comes back without RESULT_OK,
     * onActivityResult restores the previous photo path.
     */
    private static final int REQUEST_IMAGE_CAPTURE= 1;
    /**
     * Request code for the document picker; only a RESULT_OK answer is acted on.
     */
    private static final int REQUEST_IMAGE_GALLERY= 2;
    /**
     * Switches the email verification flow: while false, onCreate skips the purpose logic and the
     * update button sends the profile at once instead of possibly requesting an email verification
     * code first.
     */
    private Boolean enableVerifyEmail = false;
    private CircleImageView preview;
    private EditText et_mobileNumber, et_firstname, et_middleName, et_lastname, et_birthdate, et_address, et_email;
    private CircleImageView iv_profilePicture;
    private ImageButton btn_addCard, btn_settings, btn_update;
    /**
     * Current picture source: a gallery file path, a content URI string when no path could be
     * resolved, the camera's target file, the rotated copy written by rotateImage, or the
     * account's stored image URL. Whatever it holds is saved as the account image on update.
     */
    private String mCurrentPhotoPath;
    /**
     * Value mCurrentPhotoPath held before launchCamera pointed it at a new empty file, so a
     * cancelled capture can go back to it.
     */
    private String mPreviousPhotoPath;
    /**
     * Either "changeEmail", "updateProfile" or null; it decides whether the email field can be
     * typed into and whether the update button requires a valid email.
     */
    private String purpose;
    /**
     * One dialog field reused by the picture task, the profile update and the verification
     * request, so each callback dismisses whichever of them is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Account edited by the update button; the update listener writes this same object to the
     * database on success and reloads it from the database on error, so it must be assigned before
     * updateProfile is called.
     */
    private Account account;

    /**
     * Snapshot of the form taken in onPause; onStart puts these back instead of the stored account
     * values, so typing survives a trip to the camera, the gallery or another screen. A null entry
     * means no snapshot exists and the account value is used.
     */
    private String  profilePic, firstName, middleName, lastName, birthdate, address, email;
    private Account.GenderType gender;
    /**
     * Permission request behind the rationale dialog currently shown; both dialog listeners below
     * act on it.
     */
    private PermissionRequest permissionRequest;

    /**
     * Closing the rationale dialog by any means cancels the pending request.
     */
    private final DialogInterface.OnDismissListener onDismissListener= new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if(permissionRequest != null) permissionRequest.cancel();
        }
    };

    /**
     * Allow proceeds with the pending permission request and Deny cancels it; any other button
     * code is ignored.
     */
    private final DialogInterface.OnClickListener onClickListener= new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if(permissionRequest != null)permissionRequest.proceed();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    if(permissionRequest != null)permissionRequest.cancel();
                    break;
            }
        }
    };

    /**
     * Finds the form fields, locks fields that already hold account data behind explanatory
     * dialogs, and wires the buttons and the Contact Us link. Every step sits in try blocks that
     * only print the exception, so a failing step ends setup early without crashing the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_edit_profile);
            //get elements
            et_mobileNumber= findViewById(R.id.et_mobileNumber);
            et_firstname= findViewById(R.id.et_firstName);
            et_middleName= findViewById(R.id.et_middleName);
            et_lastname= findViewById(R.id.et_lastName);
            et_birthdate= findViewById(R.id.et_birthDate);
            et_address= findViewById(R.id.et_address);
            et_email= findViewById(R.id.et_email);

            try {
                DatabaseHelper helper = getHelper();
                // These locals shadow the account field; the field itself is only set by the
                // update button.
                Account account = AccountManager.getInstance(helper);
                AccountV2 accountV2 = AccountManager.getInstanceV2(helper);
                // With verification enabled, an intent extra "purpose" wins; without one, the
                // cached "allowemailtoedit" flag together with an AccountV2 whose email is
                // unverified selects "changeEmail", and anything else selects "updateProfile".
                if (enableVerifyEmail) {
                    purpose = getIntent().getStringExtra("purpose");
                    if (purpose == null) {
                        String allowEmailToEdit = CacheManager.get("allowemailtoedit");
                        if ("true".equals(allowEmailToEdit) && accountV2 != null && !accountV2.getEmailVerified()) {
                            purpose = "changeEmail";
                        } else {
                            purpose = "updateProfile";
                        }
                    }
                    // Choosing "changeEmail" also stores the cache flag, so a later open without
                    // an extra keeps the email editable until a successful update or a result from
                    // PinActivity resets it.
                    if (purpose.equals("changeEmail")) {
                        CacheManager.put("allowemailtoedit", "true");
                        beEditable(et_email);
                    }

                    // An email already on the account is locked unless the purpose is
                    // "changeEmail".
                    if (account != null && account.getEmail() != null && !purpose.equals("changeEmail")) {
                        beUneditable(et_email);
                    }
                }
                // A birthday already on file makes the field non-focusable and turns a tap into an
                // info dialog; with no birthday, tap and focus both open the date picker through
                // onClick and onFocusChange.
                String birthdayStr = DateUtils.birthdayToString(account != null ? account.getBirthday() : null);
                if(birthdayStr != null && !birthdayStr.isEmpty()){
                    et_birthdate.setFocusable(false);
                    et_birthdate.setClickable(true);
                    et_birthdate.setOnClickListener(v -> {
                        try {
                            AlertDialog alertDialog = DialogUtils.createInfoDialog(EditProfileActivity.this, "Date of Birth", getString(R.string.change_date_of_birth));
                            if(alertDialog != null && !isFinishing()){
                                alertDialog.show();
                                // The dialog's message view exists only after show(), which is why
                                // the text size is adjusted afterwards; the same pattern repeats
                                // in the other info dialogs below.
                                TextView textview = (TextView)alertDialog.findViewById(android.R.id.message);
                                if(textview != null){
                                    float px=getResources().getDimensionPixelSize(R.dimen._5sdp);
                                    textview.setTextSize(px);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    });


                }else{
                    et_birthdate= (EditText) findViewById(R.id.et_birthDate);
                    if (et_birthdate != null) {
                        et_birthdate.setFocusable(false);
                        et_birthdate.setClickable(true);
                        et_birthdate.setOnClickListener(this);
                        et_birthdate.setOnFocusChangeListener(this);
                    }
                }
                // First and last name are locked the same way once the account has a non-empty
                // value: without focus they can't be typed into, and a tap explains how to change
                // them.
                if (et_firstname != null && account != null && account.getFirstName() != null && !account.getFirstName().isEmpty()) {
                    try {
                        et_firstname.setFocusable(false);
                        et_firstname.setClickable(true);
                        et_firstname.setOnClickListener(v -> {
                            AlertDialog alertDialog = DialogUtils.createInfoDialog(EditProfileActivity.this, "First Name", getString(R.string.change_first_name));
                            if(alertDialog != null){
                                alertDialog.show();
                                TextView textview = (TextView)alertDialog.findViewById(android.R.id.message);
                                if(textview != null){
                                    float px=getResources().getDimensionPixelSize(R.dimen._5sdp);
                                    textview.setTextSize(px);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (et_lastname != null && account != null && account.getLastName() != null  && !account.getLastName().isEmpty()) {
                    try {
                        et_lastname.setFocusable(false);
                        et_lastname.setClickable(true);
                        et_lastname.setOnClickListener(v -> {
                            AlertDialog alertDialog = DialogUtils.createInfoDialog(EditProfileActivity.this, "Last Name", getString(R.string.change_last_name));
                            if(alertDialog != null){
                                alertDialog.show();
                                TextView textview = (TextView)alertDialog.findViewById(android.R.id.message);
                                if(textview != null){
                                    float px=getResources().getDimensionPixelSize(R.dimen._5sdp);
                                    textview.setTextSize(px);
                                }
                            }

                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Typing into the mobile number is removed at the end of onCreate; here, when the
                // account has a number, a tap also explains how to change it.
                if (et_mobileNumber != null && account != null && account.getMobileNumber() != null && !account.getMobileNumber().isEmpty()) {
                    try {
                        et_mobileNumber.setOnClickListener(v -> {
                            AlertDialog alertDialog = DialogUtils.createInfoDialog(EditProfileActivity.this, "Mobile Number", getString(R.string.change_mobile_number_info));
                            if(alertDialog != null){
                                alertDialog.show();

                                TextView textview = (TextView) alertDialog.findViewById(android.R.id.message);
                                if(textview != null){

                                    float px=getResources().getDimensionPixelSize(R.dimen._5sdp);
                                    textview.setTextSize(px);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
                Log.e("Cliqq", "Could not assign Button.OnClickListener in SignUp Fragment.");
            } catch (Exception e) {
                e.printStackTrace();
            }

            //set onClickListeners
            preview= findViewById(R.id.iv_header);
            if (preview!=null) {
                preview.setOnClickListener(this);
            }
            // The update, settings and add-card buttons are used without a null check, so these
            // views must exist in the layout; otherwise the outer catch ends setup before the app
            // bar and the link are set up.
            btn_update= (ImageButton) findViewById(R.id.btn_update);
            btn_update.setOnClickListener(this);

            btn_settings= findViewById(R.id.btn_settings);
            btn_settings.setOnClickListener(this);

            btn_addCard= findViewById(R.id.btn_add_card);
            btn_addCard.setOnClickListener(this);



            super.initializeAppBar(this);

            // The href in this markup is not opened; setViewHTML swaps its span for one that
            // starts ContactUsActivity.
            setViewHTML((TextView) findViewById(R.id.tv_contact_us), "Have a question? <a href=\"http://launch_intent\">Contact Us</a>.");
            // Removing the key listener keeps the mobile number read-only while it can still
            // receive taps.
            beUneditable(et_mobileNumber);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    /**
     * Opens the picker only when the birthdate field gains focus; losing focus and other views are
     * ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus){
        if(v.equals(et_birthdate) && hasFocus){
            showDatePicker();
        }
    }

    /**
     * Saves the form into the snapshot fields so onStart can restore it. Gender is only
     * overwritten when a radio button is checked, so with neither checked the previous value is
     * kept.
     */
    @Override
    public void onPause(){
        super.onPause();
        // The picture path is saved too, so a newly chosen picture is kept when onStart runs
        // again.
        profilePic= mCurrentPhotoPath;
        try {
            firstName= et_firstname.getText().toString().trim();
            middleName= et_middleName.getText().toString().trim();
            lastName= et_lastname.getText().toString().trim();
            birthdate= et_birthdate.getText().toString().trim();
            address= et_address.getText().toString().trim();
            email= et_email.getText().toString().trim();
            boolean rdoMale = isChecked(R.id.rdo_male);
            boolean rdoFemale = isChecked(R.id.rdo_female);

            if(rdoMale) gender= Account.GenderType.male;
            else if(rdoFemale) gender= Account.GenderType.female;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The grant results go on with their request code to PermissionsDispatcherUtils, the same
     * helper whose status checks gate the camera, gallery and storage steps below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsDispatcherUtils.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Fills the form each time the screen becomes visible. Each field takes its onPause snapshot
     * when one exists, otherwise the stored account value, and the snapshot field is then set to
     * what is shown.
     */
    @Override
    public void onStart(){
        super.onStart();
        try {

            final Account account= AccountManager.getInstance(getHelper());
            if(account != null) {
                //set the fields with the right information
                String mobileNumber= "+"+ account.getMobileNumber();
                et_mobileNumber.setText(mobileNumber);

                if(firstName == null) firstName= account.getFirstName();
                et_firstname.setText(firstName);

                if(middleName == null) middleName= account.getMiddleName();
                et_middleName.setText(middleName);

                if(lastName == null) lastName= account.getLastName();
                et_lastname.setText(lastName);

                if(birthdate == null) birthdate= DateUtils.birthdayToString(account.getBirthday());
                et_birthdate.setText(birthdate);

                if(gender == null) gender= account.getGender();

                // With no gender in the snapshot or the account, male is selected.
                boolean isGenderMale= true;
                if(gender != null) isGenderMale= gender.equals(Account.GenderType.male);

                if(isGenderMale) selectRadioButton(R.id.rdo_male);
                else selectRadioButton(R.id.rdo_female);

                if(address == null)address= account.getAddress();
                et_address.setText(address);

                if(email == null) email= account.getEmail();
                et_email.setText(email);

                // A null email leaves the field typable; a non-null one goes through
                // setEmailEditability, which may lock it.
                if (email == null) {
                    beEditable(et_email);
                } else {
                    setEmailEditability();
                }
                //assign circleimageview
                iv_profilePicture= (CircleImageView) findViewById(R.id.iv_header);


                //Logic set for profile picture
                String accountProfilePic= account.getImageURL();
                // Together these lines keep mCurrentPhotoPath when it already holds a value and
                // otherwise load the account's image URL. Example: after picking a gallery
                // picture, mCurrentPhotoPath is the picked path, profilePic becomes the same and
                // the account URL is ignored; on a fresh open both are null and the account URL is
                // used.
                if(profilePic == null || !profilePic.equals(mCurrentPhotoPath)) profilePic= mCurrentPhotoPath;

                if(profilePic == null) mCurrentPhotoPath= accountProfilePic;
                else mCurrentPhotoPath= profilePic;

                if(mCurrentPhotoPath == null || mCurrentPhotoPath.isEmpty()) iv_profilePicture.setImageResource(R.drawable.profilepic_placeholder);
                else {
                    // Tries ImageUtils.resizeByWidthWrapHeight with 512 and then ImageUtils.resize
                    // with 100 by 100; if both give null the view keeps its current image.
                    final Bitmap bmap= ImageUtils.getBitmapFromGallery(this, mCurrentPhotoPath);
                    Bitmap resized= ImageUtils.resizeByWidthWrapHeight(bmap, 512);
                    if(resized == null) resized= ImageUtils.resize(bmap, 100, 100);
                    if(resized != null)iv_profilePicture.setImageBitmap(resized);
                }
            }
        }catch (OutOfMemoryError | Exception e) {
            // OutOfMemoryError is caught as well, because decoding a large picture can exhaust the
            // heap.
            e.printStackTrace();
        }
    }

    /**
     * Handles results from the document picker (2), the camera (1) and PinActivity (100). Branch
     * order matters: a camera result other than RESULT_OK falls into the third branch, and request
     * 100 only reaches the later branches because codes 1 and 2 are tested first.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CliqqApp.activityResumed();

        if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE_GALLERY) {
            try {
                Uri uri = data.getData();
                // The URI is turned into a file path when FileUtils can; a non-empty path is
                // rotated and shown through setCapturedImage, otherwise the raw URI string is kept
                // as the picture source without refreshing the preview here.
                String path= FileUtils.getPath(this, uri) ;

                mCurrentPhotoPath= path;

                if(mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) setCapturedImage();
                else if(uri != null) mCurrentPhotoPath= uri.toString();
            }
            catch (OutOfMemoryError | Exception e) {e.printStackTrace();}
        }

        else if (resultCode == RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            // The camera wrote into the file launchCamera created, whose path is already in
            // mCurrentPhotoPath.
            if(mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) setCapturedImage();
        }
        else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            // Cancelled or failed capture: launchCamera had already switched the path to the new
            // empty file, so the earlier one is put back.
            mCurrentPhotoPath= mPreviousPhotoPath;
        }
        else if (requestCode == 100 && resultCode == 200) {
            CacheManager.put("allowemailtoedit", "false");
            finish();
        } else if (requestCode == 100 && resultCode == RESULT_OK) {
            CacheManager.put("allowemailtoedit", "true");
            beEditable(et_email);
            purpose = "changeEmail";
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(){
        // Drops any in-flight profile update so that its listener does not run against a destroyed
        // screen.
        CliqqAPI.cancel(UpdateAccountRequest.class, getApplicationContext());
        super.onDestroy();
    }

    /**
     * Dispatches taps by view. The update button path validates the form, applies it to both
     * account records, records a tracking event and then sends the update or starts email
     * verification.
     */
    @Override
    public void onClick(View v){
        if(v.equals(et_birthdate)){
            showDatePicker();
        }else if(v.equals(preview)) selectImage();

        else if(v.equals(btn_update)){
            // Validation stops at the first failure by throwing IllegalArgumentException, whose
            // message the general catch below shows in an Error dialog. Order: first name, last
            // name, birthdate (non-empty, parsed by DateUtils.birthdayToDate, not today), then
            // email when purpose is "updateProfile". No gender selection is required.
            try{
                CliqqApp.ensureNetworkIsAvailable(this, TAG);
                KeyboardUtils.hideKeyboard(this);
                String sFirstName, sMiddleName, sLastName, sBirthdate, smtBirthdate=null,  sAddress, sEmail;

                //get data


                sFirstName= et_firstname.getText().toString().trim();
                if(sFirstName.length() == 0) throw new IllegalArgumentException("Please fill up the first name field.");

                sMiddleName= et_middleName.getText().toString().trim();

                sLastName= et_lastname.getText().toString().trim();
                if(sLastName.length() == 0) throw new IllegalArgumentException("Please fill up the last name field.");

                sBirthdate= et_birthdate.getText().toString().trim();
                //Verify birthday format
                String dateString= null;

                Date birthdate= DateUtils.birthdayToDate(sBirthdate);
                if(sBirthdate.length() == 0) throw new IllegalArgumentException("Please fill up your birthdate");
                if(birthdate == null) throw new IllegalArgumentException("Error in birthday input.");
                // This is the platform android.text.format.DateUtils, not the app's DateUtils used
                // around it; isToday compares against the current day on the device.
                if(android.text.format.DateUtils.isToday(birthdate.getTime())) throw new IllegalArgumentException("Birthday can't be today's date.");
                // The date is turned into a string here and back with stringToDate when stored on
                // both accounts, while smtBirthdate holds a separate format used only for the
                // tracking event.
                dateString= DateUtils.dateToString(birthdate);

                smtBirthdate= DateUtils.smtDateTimeFormat(birthdate);

                sAddress= et_address.getText().toString().trim();
                sEmail = et_email.getText().toString().trim();
                // Email is checked only for "updateProfile"; with purpose null or "changeEmail"
                // any text, including an empty one, passes.
                if(purpose != null && purpose.equals("updateProfile") && sEmail.length() == 0) throw new IllegalArgumentException("Please fill up the email field.");
                if(purpose != null && purpose.equals("updateProfile") && !Patterns.EMAIL_ADDRESS.matcher(sEmail).matches()) throw new IllegalArgumentException("Please input a valid email.");

                boolean rdoMale = isChecked(R.id.rdo_male);
                boolean rdoFemale = isChecked(R.id.rdo_female);

                // With neither radio button checked, both gender values stay null and null is
                // stored as the gender.
                Account.GenderType genderType = null;
                AccountV2.GenderType genderV2 = null;

                if(rdoMale) {
                    genderType = Account.GenderType.male;
                    genderV2 = AccountV2.GenderType.male;
                } else if(rdoFemale) {
                    genderType = Account.GenderType.female;
                    genderV2 = AccountV2.GenderType.female;
                }

                // Fresh instances are loaded and edited in memory only; the database write happens
                // in updateProfileListener after a successful response, and on error the account
                // field is reloaded from the database.
                account= AccountManager.getInstance(getHelper());
                final AccountV2 accountV2 = AccountManager.getInstanceV2(getHelper());
                if (account != null) {
                    account.setFirstName(sFirstName);
                    account.setMiddleName(sMiddleName);
                    account.setLastName(sLastName);
                    account.setBirthday(DateUtils.stringToDate(dateString));
                    account.setAddress(sAddress);
                    account.setGender(genderType);
                    account.setEmail(sEmail);
                    // The image location stored is whatever mCurrentPhotoPath holds at this
                    // moment: a local path, a URI string or the earlier URL.
                    account.setImageURL(mCurrentPhotoPath);
                }
                if (accountV2 != null) {
                    accountV2.setFirstName(sFirstName);
                    accountV2.setMiddleName(sMiddleName);
                    accountV2.setLastName(sLastName);
                    accountV2.setBirthday(DateUtils.stringToDate(dateString));
                    accountV2.setAddress(sAddress);
                    accountV2.setGender(genderV2);
                    accountV2.setEmail(sEmail);
                    accountV2.setImageURL(mCurrentPhotoPath);
                }
                // The picture path is also cached under the current mobile number before the
                // server answers.
                CacheManager.setProfilePicture(CacheManager.getMobileNumber(), mCurrentPhotoPath);
                //track the profile update event
                HashMap<String, Object> params = new HashMap<>();
                params.put("firstname", sFirstName);
                params.put("lastname", sLastName);
                params.put("email", sEmail);
                params.put("gender", genderV2 != null ? genderV2.toString() : null);
                params.put("birthday", smtBirthdate);
                NetcoreUtils netcoreUtils=new NetcoreUtils();
                netcoreUtils.trackEvent("Update_profile_final",params);
                // Without verification the profile is sent at once. With it, the profile is sent
                // directly only when both account records exist and the email is empty or already
                // verified; otherwise a code is requested for the typed email and the update waits
                // for PinActivity.
                if (!enableVerifyEmail) {
                    updateProfile(account);
                } else {
                    if (AccountManager.getInstance(getHelper()) != null && accountV2 != null
                            && (sEmail.length() == 0 || accountV2.getEmailVerified())) {
                        updateProfile(account);
                    } else {
                        verifyEmail(account);
                    }
                }

            }
            catch(CliqqException e){
                // CliqqException subclasses are passed to DialogUtils.displayDialog as they are;
                // every other exception, including the validation failures above, shows its
                // message in an Error dialog.
                DialogUtils.displayDialog(EditProfileActivity.this, e);
            } catch(Exception e){//general exception
                AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Error", e.getMessage());
                if(builder != null) {
                    builder.show();
                }
                e.printStackTrace();
            }
        }

        //navigate to My Cards
        else if(v.equals(btn_addCard)) startActivity(new Intent(this, MyRewardsCardsActivity.class));

        //navigate to settings
        else if(v.equals(btn_settings)) startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Returns false if there is no RadioButton linked to the id provided,
     * otherwise returns RadioButton.isChecked().
     */
    private boolean isChecked(int id){
        View v = this.findViewById(id);
        if(v != null && v instanceof RadioButton){
            return ((RadioButton)v).isChecked();
        }
        return false;
    }

    /**
     * Invokes RadioButton.setChecked(true), provided the id is linked to a view inheriting from the RadioButton class.
     */
    private void selectRadioButton(int id){
        View v = this.findViewById(id);
        if(v instanceof RadioButton){
            RadioButton radioButton = (RadioButton) v;
            radioButton.setChecked(true);
        }
    }

    /**
     * Prompts the user to allow/disallow this permission. Proceeds or cancels the permissionRequest accordingly.
     * @param mssgRsrcId string resource id of the message
     * @param dialogTitle title of the dialog
     * @param permissionRequest request to proceed or cancel
     */
    private void showRationaleDialog(int mssgRsrcId, String dialogTitle, PermissionRequest permissionRequest) {
        // Storing the request in the field is what lets the shared onClickListener and
        // onDismissListener act on it; a newer rationale replaces an older pending request.
        String msg = getResources().getString(mssgRsrcId);
        this.permissionRequest = permissionRequest;
        AlertDialog.Builder builder= DialogUtils.createYesCancelDialog(this, dialogTitle, msg, "Allow Permission", "Deny", onClickListener, onClickListener);
        if(builder != null){
            builder.setOnDismissListener(onDismissListener);
            // Back presses and outside touches don't close it, so it ends through its buttons.
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Invokes showRationaleDialog().
     */
    private void showRationaleForCamera(PermissionRequest request, int mssgRsrcId, String dialogTitle) {
        // Used by selectImage when the camera check returns status 2.
        showRationaleDialog(mssgRsrcId, dialogTitle, request);
    }

    /**
     * Invokes showRationaleDialog().
     */
    @TargetApi(16)
    @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE})
    private void showRationaleForContact(PermissionRequest request, int mssgRsrcId, String dialogTitle) {
        // Shared by the gallery, the captured-image and the camera-storage flows to explain a
        // storage permission before asking.
        showRationaleDialog(mssgRsrcId, dialogTitle, request);
    }

    /**
     * Warns the user when the CAMERA permission is denied.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraDenied() {
        // The given request object is what Allow proceeds with and Deny cancels.
        showRationaleDialog(R.string.permission_denied_warning_camera, "Are you sure you will deny CAMERA permission ?", new PermissionsDispatcherUtils.ShowContactsPermissionRequest(this));
    }


    // Sets the captured image once WRITE_EXTERNAL_STORAGE permission is available.
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private void setCapturedImage(){
        // Status 1 rotates and shows the picture through ChangeProfilePicTask; status 2 shows the
        // storage rationale; any other status leaves the preview unchanged here.
        int status = PermissionsDispatcherUtils.writeExternalWithCheck(this, 6);
        if(status == 1) setCapturedImageFromExternal();
        else if(status == 2) showRationaleForContact(new PermissionsDispatcherUtils.WriteExternalPermissionRequest(this), R.string.permission_write_external, "Allow WRITE EXTERNAL STORAGE Permission ?");
    }

    /**
     * Shows a dialog to select which action to execute.
     *
     * Take Photo invokes takePicture().
     * Choose from Gallery invokes chooseFromGallery().
     * Cancel dismisses the dialog.
     */
    private void selectImage(){
        // The chosen item is matched by its label text, so the labels in options and the
        // comparisons below must stay identical.
        final CharSequence[] options= new CharSequence[]{"Take Photo", "Choose from Gallery","Cancel"};

        try {
            AlertDialog.Builder dialogBuilder=
                    new AlertDialog.Builder(this);
            dialogBuilder.setTitle("Add Photo!");
            dialogBuilder.setItems(options, (dialog, item)-> {
                if(options[item].equals("Take Photo")){
                    // Status 1 takes the picture now and status 2 explains the camera permission
                    // first; other values do nothing here.
                    int status = PermissionsDispatcherUtils.showCameraWithCheck(EditProfileActivity.this, 0);
                    if (status == 1) {
                        takePicture();
                    }
                    else if (status == 2)
                        showRationaleForCamera(new PermissionsDispatcherUtils.ShowCameraPermissionRequest(EditProfileActivity.this), R.string.permission_details_camera, "Allow CAMERA Permission ?");
                }

                else if(options[item].equals("Choose from Gallery"))
                    chooseFromGallery();//open Gallery Application

                else if(options[item].equals("Cancel")) dialog.dismiss();
            });  if(!EditProfileActivity.this.isFinishing()) dialogBuilder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void takePicture(){
        // On Android 13 (TIRAMISU) and later the camera is launched without a storage check;
        // earlier versions need the write-storage status first, where 1 launches and 2 shows the
        // rationale.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            launchCamera();
        } else {
            int status = PermissionsDispatcherUtils.writeExternalWithCheck(this,7);
            if(status == 1)
                launchCamera();
            else if(status == 2)
                showRationaleForContact(new PermissionsDispatcherUtils.WriteExternalPermissionForCameraRequest(this), R.string.permission_write_external, "Allow WRITE EXTERNAL STORAGE Permission ?");
        }
    }
////////////////////////////////////////////////////////////////////////////////////
    //START Methods for choosing image from gallery
    @SuppressLint("IntentReset")
    private void chooseFromGallery(){

        int status = -1;
        // Android 13 and later use a separate read check; either way status 1 opens the picker,
        // status 2 shows the read-storage rationale and other values do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            status = PermissionsDispatcherUtils.readExternalTiramisuVer(this, 3);
        } else {
            status = PermissionsDispatcherUtils.readExternalWithCheck(this, 3);
        }

        if(status == 1) {
            requestImageFromGallery();
        }
        else if(status == 2)
            showRationaleForContact(new PermissionsDispatcherUtils.ReadExternalPermissionRequest(this), R.string.permission_read_external, "Allow READ EXTERNAL STORAGE Permission ?");
    }

    @TargetApi(19)
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    public void requestImageFromGallery(){
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content URI that can be opened as
        // a stream; onActivityResult turns it into a path with FileUtils.getPath when possible.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        try{startActivityForResult(Intent.createChooser(intent, "Images from Gallery"), REQUEST_IMAGE_GALLERY);}
        catch (ActivityNotFoundException ex) {
            // With no app able to pick images, the failure is logged to Crashlytics and an error
            // dialog is shown unless the screen is closing.
            ex.printStackTrace();
            crashlytics.log(ex.getLocalizedMessage());
            Dialog dialog=
                    DialogUtils.createInfoDialog(this, "Error", "Image Picker application not found.");
            if(dialog != null && !EditProfileActivity.this.isFinishing()){
                dialog.show();
            }

        }
    }
    //END Methods for choosing image from gallery
////////////////////////////////////////////////////////////////////////////////////

    //START Methods for taking picture using camera
    //Launches the camera app to capture a photo
    @TargetApi(19)
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void launchCamera(){
        Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no camera app can handle ACTION_IMAGE_CAPTURE.
        if(intent.resolveActivity(getPackageManager()) != null){

            File photoFile= null;
            // Saved before createImageFile changes mCurrentPhotoPath.
            mPreviousPhotoPath= mCurrentPhotoPath;
            try {
                photoFile= createImageFile();
                // Replaces the "file:"-prefixed value stored by createImageFile with the plain
                // absolute path, the form BitmapFactory.decodeFile and ExifInterface take later.
                mCurrentPhotoPath= photoFile.getAbsolutePath();
            } catch (Exception e){Log.e("Take Picture", e.getMessage(), e);}

            // When file creation failed, the error is only logged and the camera is not launched.
            if(photoFile != null){
                if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                    Uri photoUri = FileProvider.getUriForFile(this,
                            this.getApplicationContext().getPackageName() + ".provider", photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        }

    }
    //Creates an image file (temp)
    private File createImageFile() throws IOException {
        // The prefix is "JPEG_", the local time in the pattern yyyyMMdd_HHmmss and an underscore;
        // createTempFile appends random digits and ".jpg", so two captures in the same second
        // still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String prefix= "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        File image;
        try {
            image= File.createTempFile(prefix, ".jpg", storageDir);
            mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        } catch (IOException e) {
            // If the Pictures directory can't take the file, DCIM is tried; a second IOException
            // propagates to launchCamera.
            storageDir= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            image= File.createTempFile(prefix, ".jpg", storageDir);
            mCurrentPhotoPath= "file:" + image.getAbsolutePath();
        }
        return image;
    }
    //END Methods for taking picture using camera
////////////////////////////////////////////////////////////////////////////////////
    private String rotateImage(int angle, String path){
        // Zero or negative angles return the path untouched without decoding the file.
        if(angle <= 0) return path;
        try {

            Bitmap bitmap= BitmapFactory.decodeFile(path);
            Matrix matrix= new Matrix();
            // Rotation is applied only when the decoded image is wider than it is tall; a portrait
            // bitmap is re-encoded as it is.
            if(bitmap.getWidth() > bitmap.getHeight()){
                matrix.setRotate(angle);
                bitmap= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // Example: "/pics/IMG_1.PNG" gives filename "IMG_1.PNG", extension "PNG" and output
            // "profile_pic.png" encoded as PNG; a name without a dot uses the whole filename as
            // the extension.
            String filename= path.substring(path.lastIndexOf("/") + 1);
            String extension= filename.substring(filename.lastIndexOf(".") + 1);
            String sdCardPath= Environment.getExternalStorageDirectory().toString();
            // Each call writes to the same file at the external storage root, replacing the
            // previous result.
            File file= new File(sdCardPath, "profile_pic." + extension.toLowerCase());

            FileOutputStream outputStream= new FileOutputStream(file);
            // png is re-encoded as PNG. Every other extension is re-encoded as JPEG.
            if(extension.equalsIgnoreCase("png"))
                bitmap.compress(Bitmap.CompressFormat.PNG,100, outputStream);
            else
                bitmap.compress(Bitmap.CompressFormat.JPEG,100, outputStream);


            // The returned path points to the new file; an exception before this line leaves the
            // original path as the result.
            path= file.getAbsolutePath();
            bitmap.recycle();
            outputStream.close();
            outputStream.flush();
        }catch (Exception e){e.printStackTrace();}
        return path;
    }

    @TargetApi(19)
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void setCapturedImageFromExternal(){
        // Rotation and decoding run on a background thread and the preview updates when done; the
        // task keeps this screen only through a weak reference.
        new ChangeProfilePicTask(EditProfileActivity.this).execute();
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with a
     * power-of-two sample size. Any Throwable, including OutOfMemoryError, gives null.
     */
    public Bitmap decodeFile(String path){
        try{
            // Loads the picture at a reduced sample size to save memory
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            final int REQUIRED_SIZE = 1024;
            int width_tmp = options.outWidth, height_tmp = options.outHeight;
            int scale = 1;
            while (true) {
                // Halving continues while both halves stay at least 1024. Example: 4000x3000
                // halves once to 2000x1500, then 1000 is below 1024, so scale is 2 and the bitmap
                // decodes near 2000x1500; an image with a side under 2048 decodes at full size.
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeFile(path, o2);
            return bitmap;

        }catch(Throwable w){w.printStackTrace();}
        return  null;
    }

    /**
     * Static so it holds the screen only through a WeakReference; each step calls get() inside a
     * try, so if the screen has been collected the resulting exception is only printed.
     */
    public static class ChangeProfilePicTask extends AsyncTask<Void, Void, String> {

        private WeakReference<EditProfileActivity> activityReference;
        public ChangeProfilePicTask(EditProfileActivity context) {
            activityReference = new WeakReference<>(context);
        }
        @Override
        public void onPreExecute(){
            try {
                // Shows a non-cancelable progress dialog on the main thread before the background
                // work starts.
                activityReference.get().progressDialog= ProgressDialog.show(activityReference.get(), "Changing Profile Picture", "Please wait while we set your profile picture.", true);
                activityReference.get().progressDialog.setCancelable(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public String doInBackground(Void... params) {
            String profPicLoc = null;
            try{//Auto image rotation done here
                // EXIF reading, rotation and re-encoding happen off the main thread; on any
                // Throwable the unrotated path is used.
                profPicLoc= activityReference.get().getRightAngleImage(activityReference.get().mCurrentPhotoPath);
            }
            catch(Throwable w){
                w.printStackTrace();
                try{profPicLoc= activityReference.get().mCurrentPhotoPath;}
                catch(Exception e){e.printStackTrace();}
            }
            return profPicLoc;
        }

        @Override
        public void onPostExecute(String profPicLoc){
            super.onPostExecute(profPicLoc);
            try {
                // Back on the main thread the returned path becomes the picture source and the
                // preview shows the downsampled decode from decodeFile.
                activityReference.get().mCurrentPhotoPath= profPicLoc;
                activityReference.get().iv_profilePicture.setImageBitmap(activityReference.get().decodeFile(profPicLoc));
                activityReference.get().progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rotates the image according to its EXIF orientation.
     * @param imagePath path of the image
     * @return the path of the rotated image, or the original path
     */
    private String getRightAngleImage(String imagePath) {

        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // A file without an orientation tag reads as ORIENTATION_UNDEFINED and keeps a zero
            // angle.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    degree = 0;
                    break;
                case ExifInterface.ORIENTATION_UNDEFINED:
                    degree = 0;
                    break;
                // Every other orientation value, such as the flipped and transposed ones, is
                // treated as a 90-degree rotation. Example: ORIENTATION_ROTATE_270 calls
                // rotateImage(270, path), while ORIENTATION_NORMAL returns the path unchanged.
                default:
                    degree = 90;
            }
            return rotateImage(degree, imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    /**
     * Replaces the URL span with a clickable span that opens the Contact Us screen.
     */
    private void makeLinkClickable(SpannableStringBuilder spannableStringBuilder, final URLSpan span) {
        // The new span takes the old span's start, end and flags, so it covers exactly the link
        // text before the URL span is removed.
        int start = spannableStringBuilder.getSpanStart(span);
        int end = spannableStringBuilder.getSpanEnd(span);
        int flags = spannableStringBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(@NonNull View view) {
                Intent intent = new Intent(EditProfileActivity.this, ContactUsActivity.class);
                startActivity(intent);
            }
        };
        spannableStringBuilder.setSpan(clickable, start, end, flags);
        spannableStringBuilder.removeSpan(span);
    }

    private void setViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Every anchor in the markup becomes a URLSpan, and each is redirected to the Contact Us
        // screen.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        // LinkMovementMethod is what makes a ClickableSpan respond to taps in a plain TextView.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * With a stored wallet PIN and a non-empty email, typing is removed and every touch shows an
     * info dialog. Without a PIN, WalletCredentialsII.doWalletActivity runs, and when its result
     * or response is positive the same touch handler is installed; its error callback shows a
     * retry message. onStart calls this only with a non-null email.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setEmailEditability() {
        try {
            String walletPin = WalletCredentialsII.getWalletPin(getHelper());
            if (walletPin != null) {
                if (email.length() > 0) {
                    et_email.setKeyListener(null);
                    et_email.setOnTouchListener((v, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            AlertDialog alertDialog = DialogUtils.createInfoDialog(EditProfileActivity.this, "Email Address", getString(R.string.change_email_address));
                            if(alertDialog != null && !isFinishing()){
                                alertDialog.show();
                                TextView textview = (TextView)alertDialog.findViewById(android.R.id.message);
                                if(textview != null){
                                    float px=getResources().getDimensionPixelSize(R.dimen._5sdp);
                                    textview.setTextSize(px);
                                }
                            }

                        }
                        // Returning true consumes every touch event, so the field does not get
                        // focus or a cursor from touches.
                        return true;
                    });
                }
            } else {
                // Unlike the branch above, this branch keeps the key listener; only the consuming
                // touch listener stops the field from gaining focus by touch.
                WalletCredentialsII.doWalletActivity(getHelper(), result -> {
                    if (result != null && result) {
                        et_email.setOnTouchListener((v, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                Dialog dialog = DialogUtils.createInfoDialog(EditProfileActivity.this, "Email Address", getString(R.string.change_email_address));
                                if(dialog != null && !isFinishing()) {
                                    dialog.show();
                                }
                            }
                            return true;
                        });
                    }
                }, response -> {
                    if (response != null && response.result) {
                        et_email.setOnTouchListener((v, event) -> {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                AlertDialog alertDialog = DialogUtils.createInfoDialog(EditProfileActivity.this, "Email Address", getString(R.string.change_email_address));
                                if(alertDialog != null && !isFinishing()){
                                    alertDialog.show();
                                    TextView textview = (TextView)alertDialog.findViewById(android.R.id.message);
                                    if(textview != null){
                                        float px=getResources().getDimensionPixelSize(R.dimen._5sdp);
                                        textview.setTextSize(px);
                                    }
                                }

                            }
                            return true;
                        });
                    }
                }, error -> {
                    Dialog dialog1 = DialogUtils.createInfoDialog(EditProfileActivity.this, "Email Address", "Error in getting details. Please try again.");
                    if(dialog1 != null && !EditProfileActivity.this.isFinishing()){
                        dialog1.show();
                    }
                }, EditProfileActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard first, then shows FragmentDatePicker under the tag "datePicker"; no
     * result comes back through this method.
     */
    private void showDatePicker(){
        KeyboardUtils.hideKeyboard(this);
        FragmentDatePicker newFragment = new FragmentDatePicker();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Sends updated details of the user's account and show that changes has been made.
     * @param account account with the updated details
     */
    private void updateProfile(final Account account) {
        // The same listener handles success and error; the non-cancelable dialog stays up until
        // one of them dismisses it.
        progressDialog= ProgressDialog.show(this, "Updating Profile", "Please wait while we are updating your profile.", true);
        progressDialog.setCancelable(false);

        CliqqAPI.getInstance(getApplicationContext()).updateAccountDetails(account, updateProfileListener, updateProfileListener);
    }

    /**
     * Requests a verification code sent to the account's email address.
     * @param account account whose email is verified
     */
    private void verifyEmail(final Account account) {
        progressDialog = ProgressDialog.show(this,
                "Updating Profile", "Please wait while we are updating your profile.", true);
        progressDialog.setCancelable(false);

        // The code is requested for account.getEmail(), which the update button has just set to
        // the typed address; the callbacks go to onVerificationCodeResponse and
        // onVerificationCodeError.
        CliqqAPI.getInstance(getApplicationContext()).requestVerificationCodeThroughEmailToVerifyEmail(
                account.getEmail(), result -> onVerificationCodeResponse(account, result),
                error -> onVerificationCodeError(error));
    }

    /**
     * Removes the key listener of each field so it can't be typed into; the email field also gets
     * a tap handler that explains how to change the email or, once purpose is "changeEmail",
     * removes itself.
     */
    private void beUneditable(EditText... texts) {
        for (TextView text: texts) {
            text.setKeyListener(null);
            if (text == et_email) {
                et_email.setOnClickListener(v -> {
                    try {
                        if (purpose.equals("changeEmail")) {
                            et_email.setOnClickListener(null);
                        } else {
                            AlertDialog alertDialog = DialogUtils.createInfoDialog(this, "Email Address", getString(R.string.change_email_address));
                            if(alertDialog != null && !isFinishing()){
                                alertDialog.show();
                                TextView textview = (TextView) alertDialog.findViewById(android.R.id.message);
                                if(textview != null){
                                    float px=getResources().getDimensionPixelSize(R.dimen._5sdp);
                                    textview.setTextSize(px);
                                }
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

            }
        }
    }

    private void beEditable(EditText... texts) {
        for (TextView text: texts) {
            // A throwaway EditText supplies the default key listener, which restores typing; the
            // email's explanatory tap handler is removed.
            text.setKeyListener(new EditText(getApplicationContext()).getKeyListener());
            if (text == et_email) {
                et_email.setOnClickListener(null);
            }
        }
    }

    /**
     * Status 200 turns email editing off, dismisses the progress dialog and, when
     * NoNetworkResponseException.validate passes and result.handle returns true, writes the
     * account to the database and shows a success dialog whose dismissal closes the screen. Any
     * other status shows a generic failure.
     */
    private final ResponseListenerAdapter<MessageResponse> updateProfileListener= new ResponseListenerAdapter<MessageResponse>() {
        @Override
        public void onReceiveResponse(MessageResponse result) {
            if (result.status == 200) {
                CacheManager.put("allowemailtoedit", "false");
                try {
                    progressDialog.dismiss();

                    // An exception from validate or handle skips the database write;
                    // CliqqException ones are shown by the catch below.
                    NoNetworkResponseException.validate(EditProfileActivity.this, "Update Profile", result);

                    if (result.handle(EditProfileActivity.this)){
                        // Only now is the edited account saved locally; until this point the
                        // database still holds the old values.
                        EditProfileActivity.this.getHelper().getDao(Account.class).update(account);
                        Dialog dialog= DialogUtils.createInfoDialog(EditProfileActivity.this, "Success", "Your profile is successfully updated.");
                        if(dialog != null){
                            dialog.setOnDismissListener(dialogInterface -> {
                                //close the screen once the success dialog is dismissed
                                finish();
                            });
                            dialog.show();
                        }
                    }

                } catch(CliqqException e){
                    DialogUtils.displayDialog(EditProfileActivity.this, e);
                } catch(Exception e){//general exception
                    e.printStackTrace();
                }
            } else {
                try {
                    progressDialog.dismiss();
                    DialogUtils.displayDialog(EditProfileActivity.this, "Error", "Sorry, your profile could not be updated. Please try again later.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReceiveErrorResponse(VolleyError error) {
            try{
                progressDialog.dismiss();
                // Reloading from the database discards the in-memory edits made by the update
                // button, so the account keeps its last saved values.
                EditProfileActivity.this.getHelper().getDao(Account.class).refresh(account); //refresh account details
                String title = EditProfileActivity.this.getString(R.string.error_update_profile_title);
                //check if error can be presented in a Dialog
                if(error instanceof CliqqVolleyError){
                    CliqqVolleyError e = (CliqqVolleyError) error;
                    String msg = e.getDialogMessage();
                    // Messages containing "used" are shown as they are. Messages about a blocked
                    // account or authentication, or a 401 status, raise BlockedAccountException,
                    // which the catch below displays. Other CliqqVolleyError messages show a
                    // generic error dialog.
                    if(msg != null && (msg.contains("used") || msg.contains("USED")) ){
                        DialogUtils.displayDialog(EditProfileActivity.this, (CliqqVolleyError)error);
                    }else if((msg != null && (msg.contains("BLOCKED") || msg.contains("authentication"))) || 401 == e.getResponseStatus()) {
                        throw new BlockedAccountException(EditProfileActivity.this);
                    }else{
                        Dialog dialog = DialogUtils.createErrorDialog(EditProfileActivity.this, title, error);
                        if(dialog != null){
                            dialog.show();
                        }
                    }
                }else{
                    Dialog dialog = DialogUtils.createErrorDialog(EditProfileActivity.this, title, error);
                    if(dialog != null){
                        dialog.show();
                    }
                }
            }catch(CliqqException e){
                DialogUtils.displayDialog(EditProfileActivity.this, e);
            } catch(Exception e){//general exception
                e.printStackTrace();
            }
        }
    };

    /**
     * A "SUCCESS" message in any letter case opens PinActivity with the account and the
     * email-update extras; its result returns to onActivityResult as request 100.
     */
    private void onVerificationCodeResponse(Account account, MessageResponse result) {
        if (result != null && "SUCCESS".equalsIgnoreCase(result.message)) {
            Intent intent = new Intent(EditProfileActivity.this, PinActivity.class);
            intent.putExtra("account", account);
            intent.putExtra("sendTo", "email");
            intent.putExtra("vcodeFor", "update");
            progressDialog.dismiss();
            startActivityForResult(intent, 100);
        } else {
            progressDialog.dismiss();
            String message = "Sorry, your profile could not be updated. Please try again later.";
            if (result != null && result.message != null) {
                message = result.message;
                // When the reply says the address is already verified, the hint is appended, the
                // email field is unlocked and purpose switches to "changeEmail" so another address
                // can be entered.
                if (message.contains("already been verified")) {
                    message += " Or update and use another email address.";
                    beEditable(et_email);
                    purpose = "changeEmail";
                    CacheManager.put("allowemailtoedit", "true");
                }
            }
            DialogUtils.displayDialog(EditProfileActivity.this, "Error", message);
        }
    }

    /**
     * Dismisses the progress dialog, then handles the same "already been verified" case for a
     * CliqqVolleyError; every other error goes to createErrorDialog, shown only while the screen
     * is not finishing.
     */
    private void onVerificationCodeError(VolleyError error) {
        progressDialog.dismiss();
        if (error instanceof CliqqVolleyError) {
            String message = ((CliqqVolleyError)error).getDialogMessage();
            if (message.contains("already been verified")) {
                message += " Or update and use another email address.";
                beEditable(et_email);
                purpose = "changeEmail";
                CacheManager.put("allowemailtoedit", "true");
                DialogUtils.displayDialog(EditProfileActivity.this, "Error", message);
            } else {
                Dialog dialog = DialogUtils.createErrorDialog(EditProfileActivity.this, "Error", error);
                if(dialog != null && !isFinishing()){
                    dialog.show();
                }
            }
        } else {
            Dialog dialog = DialogUtils.createErrorDialog(EditProfileActivity.this, "Error", error);
            if(dialog != null && !isFinishing()){
                dialog.show();
            }
        }
    }

}
