/*
 * Lets the user send wallet e-money by entering a recipient mobile number, an amount and an
 * optional message, then hands these to WalletPinActivity. The number can be typed, chosen from an
 * autocomplete list of recent and phone contacts, or picked from the contacts app. sendMoney()
 * validates the input. If a wallet token exists, it checks the cached balance and opens the PIN
 * screen. Otherwise it asks the user to sign in, and a successful sign-in reported back through
 * onActivityResult fetches a fresh balance in updateWallet before the same PIN screen opens. The
 * money and mobileNumber fields carry the request across that sign-in round trip, and a local
 * broadcast closes the screen once a transaction-details screen reports back.
 */
package com.soldevex.loyalty.screens.wallet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.ListTitleAdapter;
import com.soldevex.loyalty.Adapters.ListAdapters.contacts.MergeAdapter;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.facade.Wallet;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.ContactUtils;
import com.soldevex.loyalty.screens.utils.PermissionsDispatcherUtils;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.KeyboardUtils;
import com.soldevex.loyalty.tools.MoneyValueFilter;
import com.soldevex.loyalty.tools.SBEditText;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;

public class SendMoneyActivity extends CliqqActivity implements View.OnKeyListener {

	/**
	 * Shared static instance; in this class it only records a ClosedDatabaseHelperException raised
	 * while init() loads contacts.
	 */
	public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

	/**
	 * Set when the contacts check asks for a rationale; onResume shows the dialog while this is
	 * true, and showRationaleDialog clears it once a dialog is shown so it does not reappear on
	 * every resume.
	 */
	private Boolean needPermission = false;
	private EditText et_messageValue;
	private AutoCompleteTextView et_mobileNumber;
	private TextView tv_nickname;
	private SBEditText et_points;
	private SimpleAdapter recentContactsAdapter;
	private ArrayList<Map<String, String>> recentContactsList;
	private ArrayList<Map<String, String>> phoneContactsList;
	private DatabaseHelper databaseHelper;
	private ImageView btn_send;
	private AlertDialog alertDialog;

	/**
	 * Holds the validated amount from sendMoney(); the balance callback in updateWallet compares
	 * against it after sign-in.
	 */
	private BigDecimal money;
	/**
	 * Normalized recipient kept for the post-sign-in path and for the progress dialog text.
	 */
	private String mobileNumber;
	private ProgressDialog progressDialog;
	/**
	 * Counts failed balance requests; reset to 0 before each fresh updateWallet run and increased
	 * by retryUpdateWallet.
	 */
	private int balanceTries;
	private MergeAdapter mergeAdapter;
	private TextView tv_messageLabel;
	/**
	 * Only feeds the characters-left label; text longer than this yields a negative count in the
	 * label.
	 */
	private static final int MAX_CHARACTERS = 30;

	/**
	 * Set by showRationaleDialog so the dialog listeners can proceed with or cancel the pending
	 * contacts request.
	 */
	private PermissionRequest permissionRequest;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private Receiver receiver;

