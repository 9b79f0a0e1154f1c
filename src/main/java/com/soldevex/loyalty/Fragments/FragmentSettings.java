/*
 * Builds the settings screen, wires each row to an action, and on view creation starts a wallet
 * credential sequence through WalletCredentialsII. Replies come back through chained listeners:
 * inquirePinListener checks for a PIN, refreshRopcListener either continues to ropcListener or
 * retries, ropcListener fetches the TOTP key and server time, and errorListener handles failures
 * of those fetches by requesting the credential token again. The shared isSignedIn flag decides
 * whether the passcode row opens the PIN screen to change or to set a passcode. A cache reset, a
 * PIN screen result and the PIN inquiry all update that flag.
 */
package com.soldevex.loyalty.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.Fragments.main.FragmentTabHome;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.account.EditAddressActivity;
import com.soldevex.loyalty.screens.misc.AboutAppActivity;
import com.soldevex.loyalty.screens.misc.webUrlActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.WalletCredentialsII;
import com.soldevex.loyalty.screens.wallet.WalletPinActivity;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.RefreshROPCTokenRequest;
import com.soldevex.loyalty.tools.httprequest.response.HasPinResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.net.HttpURLConnection;

public class FragmentSettings extends DataFragment {

	/**
	 * Picks the WalletPinActivity mode. It is set true in onCreateView, by a PIN inquiry that
	 * finds a PIN and by a result of 0 from the PIN screen, and set false by a cache reset.
	 */
	private boolean isSignedIn;
	public FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

	private final Response.Listener<HasPinResponse> inquirePinListener = new Response.Listener<HasPinResponse>() {
		@Override
		public void onResponse(HasPinResponse response) {
			// If any field is null, both the flag and the passcode row stay as they are.
			if(response!=null && response.result!=null && response.hasPin!=null) {
				// Only when both result and hasPin are true is the flag set; otherwise the
				// passcode row is hidden and the flag keeps its earlier value.
				if (response.result && response.hasPin) {
					isSignedIn = true;
				} else {
					layout.findViewById(R.id.layout_change_passcode).setVisibility(View.GONE);
				}
			}
		}
	};

	private final Response.Listener<Object> refreshRopcListener = new Response.Listener<Object>() {
		@Override
		public void onResponse(Object response) {
			// Success arrives as the string "true". Any other value that is not a CliqqVolleyError
			// falls through both branches and is ignored.
			if(response.equals("true")){
				ropcListener.onResponse(true);
			} else if(response instanceof CliqqVolleyError) {
				CliqqVolleyError e = (CliqqVolleyError)response;
				// Replies can arrive after the fragment is detached or its activity is closing, so
				// nothing is done then.
				if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
					// A 401 sends the user to login. Any other status is logged and restarts the
					// whole wallet sequence with the same listeners, so each non-401 failure
					// triggers another full attempt.
					if(e.getResponseStatus()==HttpURLConnection.HTTP_UNAUTHORIZED){
						((CliqqActivity)getActivity()).escortUserToLogin(new BadAccessTokenException(getActivity()));
					} else {
						System.out.println(e.getResponseStatus() + " : " + e.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
						crashlytics.log(e.getResponseStatus() + " : " + e.getDialogMessage() + System.getProperty("line.separator") + "Please try again.");
						if (getHelper() != null && getContext() != null) {
							WalletCredentialsII.doWalletActivity(getHelper(), ropcListener, inquirePinListener, refreshRopcListener, getContext());
						}
					}
				}
			}
		}
	};

