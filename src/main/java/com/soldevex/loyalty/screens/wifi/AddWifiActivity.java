/*
 * Converts loyalty points into WiFi credits. The user steps a point count between 1 and 49, and
 * updateViews shows the matching MB amount and cost. Convert runs purchaseData (validation, then a
 * confirmation dialog), then topup, which shows a progress dialog and posts the top-up request. A
 * handled response goes to topUplistener, which refreshes the account; its Done callback inquires
 * current data and then starts VerifyWifiConnectionTask, which can end in continueSuccess showing
 * the success dialog. Each step shares the progressDialog field and dismisses it on its failure
 * branches.
 */
package com.soldevex.loyalty.screens.wifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Exceptions.InsufficientFundsException;
import com.soldevex.loyalty.Exceptions.NoNetworkResponseException;
import com.soldevex.loyalty.Exceptions.NonZeroArgumentException;
import com.soldevex.loyalty.Fragments.card.FragmentWifiCard;
import com.soldevex.loyalty.Fragments.dialogs.BreakdownDialog;
import com.soldevex.loyalty.Fragments.dialogs.ContactUsDialog;
import com.soldevex.loyalty.Fragments.factory.FragmentBreakdownBuilder;
import com.soldevex.loyalty.Fragments.utils.FragmentBreakdown;
import com.soldevex.loyalty.Listeners.Done;
import com.soldevex.loyalty.Listeners.DontCareWhenDone;
import com.soldevex.loyalty.Listeners.RefreshAccountListener;
import com.soldevex.loyalty.Listeners.RefreshWifiListener;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.Models.facade.Wifi;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.Utils.NetcoreUtils;
import com.soldevex.loyalty.screens.utils.DataActivity;
import com.soldevex.loyalty.service.ClevertapErrorHandlerService;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.RepeatListener;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.TopupRequest;
import com.soldevex.loyalty.tools.httprequest.response.InquireCurrentDataResponse;
import com.soldevex.loyalty.tools.httprequest.response.WifiTopupResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.HashMap;

public class AddWifiActivity extends DataActivity {

	/**
	 * Static and shared by every instance; only the auto sign-in path in topUplistener logs or
	 * records through it.
	 */
	public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
	private TextView tv_purchasePoints, tv_purchaseData, tv_pointsLabel;
	private FragmentWifiCard fragmentWifiCard;
	private FragmentBreakdown fragmentBreakdown;
	/**
	 * Number of points to convert; the step buttons keep it within 1 to 49, and purchaseData still
	 * rejects zero before spending anything.
	 */
	private int addedPoints = 1;
	/**
	 * Null until the first topup call creates it, which is why every dismiss site checks for null
	 * first.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Passed to the top-up request as both its success and error listener, so both outcomes of one
	 * request arrive here.
	 */
	private final ResponseListenerAdapter<WifiTopupResponse> topupListener = new ResponseListenerAdapter<WifiTopupResponse>() {
		@Override
		public void onReceiveErrorResponse(VolleyError volleyError) {
			if (progressDialog != null && !isFinishing()) {
				progressDialog.dismiss();
			}
			// Extra detail is appended only for a CliqqVolleyError that has a dialog message and a
			// status other than -1, as the error's string after a blank line.
			String dialogMessage = "For some reason, you were not able add WiFi Credits to your account. ";
			if (volleyError instanceof CliqqVolleyError) {
				CliqqVolleyError error = (CliqqVolleyError) volleyError;
				if (error.getDialogMessage() != null &&
						error.getResponseStatus() != -1) {
					dialogMessage += "\n\n" + volleyError;
				}

				// Three known dialog messages map to the analytics error types connection_timeout,
				// down_server and internet_connection. Other messages send no event. Each event
				// carries the points and points times 20, so 3 points sends "3" and "60".
				if ("Timeout for connection exceeded".equalsIgnoreCase(error.getDialogMessage())) {
					ClevertapErrorHandlerService.clevertapEventErrorHandler("Wifi_Add_mb_Error", "Timeout for connection exceeded",
							"connection_timeout", null, null, String.valueOf(addedPoints),
							String.valueOf((addedPoints) * 20), null, null, null,
							null, getApplicationContext());
				} else if ("Sorry an error occured. Please try again.".equalsIgnoreCase(error.getDialogMessage())) {
					ClevertapErrorHandlerService.clevertapEventErrorHandler("Wifi_Add_mb_Error", "Sorry an error occured. Please try again.",
							"down_server", null, null, String.valueOf(addedPoints),
							String.valueOf((addedPoints) * 20), null, null, null,
							null, getApplicationContext());
				} else if (error.getDialogMessage() != null && error.getDialogMessage().contains("The network request failed. This might be caused by a down server, " +
						"an unavailable endpoint, or no internet connection.")) {
					ClevertapErrorHandlerService.clevertapEventErrorHandler("Wifi_Add_mb_Error",
							error.getDialogMessage(),
							"internet_connection", null, null, String.valueOf(addedPoints),
							String.valueOf(addedPoints * 20), null, null, null,
							null, getApplicationContext());
				}
			}

			// createInfoDialog can return null, so the failure dialog is shown only when one was
			// built.
			Dialog dialog = DialogUtils.createInfoDialog(AddWifiActivity.this, "Add WiFi Credits failed", dialogMessage);
			if (dialog != null) dialog.show();
		}

		@Override
		public void onReceiveResponse(WifiTopupResponse response) {
			try {
				// A CliqqException from validation or handling goes to the first catch and is
				// shown to the user; any other exception only dismisses the progress dialog and is
				// printed.
				NoNetworkResponseException.validate(AddWifiActivity.this, "Add WiFi Credits", response);

				// When handling succeeds the progress dialog is left up, because the account
				// refresh chain started by topUplistener dismisses it later.
				if (response.handle(AddWifiActivity.this)) {
					topUplistener(response);
				} else if (progressDialog != null && !isFinishing()) {
					progressDialog.dismiss();
				}
			} catch (CliqqException e) {
				if (progressDialog != null && !isFinishing()) {
					progressDialog.dismiss();
				}
				DialogUtils.displayDialog(AddWifiActivity.this, e);
			} catch (Exception e) {
				if (progressDialog != null && !isFinishing()) {
					progressDialog.dismiss();
				}
				e.printStackTrace();
			}
		}
	};