	/**
	 * Callable from any callback whether or not a progress dialog was ever created.
	 */
	private void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Enables the send button only when both the number and amount fields are non-empty. The
	 * isEnabled checks mean the drawable is swapped only when the state actually flips, and the
	 * change is posted to the UI thread.
	 */
	private void enableDisableButton() {
		if (et_mobileNumber.getText().length() > 0 && et_points.length() > 0) {
			if (!btn_send.isEnabled()) {
				runOnUiThread(() -> {
					btn_send.setEnabled(true);
					btn_send.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icn_send_b));
				});
			}
		} else {
			if (btn_send.isEnabled()) {
				runOnUiThread(() -> {
					btn_send.setEnabled(false);
					btn_send.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.icn_send_a));
				});
			}
		}
	}

	private void init() {
		try {
			databaseHelper = getHelper();
			et_mobileNumber = findViewById(R.id.et_mobileNumberValue);

			// A result of 1 loads contacts at once, and 2 defers a rationale dialog to onResume
			// through needPermission; any other result does neither.
			int showPermission = PermissionsDispatcherUtils.showContactsWithCheck(this, 1);
			if (showPermission == 1) {
				showContacts();
			} else if (showPermission == 2) {
				needPermission = true;
			}

		} catch (ClosedDatabaseHelperException c) {
			crashlytics.recordException(c);
			c.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The positive button lets the stored permission request go ahead, and the negative button
	 * cancels it; a null request is ignored.
	 */
	private final android.content.DialogInterface.OnClickListener onClickDialogListener = (dialog, which) -> {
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
			default:
				break;
		}
	};

	private void sendMoney() {
		try {
			// Runs before any field is read, so a failure here skips all validation and lands in
			// the catch blocks below.
			CliqqApp.ensureNetworkIsAvailable(this, "SEND MONEY");

			KeyboardUtils.hideKeyboard(this);

			// Normalization happens before the checks, so the length test applies to the
			// normalized form while the empty and global-number tests use the raw text.
			String temp_mobilenumber = ContactUtils.normalizeMobileNumber(et_mobileNumber.getText().toString());

			// Checks run in order: both forms empty prompts for a number, a non-empty entry whose
			// normalized form is not 12 characters is rejected, and finally the raw text without
			// spaces must pass isGlobalPhoneNumber.
			if (temp_mobilenumber.length() == 0 && et_mobileNumber.getText().toString().length() == 0) {
				throw new IllegalArgumentException(
						"Please input the mobile number of the Cliqq user you wish to send to.");

			} else if (temp_mobilenumber.length() != 12 && et_mobileNumber.getText().toString().length() > 0) {

				throw new Exception("Invalid mobile number.");

			} else if (!PhoneNumberUtils.isGlobalPhoneNumber(et_mobileNumber.getText().toString().replaceAll(" ", ""))) {
				throw new Exception("Invalid mobile number.");
			}

			// Stored in the field so the sign-in path can reuse it later.
			mobileNumber = temp_mobilenumber;

			Editable amount = et_points.getText();

			// Removing dots first means an entry of only "." counts as empty and gets the prompt
			// instead of reaching the BigDecimal parse.
			if (amount.toString().replaceAll("\\.", "").length() == 0) {
				throw new IllegalArgumentException("Please specify how much money you wish to send.");
			}

			money = new BigDecimal(amount.toString());

			// "0.00" parses to zero and is rejected here, as is any negative value.
			if (money.compareTo(BigDecimal.ZERO) <= 0) {
				throw new IllegalArgumentException("Please enter a positive amount of money to send.");
			}

			// CEILING rounds any extra fraction up, so 5.001 becomes 5.01 while 5.000 stays 5.00.
			money = money.setScale(2, RoundingMode.CEILING);

			String balance = CacheManager.get("wallet_balance");

			// The cached balance is only consulted when a wallet token exists; a missing cache
			// entry counts as 0, so any positive amount then fails the balance check.
			if (WalletCredentialsII.hasRopcToken(getHelper())) {

				if (balance == null)
					balance = "0";

				if (money.compareTo(new BigDecimal(balance)) > 0)
					throw new IllegalArgumentException("You do not have enough money to give.");

				this.sendMoney(mobileNumber, money);

			} else {

				// Without a token the validated number and amount already sit in the fields, and
				// sign-in resumes the send through onActivityResult request code 1.
				signInAlertBuilder();
			}
		} catch (CliqqException cE) {

			// Catch order matters: CliqqException gets its own dialog, IllegalArgumentException
			// shows its message under "Error", and everything else, including the plain "Invalid
			// mobile number." exceptions, appears under "Sending Failed".
			DialogUtils.displayDialog(this, cE);

		} catch (IllegalArgumentException IAEx) {

			AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this, "Error",
					IAEx.getMessage());

			if (builder != null) {
				builder.show();
			}

			Log.e("SendMoney", null, IAEx);

		} catch (Exception e) {

			DialogUtils.displayDialog(this, "Sending Failed", e.getMessage());

			Log.e("Send Money", null, e);
		}
	}

	/**
	 * Any dismissal of the rationale dialog cancels the stored request; button presses on an
	 * AlertDialog dismiss it as well.
	 */
	private final android.content.DialogInterface.OnDismissListener onDismissListener = dialog -> {
		if (permissionRequest != null) {
			permissionRequest.cancel();
		}
	};

	/**
	 * Section order in the merged list is Recent Contacts, then Phone Contacts, each with a title
	 * row. Each call builds a fresh MergeAdapter, so a second call replaces the sections rather
	 * than appending to them.
	 */
	private void setAdapters() {

		mergeAdapter = new MergeAdapter();

		// Both section adapters map the "Name" and "Phone" keys of each list entry to the same two
		// text views, so the contact lists must use those keys.
		SimpleAdapter phoneContactsAdapter = new SimpleAdapter(this, phoneContactsList,
				R.layout.custom_view_autocomplete, new String[] { "Name", "Phone" },
				new int[] { R.id.tv_contactName, R.id.tv_contactNumnber });

		recentContactsAdapter = new SimpleAdapter(this, recentContactsList, R.layout.custom_view_autocomplete,
				new String[] { "Name", "Phone" }, new int[] { R.id.tv_contactName, R.id.tv_contactNumnber });

		// MergeAdapter gets the raw lists and the same key-to-view mapping in addition to the
		// adapters added below.
		mergeAdapter.setDataForFilter(phoneContactsList, recentContactsList, new String[] { "Name", "Phone" },
				new int[] { R.id.tv_contactName, R.id.tv_contactNumnber });

		// Each title adapter is given the section adapter it heads.
		mergeAdapter.addAdapter(new ListTitleAdapter(this, "Recent Contacts", recentContactsAdapter));
		mergeAdapter.addAdapter(recentContactsAdapter);

		mergeAdapter.addAdapter(new ListTitleAdapter(this, "Phone Contacts", phoneContactsAdapter));
		mergeAdapter.addAdapter(phoneContactsAdapter);

		mergeAdapter.setContactsAdapter(phoneContactsAdapter, recentContactsAdapter);
		et_mobileNumber.setAdapter(mergeAdapter);

	}

	private void showRationaleDialog(int messageResId, PermissionRequest request) {

		// The message comes from a resource while the title and button labels are fixed strings.
		String message = getResources().getString(messageResId);
		// Stored before the dialog appears so its listeners find the request.
		permissionRequest = request;

		String title = "Allow READ CONTACTS Permission ?";

		String positiveButton = "Allow Permission";
		String negativeButton = "Deny";

		AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(this, message, title, positiveButton,

				negativeButton, onClickDialogListener, onClickDialogListener);

		if (builder != null) {

			builder.setOnDismissListener(onDismissListener);
			// Non-cancelable, so back presses and outside touches cannot close it; only the
			// buttons end it.
			builder.setCancelable(false);
			builder.show();
			needPermission = false;
		}
	}

	/**
	 * Called directly from onResume with a ShowContactsPermissionRequest; the permission set
	 * matches the one on showContacts.
	 */
	@OnShowRationale({ Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS })
	private void showRationaleForContact(PermissionRequest request, int messageResId) {

		showRationaleDialog(messageResId, request);
	}

	/**
	 * The positive button opens WalletPinActivity for a passcode with request code 1, whose result
	 * is handled in onActivityResult; the negative button only closes the prompt.
	 */
	private final DialogInterface.OnClickListener onClickSignInListener = (dialog, which) -> {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dialog.dismiss();

				Intent intent = new Intent(SendMoneyActivity.this, WalletPinActivity.class);
				intent.putExtra("toDo", "set passcode");
				intent.putExtra("from", "SendMoney");
				startActivityForResult(intent, 1);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;

		}
	};

	private void signInAlertBuilder() {

		// Closes any earlier prompt before building a new one so two sign-in prompts do not stack.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		String title = "Enter passcode";
		String msg = "Enter your passcode now to do wallet-related transactions.";
		String positiveButton = "Continue";
		String negativeButton = "Cancel";

		AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(this, title, msg, positiveButton, negativeButton,
				onClickSignInListener,
				onClickSignInListener
		);

		// Showing a dialog on a finishing activity can fail with a bad window token, so it is
		// skipped then.
		if (builder != null && !isFinishing()) {

			builder.show();
			alertDialog = builder.create();
		}
	}

	private void updateCharactersLeft()
	{
		// With 12 characters typed the label reads "Include a message (18 characters left)".
		String newText = "Include a message (" + String.valueOf((MAX_CHARACTERS - et_messageValue.getText().toString().length())) + " characters left)";
		tv_messageLabel.setText(newText);
	}

	private void updateWallet()
	{
		try{

			DatabaseHelper helper = getHelper();

			// A null response, a response without a balance, or an error asks again, up to three
			// times in all (retryUpdateWallet).
			CliqqAPI.getInstance(getApplicationContext())
					.getWalletBalance(response -> {

						// On success the balance goes to the database and cache with a timestamp,
						// the progress dialog closes, and the re-read cached value is compared
						// with money; a balance of 100.00 against money of 150.00 shows "not
						// enough money".
						if(response != null) {

							if ((response.data != null) && (response.data.balance != null)) {

								dismissDialog();

								Wallet.setWalletBalance(helper, response.data.balance);
								CacheManager.put("wallet_balance", response.data.balance.toPlainString());
								CacheManager.timestamp("wallet_last_updated");

								String balance = CacheManager.get("wallet_balance");

								// The value just cached is what gets compared, with 0 as the
								// fallback if the cache returns nothing.
								if (balance == null)
									balance = "0";

								try {

									if (money.compareTo(new BigDecimal(balance)) > 0)
										throw new IllegalArgumentException("You do not have enough money to give.");

									// Reached only after the balance check passes, so the PIN
									// screen opens with the amount validated earlier.
									sendMoney(mobileNumber, money);

								} catch (IllegalArgumentException IAEx) {

									AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this,"Error",IAEx.getMessage());

									if (builder != null && !isFinishing()) {
										builder.show();
									}

									Log.e("SendMoney", null, IAEx);
								} catch (Exception e) {

									// Any other failure here shows a generic message instead of
									// the exception text.
									AlertDialog.Builder builder = DialogUtils.createInfoDialogBuilder(this,"Error","Sorry an error occured. Please try again.");

									if (builder != null && !isFinishing()) {
										builder.show();
									}

									Log.e("SendMoney", null, e);
								}

							}else {

								retryUpdateWallet();
							}
						}else {

							retryUpdateWallet();
						}
					},

					error -> {

						retryUpdateWallet();
					});

		}catch (Exception e){

			e.printStackTrace();
		}
	}

	/** Asks for the balance again until three asks in all have failed; then the send stops. */
	private void retryUpdateWallet() {
		if (++balanceTries < 3) {
			updateWallet();
		} else {
			dismissDialog();
			DialogUtils.displayDialog(this, "Error", "Sorry an error occured. Please try again.");
		}
	}

	/**
	 * Scale is applied again so either caller's amount reaches the PIN screen as a two-decimal
	 * plain string: an input of "10" leaves here as "10.00", and toPlainString avoids exponent
	 * notation.
	 */
	private void sendMoney(String a_mobileNumber, BigDecimal amount) {

		amount = amount.setScale(2, RoundingMode.CEILING);

		Intent intent = new Intent(this, WalletPinActivity.class);
		intent.putExtra("toDo", "Send e-Money");
		intent.putExtra("recipient", a_mobileNumber);
		intent.putExtra("amount", amount.toPlainString());
		intent.putExtra("message",et_messageValue.getText().toString());
		// Started without a request code, so no result comes back here; the wallet broadcast
		// handled by Receiver closes this screen instead.
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {

		super.onActivityResult(reqCode, resultCode, data);

		// Runs for every result before the request code is examined.
		CliqqApp.activityResumed();

		Cursor c = null;

		switch (reqCode) {
			// Request code 0 carries a picked contact URI. Its number is normalized into the
			// field, focus moves to the amount, and the display name fills the nickname view; the
			// cursor is closed in finally on every path.
			case (0):

				if (resultCode == RESULT_OK) {
					try {
						Uri contactData = data.getData();

						if (contactData != null) {
							c = getContentResolver().query(contactData, null, null, null, null);
						}
						if (c != null && c.moveToFirst()) {

							int column = c.getColumnIndex(Phone.NUMBER);

							et_mobileNumber.setText(ContactUtils.normalizeMobileNumber(c.getString(column)));
							et_mobileNumber.clearFocus();
							et_points.requestFocus();
							int colName = c.getColumnIndex(Contacts.DISPLAY_NAME);
							tv_nickname.setText(c.getString(colName));
						}
					} catch (Exception e) {

					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
				break;

			case (1):

				if (RESULT_OK == resultCode) {

					// 0 means sign-in succeeded; a missing extra defaults to -1 and takes the
					// error branch.
					int message = data.getIntExtra("result", -1);

					if (message == 0) {

						AlertDialog.Builder mDialog = DialogUtils.createInfoDialogBuilder(this, "Success",
								"You are now signed in to your CLiQQ Wallet account.");

						if (mDialog != null && !isFinishing()) {

							String str = "OK";

							// Replaces any progress dialog with a non-cancelable one and fetches
							// the server balance fresh, so this path checks the live balance
							// rather than the cached one.
							DialogInterface.OnClickListener clickListener = (dialog, which) -> {

								if (!isFinishing()) {

									dismissDialog();
									progressDialog = null;
									progressDialog = ProgressDialog.show(this, "Sending CLiQQ e-Money",
											"Please wait while we try to send your CLiQQ e-Money to " + mobileNumber,
											true);

									progressDialog.setCancelable(false);

									// Reset so each sign-in gets three balance attempts.
									balanceTries = 0;
									updateWallet();
								}
							};

							mDialog.setNegativeButton(str, clickListener);
							mDialog.show();
						}

					} else {

						AlertDialog.Builder mDialog = DialogUtils.createInfoDialogBuilder(this, "Error",
								"Sorry an error occurred while signing in. Please sign in again.");

						if (mDialog != null && !isFinishing()) {

							mDialog.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Shows the passcode prompt again, which restarts the request
									// code 1 flow.
									signInAlertBuilder();
								}
							});

							mDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									dialog.dismiss();
								}
							});

							mDialog.show();
						}
					}
				}
				break;
		}
	}

	/**
	 * Refreshes the characters-left label after every edit of the message field.
	 */
	private final TextWatcher textwatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateCharactersLeft();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send_money);

		initializeAppBar(this);

		init();

		IntentFilter intentFilter = new IntentFilter("com.soldevex.loyalty.wallet");
		receiver = new Receiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				intentFilter);

		btn_send = findViewById(R.id.btn_send);

		// Tints the button while pressed and clears the tint on release; returning false lets the
		// click listener still fire.
		btn_send.setOnTouchListener((v, event) -> {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((ImageView) v).setColorFilter(ContextCompat.getColor(this, R.color.v12_ultra_light_gray),
						PorterDuff.Mode.MULTIPLY);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				((ImageView) v).setColorFilter(null);
			}
			return false;
		});

		btn_send.setOnClickListener(v -> {
			sendMoney();
		});

		// Starts disabled, and enableDisableButton only flips the state when it changes, so this
		// initial state matters.
		btn_send.setEnabled(false);

		et_mobileNumber = findViewById(R.id.et_mobileNumberValue);

		et_messageValue = findViewById(R.id.et_messageValue);
		tv_messageLabel = findViewById(R.id.tv_messageLabel);

		et_messageValue.addTextChangedListener(textwatcher);
		updateCharactersLeft();

		et_mobileNumber.setOnItemClickListener((arg0, view, position, arg3) -> {

			try {
				// The returned array holds the number at index 0 and the display name at index 1.
				String[] phoneInfo = ContactUtils.getPhoneName(arg0, position);
				String temp_mobileNumber = ContactUtils.normalizeMobileNumber(phoneInfo[0]);
				et_mobileNumber.setText(temp_mobileNumber);

				tv_nickname.setText(phoneInfo[1]);
				et_points.requestFocus();
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.grab_attention_slide_right_left);
				et_points.startAnimation(animation);

			} catch (Exception e) {

			}
		});

		et_mobileNumber.setOnClickListener(v -> et_mobileNumber.showDropDown());

		// This runs in onCreate even if init() already set adapters through showContacts; the
		// sections are then built again on a fresh MergeAdapter.
		setAdapters();

		// ContactUtils.isPhonebook decides from the touch event whether the touch is consumed.
		et_mobileNumber.setOnTouchListener((v, event) -> ContactUtils.isPhonebook(event, et_mobileNumber, this));

		et_mobileNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				enableDisableButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		tv_nickname = findViewById(R.id.tv_nicknameValue);

		et_points = findViewById(R.id.et_amountValue);
		et_points.setFilters(new InputFilter[] { new MoneyValueFilter(7, 2) });

		et_points.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// String.matches needs the whole text to match, so only an entry of exactly "0" or
				// exactly "." is cleared; "05" or "0.5" stays.
				if (et_points.getText().toString().matches("^0") || et_points.getText().toString().matches("^\\.")) {
					et_points.setText("");
				}

				enableDisableButton();
				et_points.requestFocus();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		et_mobileNumber.requestFocus();

		KeyboardUtils.hideKeyboard(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		if (KeyEvent.KEYCODE_ENTER == keyCode) {
			sendMoney();
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the grant results so PermissionsDispatcherUtils can run showContacts or skip
		// it.
		PermissionsDispatcherUtils.onRequestPermissionsResult(this, requestCode, grantResults);

	}

	@NeedsPermission({ Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS })
	public void showContacts() {

		try {

			ArrayList<Map<String, String>> people = new ArrayList<>();
			phoneContactsList = people;
			people = ContactUtils.PopulatePeopleList(this, people); // Gets list of mobile numbers and Display Names

			phoneContactsList = people;

			people = new ArrayList<>();
			recentContactsList = people;
			recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);

			ContactUtils.resolveContactNames(databaseHelper, this, new ResponseListenerAdapter<ArrayList<Contact>>() {
				@Override
				public void onReceiveResponse(ArrayList<Contact> contactsList) {
					recentContactsList = ContactUtils.PopulateRecentContacts(databaseHelper, recentContactsList);
					recentContactsAdapter.notifyDataSetChanged();
				}
			});

			setAdapters();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {

		super.onResume();

		// Shows the rationale deferred by init(); showRationaleDialog clears the flag once the
		// dialog appears.
		if (needPermission) {

			showRationaleForContact(new PermissionsDispatcherUtils.ShowContactsPermissionRequest(this),
					R.string.permission_details_contacts);
		}
	}

	/**
	 * Listens on the local "com.soldevex.loyalty.wallet" action and closes this screen only when
	 * the broadcast's "from" extra equals "transactionDetailsActivity".
	 */
	public class Receiver extends BroadcastReceiver {

		private Receiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("transactionDetailsActivity".equals(intent.getStringExtra("from"))) {
				finish();
			}
		}
	}

	@Override
	public void onStop() {

		super.onStop();

		// Cancels pending GetAccountRequest calls when the screen leaves view.
		CliqqAPI.cancel(GetAccountRequest.class, getApplicationContext());
	}

	@Override
	public void onDestroy() {

		// Unregistered before super.onDestroy, and nulled so a second call does nothing.
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}

		super.onDestroy();
	}
}