	private final Response.Listener<Boolean> ropcListener = new Response.Listener<Boolean>() {
		@Override
		public void onResponse(Boolean value) {
			if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
				// The Boolean value is never read: both true and false start the TOTP key and
				// server time fetches, whose failures go to errorListener.
				WalletCredentialsII.getTotpKey(getHelper(), errorListener, getContext());
				WalletCredentialsII.getServerTime(getContext(), errorListener);
			}
		}
	};

	@Override
	public @Nullable
	View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.activity_settings, container, false);
		initializeContentView();
		// Set before the wallet calls start, so an inquirePinListener response that arrives later
		// can update it.
		isSignedIn = true;
		// Without a database helper or context, the wallet sequence does not start and the flag
		// stays true.
		if (getHelper() != null && getContext() != null) {
			WalletCredentialsII.doWalletActivity(getHelper(), ropcListener, inquirePinListener, refreshRopcListener, getContext());
		}
		View.OnClickListener resetCacheListener = view -> {
			AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(getActivity(), "Reset Cache", "Are you sure you wish to clear your cache?\n\n" +
							"The rewards and news catalog will be reset. " +
							"Your account coupons and balances will be synchronized with the database.",
					(dialog, which) -> {
						crashlytics.log("The user reset his/her cache data.");
						// Keep login data, the default card and profile pictures across the reset
						String mobileNumber = CacheManager.getMobileNumber();
						String accessToken = CacheManager.getAccessToken();
						String cardNumber = CacheManager.get("default_rewards_card");
						String deviceId = CacheManager.getDeviceId();
						String[] profileNames = CacheManager.getAllProfiles();
						// The empty default keeps the restore loop below from running when there
						// are no profiles.
						String[] profilePictures = new String[0];
						if (profileNames != null) {
							// Pictures must be read before the reset because the reset removes
							// them; each index pairs a profile name with its picture.
							profilePictures = new String[profileNames.length];
							for (int i = 0; i < profileNames.length; i++) {
								profilePictures[i] = CacheManager.getProfilePicture(profileNames[i]);
							}
						}
						// Everything read above is written back after the wipe. Values not read
						// beforehand, such as catalog data, are lost.
						CacheManager.reset();
						CacheManager.setDeviceId(deviceId);
						CacheManager.setMobileNumber(mobileNumber);
						CacheManager.setAccessToken(accessToken);
						CacheManager.put("default_rewards_card", cardNumber);
						if (profileNames != null) {
							for (int i = 0; i < profileNames.length; i++) {
								CacheManager.setProfilePicture(profileNames[i], profilePictures[i]);
							}
						}
						// Clears every database table except the account table, so the account
						// survives while rewards and news are refetched.
						getHelper().clearAllExceptAccountTable();
						Snackbar.make(view, "The cache data was cleared.", Snackbar.LENGTH_SHORT).show();
						// Static flag read by the home tab, marking the cached barcode as stale
						// after the reset.
						FragmentTabHome.IsBarcodeInvalid = true;
						// After a reset, the next passcode tap opens the PIN screen in set mode.
						isSignedIn = false;
					});
			// DialogUtils may return null, in which case the tap does nothing.
			if (builder != null) {
				builder.show();
			}
		};
		View resetCacheLayout = layout.findViewById(R.id.layout_resetCache);
		resetCacheLayout.setOnClickListener(resetCacheListener);
		layout.findViewById(R.id.layout_changeMobileNumber).setOnClickListener((View view) -> {
			try {
				if(getActivity() != null) {
					Dialog dialog = DialogUtils.createInfoDialog(getActivity(), "Change Mobile Number", getActivity().getString(R.string.change_mobile_number_info));
					if (dialog != null) {
						dialog.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		layout.findViewById(R.id.layout_change_passcode).setOnClickListener((view) -> {
			if (isSignedIn) {
				Intent intent = new Intent(getActivity(), WalletPinActivity.class);
				intent.putExtra("toDo", "change passcode");
				startActivityForResult(intent, 1);
			} else {
				Intent intent = new Intent(getActivity(), WalletPinActivity.class);
				intent.putExtra("toDo", "set passcode");
				startActivityForResult(intent, 1);
			}
		});
		// The feedback row is hidden and gets no click handler.
		layout.findViewById(R.id.layout_sendFeedback).setVisibility(View.GONE);
		layout.findViewById(R.id.layout_edit_address).setOnClickListener((view) -> startActivity(new Intent(getActivity(), EditAddressActivity.class)));
		layout.findViewById(R.id.layout_faq).setOnClickListener((view) -> {
			Intent intent = new Intent(getActivity(), webUrlActivity.class);
			intent.putExtra("urlPath", "FAQ_PAGE");
			startActivity(intent);
		});
		layout.findViewById(R.id.layout_aboutTheApp).setOnClickListener((view) -> startActivity(new Intent(getActivity(), AboutAppActivity.class)));
		layout.findViewById(R.id.layout_tac).setOnClickListener((view) -> {
			Intent intent = new Intent(getActivity(), webUrlActivity.class);
			intent.putExtra("urlPath", "TERMS_AND_CONDITIONS");
			startActivity(intent);
		});
		layout.findViewById(R.id.layout_logOut).setOnClickListener((view) -> {
			try {
				AlertDialog.Builder builder = DialogUtils.createYesCancelDialog(getActivity(), "Sign out",
						"Are you sure you wish to sign out?", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								crashlytics.log("The user decided to log out.");
								// The cast assumes the host activity is a CliqqActivity.
								if(getActivity() != null)
									AccountManager.logOut((CliqqActivity) getActivity(), null);
							}
						});
				if (builder != null) {
					builder.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		return layout;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CliqqApp.activityResumed();
		switch (requestCode) {
			case 1:
				if(Activity.RESULT_OK == resultCode) {
					// A missing extra gives -1 and counts as a failure. Example: 0 calls
					// ropcListener(true) and sets the flag; -1 or 2 calls ropcListener(false).
					// Because ropcListener ignores its argument, both paths fetch the TOTP key and
					// server time.
					int result = data.getIntExtra("result", -1);
					// A result of 0 counts as success. The token step runs again and the next
					// tap opens the PIN screen in change mode.
					if (result == 0) {
						ropcListener.onResponse(true);
						isSignedIn = true;
					} else {
						ropcListener.onResponse(false);
					}
				}
				break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels outstanding RefreshROPCTokenRequest calls through CliqqAPI when the screen
		// stops. Replies that still arrive are caught by the listeners' own isAdded checks.
		CliqqAPI.cancel(RefreshROPCTokenRequest.class, getContext());
	}

	/**
	 * Handles failures of the TOTP key and server time fetches. A 401 sends the user to login, but
	 * only if the host is a CliqqActivity. Any other CliqqVolleyError requests the credential
	 * token again and re-enters the chain at refreshRopcListener. Errors of any other type are
	 * only printed.
	 */
	private final Response.ErrorListener errorListener = (VolleyError error) -> {
		if (error instanceof CliqqVolleyError) {
			CliqqVolleyError cliqqError = (CliqqVolleyError) error;
			if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
				if (cliqqError.getResponseStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					if(getActivity() instanceof CliqqActivity)
						((CliqqActivity) getActivity()).escortUserToLogin(new BadAccessTokenException(getActivity()));
				} else {
					try {
						if (getActivity() != null && !getActivity().isFinishing()) {
							DatabaseHelper helper = getHelper();
							// The fragment's state is checked again after fetching the helper, so
							// the retry starts only while the activity is still live.
							if (isAdded() && helper != null && getActivity() != null && !getActivity().isFinishing()) {
								WalletCredentialsII.getCredentialToken(helper, inquirePinListener, refreshRopcListener, getActivity());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			error.printStackTrace();
		}
	};
}