	/**
	 * Tracks a successful conversion of points to WiFi credits.
	 */
	private void clevertapEventHandler(int points, int wifi) {
		// The converted MB arrives as points times 20 from continueSuccess, so 2 points records 2
		// and 40.
		HashMap<String, Object> profileUpdate = new HashMap<>();
		profileUpdate.put("points_converted", points);
		profileUpdate.put("mb_converted", wifi);

		NetcoreUtils nc = new NetcoreUtils();
		nc.trackEvent("Wifi_Add_mb_new", profileUpdate);
	}

	/**
	 * Assigned in topUplistener before the account refresh is requested, because the done callback
	 * below reads it when the data inquiry answers.
	 */
	private RefreshWifiListener wifiDetails;
	/**
	 * Runs after the account refresh. done() inquires current data, while error() skips the
	 * inquiry. Every path ends by starting VerifyWifiConnectionTask, whose flag tells whether the
	 * data inquiry succeeded.
	 */
	private final Done doneRefreshAccountListener = new Done() {
		@Override
		public void done() {
			ResponseListenerAdapter<InquireCurrentDataResponse> responseListener = new ResponseListenerAdapter<InquireCurrentDataResponse>() {
				@Override
				public void onReceiveResponse(InquireCurrentDataResponse response) {
					wifiDetails.onResponse(response);

					// Next, verify that you are still connected to Wifi.
					new VerifyWifiConnectionTask(AddWifiActivity.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

				@Override
				public void onReceiveErrorResponse(VolleyError volleyError) {
					new VerifyWifiConnectionTask(AddWifiActivity.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			};

			// The same anonymous listener serves as both success and error callback for the
			// inquiry.
			CliqqAPI.getInstance(AddWifiActivity.this.getApplicationContext()).inquireCurrentData(responseListener, responseListener);
		}

		@Override
		public void error(int errorCode) {
			// Finally, finish this task even when an error was encountered, by verifying if you are still connected to WiFi.
			new VerifyWifiConnectionTask(AddWifiActivity.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	/**
	 * Static and holding the activity only through a WeakReference, so a pending check does not
	 * keep a closed screen in memory. isSuccess records whether the data inquiry succeeded.
	 */
	public static class VerifyWifiConnectionTask extends AsyncTask<Void, Void, Boolean> {
		private WeakReference<AddWifiActivity> activityReference;
		private Boolean isSuccess;

		public VerifyWifiConnectionTask(AddWifiActivity context, Boolean success) {
			this.activityReference = new WeakReference<>(context);
			this.isSuccess = success;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				return WifiManager.isConnectedToWifi(activityReference.get()) &&
						WifiManager.isConnectedToInternet(activityReference.get());
			} catch (Exception e) { e.printStackTrace(); }
			return null;
		}

		@Override
		public void onPostExecute(Boolean success) {
			// onPostExecute runs on the UI thread; the activity is only weakly held, so if it has
			// already been collected get() returns null and the task stops here.
			if (activityReference.get() == null || activityReference.get().isFinishing())
				return;
			try {
				if (success != null && success) {
					// Connected: fetch live usage. A response containing a chap-id, chap-challenge
					// or gw_id marker triggers a sign-in whose outcome is ignored. The second
					// callback stamps the update time and shows the success dialog.
					WifiManager.getWifiDataUsage(response -> {
						if (response.contains("chap-id") || response.contains("chap-challenge")) {
							WifiManager.connect(new DontCareWhenDone(), activityReference.get());
						} else if (response.contains("gw_id")) {
							WifiManager.connect(new DontCareWhenDone(), activityReference.get());
						}
					}, totalUsage -> {
						try {
							CacheManager.timestamp("wifi_last_updated");
							activityReference.get().continueSuccess();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}, activityReference.get());
				} else if (success != null) {
					// Not connected: estimate the balance from the cached data usage.
					String totalDataUsage = CacheManager.get("wifi_data_usage");
					if (totalDataUsage == null) {
						totalDataUsage = "0";
					}

					BigDecimal clientBentoLimitInBytes = Wifi.getDownloadLimit(activityReference.get().getHelper());
					BigDecimal currentUsage = new BigDecimal(totalDataUsage);
					BigDecimal clientBentoRemainingBytes = clientBentoLimitInBytes.subtract(currentUsage);
					//If your current usage exceeds the maximum data limit for the Bento plan you are currently on,
					//then we'll assume that your WiFi balance displays 0.
					if (clientBentoRemainingBytes.compareTo(BigDecimal.ZERO) < 0) {
						clientBentoRemainingBytes = BigDecimal.ZERO;
					}
					CacheManager.put("wifi_balance", clientBentoRemainingBytes.toPlainString());

					// The last-updated timestamp is written on this path only when the data
					// inquiry succeeded, since the balance is otherwise only an estimate.
					if (isSuccess) {
						CacheManager.timestamp("wifi_last_updated");
					}
					activityReference.get().continueSuccess();
				} else {
					//We were unable to verify if we are actually connected to WiFi or not.
					if (activityReference.get().progressDialog != null && activityReference.get().progressDialog.isShowing()
							&& !activityReference.get().isFinishing())
						activityReference.get().progressDialog.dismiss();
				}
			} catch (Exception e) {
				// If any branch above throws, the progress dialog is still dismissed so the user
				// is not left waiting on it.
				if (activityReference.get().progressDialog != null && activityReference.get().progressDialog.isShowing()
						&& !activityReference.get().isFinishing())
					activityReference.get().progressDialog.dismiss();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the success text, for example "1 point to 20" or "3 points to 60". It adds the auto
	 * sign-in note when the wifi_preference config reads "true" (Boolean.valueOf ignores case) and
	 * the device is on WiFi.
	 */
	private void continueSuccess() {
		try {
			String pluralization = addedPoints > 1 ? "points" : "point";
			String message = "You have successfully converted " + addedPoints + " " + pluralization + " to " +
					(addedPoints * 20) + " WiFi Credits.";

			clevertapEventHandler(addedPoints, (addedPoints * 20));

			boolean autoLogin = Boolean.valueOf(getHelper().getConfig("wifi_preference"));
			if (autoLogin && WifiManager.isConnectedToWifi(this)) {
				message += " You will be logged in to CLiQQ WiFi when you close this message.";
			}
			AlertDialog.Builder dialog = DialogUtils.createInfoDialogBuilder(this,
					"Successfully added WiFi Credits", message);
			if (dialog != null) {
				// Not null here: this method is reached only through the chain that topup starts
				// after creating the progress dialog.
				progressDialog.dismiss();
				// Closing the success dialog refreshes the WiFi card so the new balance shows.
				dialog.setOnDismissListener(dialog1 -> runOnUiThread(() -> {
					layout_swipeRefreshLayout.setRefreshing(true);
					fragmentWifiCard.onRefresh();
					layout_swipeRefreshLayout.setRefreshing(false);
				})).show();
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	private void purchaseData() {
		try {
			//Validation
			if (addedPoints == 0)
				throw new NonZeroArgumentException(this, "number of points");
			// The shortfall passed on is the points wanted minus the points held, so asking for 5
			// with 3 available reports 2.
			if (Rewards.getTotalPoints(getHelper()).intValue() < addedPoints) {
				ClevertapErrorHandlerService.clevertapEventErrorHandler("Wifi_Add_mb_Error", "Timeout for connection exceeded",
						"connection_timeout", null, null, String.valueOf(addedPoints),
						String.valueOf((addedPoints) * 20), null, null, null,
						null, getApplicationContext());
				throw new InsufficientFundsException(this, InsufficientFundsException.FundsType.Points,
						addedPoints - Rewards.getTotalPoints(getHelper()).intValue());
			}

			BreakdownDialog breakdown = new BreakdownDialog();
			breakdown.addCost("Cost", String.valueOf(addedPoints));
			breakdown.setDialogTitle("Add WiFi credits");
			breakdown.setPaymentType("Points");
			breakdown.setDialogMessage("Are you sure you wish to use " +
					addedPoints + " point(s) to convert to " +
					(addedPoints * Wifi.CONVERSION_RATE.intValue()) + " MB WiFi load?");
			// The top-up starts only on confirmation; dismissAllowingStateLoss lets the dialog
			// close even if the activity state was already saved.
			breakdown.setOkListener((view) -> {
				topup();
				breakdown.dismissAllowingStateLoss();
			});
			breakdown.show(getSupportFragmentManager(), "Add WiFi Credits");
		} catch (CliqqException e) {
			DialogUtils.displayDialog(this, e);
		} catch (Exception e) {
			// Any non-Cliqq failure shows its message in a Snackbar anchored on the points label.
			Snackbar.make(tv_pointsLabel, e.getMessage(), Snackbar.LENGTH_LONG).show();
		}
	}

	private void topUplistener(WifiTopupResponse response) {
		try {
			NoNetworkResponseException.validate(this, "Add WiFi Credits", response);

			if (response.handle(this)) {
				DatabaseHelper helper = getHelper();

				// This must happen before getAccountDetails, because doneRefreshAccountListener
				// dereferences wifiDetails once the refresh completes.
				wifiDetails = new RefreshWifiListener(null, helper);

				//Refresh your account details to reflect the same amount of points that you have.
				RefreshAccountListener refreshAccountListener = new RefreshAccountListener(helper, doneRefreshAccountListener);
				CliqqAPI.getInstance(getApplicationContext()).getAccountDetails(refreshAccountListener, refreshAccountListener);

				boolean autoLogin = Boolean.valueOf(helper.getConfig("wifi_preference"));
				// Auto sign-in runs alongside the refresh chain. Success shows a toast and failure
				// is only recorded, so neither affects the success dialog.
				if (autoLogin && WifiManager.isConnectedToWifi(this)) {

					crashlytics.log("The user recently just added WiFi credits. Since the user wants to " +
							"auto-sign in to WiFi, now attempting to sign in.");

					WifiManager.connect(new Done() {
						@Override
						public void done() {
							Toast.makeText(AddWifiActivity.this, "You were successfully connected to CLiQQ WiFi.",
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void error(int errorCode) {
							crashlytics.recordException(new Exception("The user could not be logged in to CLiQQ WiFi."));
						}
					}, this);
				}
			} else {
				if (progressDialog != null && !isFinishing())
					progressDialog.dismiss();
			}
		} catch (CliqqException e) {
			if (progressDialog != null && !isFinishing())
				progressDialog.dismiss();
			DialogUtils.displayDialog(this, e);
		} catch (Exception e) {
			if (progressDialog != null && !isFinishing())
				progressDialog.dismiss();
			e.printStackTrace();
		}
	}

	private void topup() {
		// Stored in the field so the listeners and the verification task can dismiss it when the
		// chain ends.
		progressDialog = ProgressDialog.show(this, "Adding WiFi Credits",
				"Please wait while we try to add WiFi credits to your account.");
		progressDialog.show();

		// The request carries the current addedPoints; topupListener handles both its result and
		// its error.
		CliqqAPI.getInstance(getApplicationContext()).topup(addedPoints, topupListener, topupListener);
	}


	private void updateViews() {
		// The MB shown is points times the conversion rate, so it follows every step of the
		// buttons.
		int addedPointsWifi = this.addedPoints * Wifi.CONVERSION_RATE.intValue();
		tv_purchaseData.setText(String.valueOf(addedPointsWifi));

		String points = "" + this.addedPoints;
		tv_purchasePoints.setText(points);
		// The label is singular only at exactly one point.
		if (this.addedPoints > 1) {
			tv_pointsLabel.setText("PTS");
		} else {
			tv_pointsLabel.setText("PT");
		}

		fragmentBreakdown.addCost("Cost", String.valueOf(addedPoints));
		fragmentBreakdown.update();
	}

	/**
	 * The fragment is tagged with its simple class name and replaces whatever occupied the frame.
	 * Nothing is committed once the activity is finishing.
	 */
	public void addFragment(Fragment fragment, int frameId) {
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(frameId, fragment, fragment.getClass().getSimpleName());
			if (!isFinishing())
				transaction.commitAllowingStateLoss();
		} catch (Exception e) { e.printStackTrace(); }
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi);

		Button btn_add = ((Button) findViewById(R.id.btn_addPts));
		if (btn_add != null) {
			// Holding a button repeats the step. The bounds checks keep addedPoints from 1 to 49
			// and refresh the views only when the value actually changes.
			btn_add.setOnTouchListener(new RepeatListener(400, 100, (v) -> {
				if (addedPoints < 49) {
					addedPoints += 1;
					updateViews();
				}
			}));
		}

		Button btn_deduct = ((Button) findViewById(R.id.btn_deductPts));
		if (btn_deduct != null) {
			btn_deduct.setOnTouchListener(new RepeatListener(400, 100, (v) -> {
				if (addedPoints > 1) {
					addedPoints -= 1;
					updateViews();
				}
			}));
		}

		tv_purchaseData = findViewById(R.id.tv_purchaseData);
		tv_purchasePoints = findViewById(R.id.tv_purchasePoints);
		tv_pointsLabel = findViewById(R.id.tv_pointsLabel);

		FragmentBreakdownBuilder fragmentBreakdownBuilder = FragmentBreakdownBuilder.create();
		fragmentBreakdownBuilder.setType("Points");
		fragmentBreakdownBuilder.addCost("Cost", "0");
		// Starts with a cost of "0"; updateViews in onResume sets the real cost before the screen
		// is used.
		fragmentBreakdown = fragmentBreakdownBuilder.build(getSupportFragmentManager());

		fragmentWifiCard = new FragmentWifiCard();
		fragmentWifiCard.setswipeRefreshLayout(layout_swipeRefreshLayout);

		ContactUsDialog contactUs = new ContactUsDialog();

		addFragment(fragmentWifiCard, R.id.layout_wifi_balance);
		addFragment(contactUs, R.id.layout_contact_us);

		Button btn_purchase = (Button) findViewById(R.id.btn_convert);
		btn_purchase.setOnClickListener(v -> purchaseData());

		initializeAppBar(this);

		// Pull-to-refresh is delegated to the WiFi card fragment.
		layout_swipeRefreshLayout.setOnRefreshListener(fragmentWifiCard);
	}

	@Override
	public void onDestroy() {
		// The progress dialog is dismissed here so it cannot outlive the screen.
		if (progressDialog != null)
			progressDialog.dismiss();
		// Pending top-up and account requests are cancelled only when the screen is destroyed, so
		// a top-up chain still ends (and dismisses its progress dialog) while the screen is stopped.
		CliqqAPI.cancel(GetAccountRequest.class, getApplicationContext());
		CliqqAPI.cancel(TopupRequest.class, getApplicationContext());
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the screen reloads the WiFi balance and redraws the point selector from
		// the retained addedPoints.
		runOnUiThread(() -> {
			layout_swipeRefreshLayout.setRefreshing(true);
			fragmentWifiCard.onRefresh();
			layout_swipeRefreshLayout.setRefreshing(false);
		});
		updateViews();
	}
}
