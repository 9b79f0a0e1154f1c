/*
 * Shows the home tab: it inflates the layout, adds the rewards card, payment buttons and barcode
 * child fragments, and on each resume starts a refresh when an account or a cached mobile number
 * exists. A refresh starts a background barcode poll, checks the offer and shop catalogs (fetching
 * and storing a catalog only when its count is zero), and checks connectivity. When the device is
 * online, it opens a daily-deals dialog and runs a content refresh that also checks the app
 * version, which rewrites cached button flags and may prompt an update. The swipe spinner stops
 * once setRefreshed has seen all three sections, or through a 20-second fallback. The background
 * tasks are static and reach the fragment only through weak references; onPause cancels the two
 * stored tasks and onStop cancels pending network requests.
 */
package com.soldevex.loyalty.Fragments.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Adapters.ResponseListenerAdapter;
import com.soldevex.loyalty.CliqqApp;
import com.soldevex.loyalty.Exceptions.BadAccessTokenException;
import com.soldevex.loyalty.Exceptions.CliqqException;
import com.soldevex.loyalty.Fragments.DataFragment;
import com.soldevex.loyalty.Fragments.card.FragmentPaymentButtonsCard;
import com.soldevex.loyalty.Fragments.card.FragmentRewardsCard;
import com.soldevex.loyalty.Fragments.dialogs.DailyDealsDialog;
import com.soldevex.loyalty.Fragments.utils.FragmentBarcode;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Lists.CliqqShopItem;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.balances.Balance;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.Models.facade.Rewards;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.account.EditProfileActivity;
import com.soldevex.loyalty.screens.rewards.CliqqRewardsActivity;
import com.soldevex.loyalty.screens.rewards.RewardsCatalogActivity;
import com.soldevex.loyalty.screens.utils.CliqqActivity;
import com.soldevex.loyalty.screens.utils.VersionUtils;
import com.soldevex.loyalty.service.DeviceIdCheckerService;
import com.soldevex.loyalty.service.LogHandlerService;
import com.soldevex.loyalty.tools.DialogUtils;
import com.soldevex.loyalty.tools.WifiManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.everydaywifi.EverydayWiFiBroadcastReceiver;
import com.soldevex.loyalty.tools.httprequest.CliqqAPI;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.error.CliqqVolleyError;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetCliqqShopCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetRewardsCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.requests.version.GetAppVersionRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.InquireCurrentDataRequest;
import com.soldevex.loyalty.tools.httprequest.response.AppVersionResponse;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.OfferResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.sql.SQLException;

/**
 * layout, layout_swipeRefreshLayout, getHelper, addFragment and initializeContentView are not
 * declared here and come from DataFragment or its ancestors.
 */
public class FragmentTabHome extends DataFragment {

	/**
	 * Rewards card child; RefreshContentTask asks it to refresh, and when it is null marks the
	 * "rewards" section done directly.
	 */
	private FragmentRewardsCard fragmentRewards;

	/**
	 * Static, so it is shared by every instance; setBarcode resets it to false, and the barcode
	 * poll can only stop on its own while it is false.
	 */
	public static boolean IsBarcodeInvalid;

	/**
	 * Both tasks are kept so onPause can cancel them; each refresh overwrites the reference with
	 * the newest task.
	 */
	private AsyncTask<Void, Void, Void> asyncTaskForBarcode;
	private AsyncTask<Void, Void, Boolean> asyncTaskForDailyDeals;
	public CliqqApp cliqqApp;
	/**
	 * Used once in onCreateView to read a device id for the cache.
	 */
	public DeviceIdCheckerService idCheckerService = new DeviceIdCheckerService();

	/**
	 * The three section flags that setRefreshed collects; queryCatalogs clears the two catalog
	 * flags and RefreshContentTask clears this one before each round.
	 */
	private boolean rewardsCardRefreshed;
	private boolean rewardsCatalogRefreshed;
	private boolean cliqqShopCatalogRefreshed;

	/**
	 * Replaced on each online CheckDailyDealsTask after the previous one is dismissed; onDestroy
	 * dismisses it and its progress.
	 */
	private DailyDealsDialog dailyDealsDialog;

	/**
	 * Assigned as a side effect of the errorListener initializer below, so it is non-null from
	 * construction on.
	 */
	public FirebaseCrashlytics crashlytics;

	// Records request errors in Crashlytics
	private final Response.ErrorListener errorListener = (crashlytics = FirebaseCrashlytics.getInstance())::recordException;

	public FragmentTabHome() {
		super();
	}

	/**
	 * Cache key under which the server-reported app version is stored.
	 */
	private static final String APP_VERSION_CHECKED = "app_version_checked";
	/**
	 * Values written to the button status cache; only DISABLED switches a button off.
	 */
	private static final String ENABLED = "TRUE";
	private static final String DISABLED = "FALSE";

	/**
	 * The Boolean result is ignored; any result refreshes content without the version check, so
	 * the dialog cannot trigger another update prompt.
	 */
	private final Response.Listener<Boolean> dailyDealsListener = result -> refreshContent(false);

	/**
	 * Everything is in one outer try so a failure is recorded instead of crashing, but
	 * setButtonsUI and setBarcode still run afterwards and layout is returned as it stands.
	 */
	@Override
	public android.view.View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) {

		try {
			// layout must be assigned before initializeContentView and every findViewById below.
			layout = inflater.inflate(R.layout.fragment_tab_home, container, false);
			initializeContentView();

			try {
				android.content.Context context = getActivity();
				if (context != null) {
					// Left null when the fragment is not attached; onResume checks it before use.
					cliqqApp = ((CliqqApp)context.getApplicationContext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				String device_id = idCheckerService.getIMEI(FacebookSdk.getApplicationContext());
				// Only the first non-null id is cached; a cached id is never overwritten here.
				if (device_id != null && null == CacheManager.getDeviceId()) {
					CacheManager.setDeviceId(device_id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			View view = layout.findViewById(R.id.fragment_barcode);
			// Tapping the barcode area opens the rewards catalog rather than acting on the barcode
			// itself.
			view.setOnClickListener(v -> {
				Intent intent = new Intent(getActivity(), RewardsCatalogActivity.class);
				if (getActivity() != null) {
					getActivity().startActivity(intent);
				}
			});
			view.setClickable(true);
			TextView tv_barcodeTip = layout.findViewById(R.id.tv_barcodeTip);
			String greeting = CacheManager.get("greeting");
			// Without a cached greeting the tip keeps the text from the layout.
			if(greeting != null) {
				tv_barcodeTip.setText(greeting);
			}

			// Flag the refresh
			layout_swipeRefreshLayout.setOnRefreshListener(() -> {
				// Respond to failure
				try {
					// When the network check throws a CliqqException, refresh is skipped, the
					// spinner is stopped by hand and the error is shown in a dialog.
					CliqqApp.ensureNetworkIsAvailable(getActivity(), "REFRESH ACCOUNT");
					refresh();
				} catch (CliqqException e) {
					layout_swipeRefreshLayout.setRefreshing(false);
					DialogUtils.displayDialog(getActivity(), e);
				}
			});
			// The spinner scales in and travels from offset 0 down to 350 pixels.
			layout_swipeRefreshLayout.setProgressViewOffset(true, 0, 350);

			try {
				fragmentRewards = new FragmentRewardsCard();
				// The card shares this fragment's swipe layout so it can control the same spinner.
				fragmentRewards.setswipeRefreshLayout(layout_swipeRefreshLayout);		
				fragmentRewards.setOnClickListener(v -> startActivity(new Intent(getActivity(), CliqqRewardsActivity.class)));
				addFragment(fragmentRewards, R.id.layout_cliqq_rewards);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Button btn_update = layout.findViewById(R.id.btn_update);
			// Opens the store page for this app's own package through the market scheme; when no
			// app can handle that intent, the web page is opened instead, and any other failure is
			// only recorded.
			btn_update.setOnClickListener(v -> {
				String packageName;
				try {
					if (getActivity() != null) {
						packageName = getActivity().getPackageName();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
						startActivity(i);
					} else {
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://www.store-home.example/"));
						startActivity(i);
					}
				} catch (android.content.ActivityNotFoundException ex) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.store-home.example/"));
					startActivity(i);
				} catch (Exception e1) {
					crashlytics.recordException(e1);
				}
			});

		} catch (Exception e) {
			crashlytics.recordException(e);
			e.printStackTrace();
		}

		// Runs after the try so the buttons and barcode are attempted even when part of the setup
		// above failed.
		setButtonsUI();	
		setBarcode();

		return layout;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode 100 with result 200 shows a success dialog, using an empty email when none
		// is stored; 100 with RESULT_OK opens the profile editor to change the email; all other
		// results only go to super.
		CliqqApp.activityResumed();
		if (requestCode == 100 && resultCode == 200) {
			// Email has been re-verified
			Account account = AccountManager.getInstance(getHelper());
			String email = ((account != null && account.getEmail() != null) ? account.getEmail() : "");
			DialogUtils.displayDialog(getActivity(), "Successfully Verified Email Address", "You have successfully verified your email address " + email + ".");
		} else if (requestCode == 100 && resultCode == android.app.Activity.RESULT_OK) {
			// Send the user to change their email address
			Intent intent = new Intent(getActivity(), EditProfileActivity.class);
			intent.putExtra("purpose", "changeEmail");
			startActivity(intent);
		}
			
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelling stops the barcode poll loop at its next isCancelled check, and AsyncTask then
		// skips onPostExecute.
		if (asyncTaskForBarcode != null) {
			asyncTaskForBarcode.cancel(true);
		}

		if (asyncTaskForDailyDeals != null) {
			asyncTaskForDailyDeals.cancel(true);
		}

		CliqqApp.activityPaused();
		// Pause, stop and view destruction all clear the app's current-activity reference the same
		// way.
		clearReferences();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			if (cliqqApp != null) {
				// Registers the host as the app's current activity; clearReferences undoes this on
				// pause, stop or view destruction.
				cliqqApp.setCurrentActivity(getActivity());
			}

			// Three cases: a stored account with a mobile number refreshes; no account and no
			// cached number sends a CliqqActivity host to login; a cached number without a stored
			// account still refreshes.
			Account account = AccountManager.getInstance(getHelper());	
			if (account != null && account.getMobileNumber() != null) {
				refresh();
			} else if (CacheManager.getMobileNumber() == null) {
				// Hosts that are not a CliqqActivity are not redirected, and the tab then stays
				// without a refresh.
				if (getActivity() instanceof CliqqActivity) {
					((CliqqActivity)getActivity()).escortUserToLogin(new BadAccessTokenException(getActivity()));
				}
			} else {
				// This branch is reached with no stored account but with a cached mobile number.
				Account acc = new Account();
				acc.setMobileNumber(CacheManager.getAccessToken());
				acc.setAccessToken(CacheManager.getAccessToken());
				refresh();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CliqqApp.activityPaused();
		clearReferences();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both the dialog and its progress are dismissed so neither outlives the fragment.
		if (dailyDealsDialog != null) {
			dailyDealsDialog.dismissAllDialog();
			dailyDealsDialog.dismissProgress();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels every request type this fragment issues so no response arrives after the
		// fragment has stopped.
		CliqqAPI.cancel(GetAccountRequest.class, getContext());
		CliqqAPI.cancel(GetAppVersionRequest.class, getContext());
		CliqqAPI.cancel(InquireCurrentDataRequest.class, getContext());
		CliqqAPI.cancel(GetRewardsCatalogRequest.class, getContext());
		CliqqAPI.cancel(GetCliqqShopCatalogRequest.class, getContext());
		CliqqApp.activityPaused();
		clearReferences();
	}

	// ============================ Helper Methods ============================

	private void clearReferences() {
		// The current activity is cleared only when it is this fragment's own host, so another
		// screen that registered itself stays set; a null cliqqApp throws and is caught here.
		try {
			Activity currActivity = cliqqApp.getCurrentActivity();
			
			android.content.Context context = getActivity();
			if (context != null && context.equals(currActivity)) {
				cliqqApp.setCurrentActivity(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order: start the barcode poll, check the catalogs (which may mark two sections done at
	 * once), then test connectivity, which leads on to the content refresh.
	 */
	private void refresh() {
		refreshBarcode();
		queryCatalogs();

		asyncTaskForDailyDeals = new CheckDailyDealsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void refreshContent(Boolean shouldUpdateVersion) {
		// Offline, nothing runs, and the spinner is left to whatever stops it elsewhere.
		if (!CliqqApp.isNetworkAvailable(getActivity())) {
			return;
		}
		new RefreshContentTask(this, shouldUpdateVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Synchronized because it is called from UI-thread callbacks and also from
	 * RefreshContentTask's background thread. Section names are matched ignoring case; an unknown
	 * name sets no flag but still schedules the fallback.
	 */
	public synchronized void setRefreshed(String section) {
		if (section.equalsIgnoreCase("rewards")) {
			rewardsCardRefreshed = true;
		} else if (section.equalsIgnoreCase("offers")) {
			rewardsCatalogRefreshed = true;
		} else if (section.equalsIgnoreCase("cliqqshop")) {
			cliqqShopCatalogRefreshed = true;
		}

		// Example: with stored offers and shop items, queryCatalogs marks "offers" and "cliqqshop"
		// at once; when the card later reports "rewards", all three are true and the spinner stops
		// on the UI thread.
		if (rewardsCardRefreshed && rewardsCatalogRefreshed && cliqqShopCatalogRefreshed) {
			if (getActivity() != null) {
				getActivity().runOnUiThread(() -> layout_swipeRefreshLayout.setRefreshing(false));
			}
		}

		// If any one of them fail to refresh, just remove the loading animation in 20 seconds
		Handler handler = new Handler();
		// Each call posts its own 20-second stop, so several can be pending at once and one may
		// stop a later refresh early.
		int delay = 20000; //milliseconds
		handler.postDelayed(() -> layout_swipeRefreshLayout.setRefreshing(false), delay);
	}

	/**
	 * Cached counts are used only when both keys exist; otherwise the database is counted, and the
	 * counts are cached only when both are above zero. Example: 12 offers and 0 shop items caches
	 * nothing, marks "offers" done and fetches only the shop catalog.
	 */
	private void queryCatalogs() {
		long offerCount = 0;
		long cliqqShopCount = 0;
		rewardsCatalogRefreshed = false;
		cliqqShopCatalogRefreshed = false;

		if (CacheManager.get("offer_count") != null &&
				CacheManager.get("cliqq_shop_count") != null) {
			String offerCountString = CacheManager.get("offer_count");
			String cliqqShopCountString = CacheManager.get("cliqq_shop_count");

			offerCount = (offerCountString != null ? Long.parseLong(offerCountString) : Long.parseLong("0"));
			cliqqShopCount = (cliqqShopCountString != null ? Long.parseLong(cliqqShopCountString) : Long.parseLong("0"));
		} else {
			try {
				Dao<Offer, Integer> offerDao = getHelper().getDao(Offer.class);
				Dao<CliqqShopItem, Integer> cliqqShopItemDao = getHelper().getDao(CliqqShopItem.class);
				offerCount = offerDao.countOf();
				cliqqShopCount = cliqqShopItemDao.countOf();

				if (offerCount > 0 && cliqqShopCount > 0) {
					CacheManager.put("offer_count", Long.toString(offerCount));
					CacheManager.put("cliqq_shop_count", Long.toString(cliqqShopCount));
				}
			} catch (SQLException e) {
				// A failed count leaves that count at 0, so its catalog is fetched below.
				e.printStackTrace();
				crashlytics.log(e.getLocalizedMessage());
			}
		}

		// A zero count fetches the catalog; storing runs off the UI thread and then marks "offers"
		// done. A failed request is only recorded, so the flag stays false until some setRefreshed
		// call posts the 20-second fallback.
		if (offerCount == 0) {
			// Refresh Rewards Catalog
			CliqqAPI.getInstance(getContext()).getRewardsCatalog(getHelper(),
					response -> {
				// Create or update the offers or cliqqshop items
				new GetRewardsCatalogTask(FragmentTabHome.this, response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}, errorListener);
		} else {
			// Once the data is displayed, refreshing is done
			setRefreshed("offers");
		}

		// Same pattern as the offers catalog, marking "cliqqshop" done once the items are stored.
		if (cliqqShopCount == 0) {
			// Refresh CLiQQ Shop Catalog
			CliqqAPI.getInstance(getContext()).getCliqqShopCatalog(getHelper(),
					response -> {
				// Create or update the offers or cliqqshop items
				new GetCliqqshopCatalogTask(FragmentTabHome.this, response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}, errorListener, getContext());
		} else {
			// Once the data is displayed, refreshing is done
			setRefreshed("cliqqshop");
		}
	}

	/**
	 * Static with a weak reference so a long poll does not keep the fragment alive.
	 */
	public static class RefreshBarcodeTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<FragmentTabHome> activityReference;

		public RefreshBarcodeTask(FragmentTabHome context) {
			activityReference = new WeakReference<>(context);
		}
		
		@Override
		public Void doInBackground(Void... uselessVoids) {
			
			try {

				// Returns at once when a named default card exists; "000000" is used in this task
				// as the marker for no usable card number.
				Balance defaultCard = Rewards.getDefaultCard(activityReference.get().getHelper());
				String netsCardNumber = "";
				if (defaultCard != null && defaultCard.getName() != null) {
					netsCardNumber = defaultCard.getName();
				} else {
					netsCardNumber = "000000";
				}
				
				if (!netsCardNumber.equals("000000")) {
					return null;
				}
				
				// Polls once a second until a default card name other than "000000" is available
				// and IsBarcodeInvalid is false. The loop has no attempt limit: it ends only on
				// that condition, on an exception (for example when the weak reference has been
				// cleared), or when onPause cancels it (SystemClock.sleep ignores the interrupt).
				while (!isCancelled()) {
	
					// Sleep for a bit and then refresh
					SystemClock.sleep(1000);
					defaultCard = Rewards.getDefaultCard(activityReference.get().getHelper());
					
					if (defaultCard != null && defaultCard.getName() != null) {
						netsCardNumber = defaultCard.getName();
					} else {
	
						// OFFLINE WORK AROUND: read the successful card number from cache if unavailable
						String card = CacheManager.get("default_rewards_card");
	
						// The cached number is used only when no named default card is found; a
						// null cache keeps the previous value.
						if (card != null)
							netsCardNumber = card;
					}
	
					if (!IsBarcodeInvalid && netsCardNumber != null && !netsCardNumber.equals("000000")) {
						break;
					}
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs only when the task was not cancelled; reloading the barcode fragment also resets
		 * IsBarcodeInvalid.
		 */
		@Override
		public void onPostExecute(Void aVoid) {
			try {
				if (activityReference != null) {
					FragmentTabHome fragmentTabHome = activityReference.get();
					if (fragmentTabHome != null) {
						fragmentTabHome.setBarcode();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void refreshBarcode() {
		asyncTaskForBarcode = new RefreshBarcodeTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Posted to the UI thread because it is called from RefreshContentTask's background thread;
	 * the update card is hidden before each request and shown again only by the response path.
	 */
	private void checkAppVersion() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(() -> {
				if (layout != null) {
					// Removing update button
					layout.findViewById(R.id.card_update).setVisibility(android.view.View.GONE);

					CliqqAPI.getInstance(getContext()).getAppVersion(
							FragmentTabHome.this.checkAppVersionListener,
							FragmentTabHome.this.checkAppVersionListener);
				}
			});
		}
	}

	/**
	 * Passed as both the success and the error listener of the version request.
	 */
	private final ResponseListenerAdapter<AppVersionResponse> checkAppVersionListener
			= new ResponseListenerAdapter<AppVersionResponse>() {

		@Override
		public void onReceiveErrorResponse(VolleyError error) {
			
			// Errors delivered here must be CliqqVolleyError instances, or this cast throws.
			CliqqVolleyError cliqqError = (CliqqVolleyError)error;

			// Record the error
			crashlytics.recordException(error);
			Log.e(getClass().getSimpleName(), "Latest App Version error---------------------" + cliqqError.getMessage());

			// Removing update button
			layout.findViewById(R.id.card_update).setVisibility(android.view.View.GONE);
		}
		
		@Override
		public void onReceiveResponse(AppVersionResponse response) {
			// If newer version, prompt the user to update
			VersionUtils appVersion = new VersionUtils("60.0.0.06");
			VersionUtils appActualVersion = null;

			// Status 200 caches and parses the reported version; 401 is recorded; any other status
			// or a null response leaves appActualVersion null, so no prompt appears.
			if (response != null && response.status == 200) {
				CacheManager.put(APP_VERSION_CHECKED, response.appVersion);
				appActualVersion = new VersionUtils(response.appVersion);
			} else if (response != null && response.status == 401) {
				crashlytics.recordException(new NullPointerException("Could not check if user has outdated app. Server response: " + response.message));
			}

			if (appActualVersion != null && appActualVersion.compareTo(appVersion) > 0) {
				promptAppUpdate(response);
			}

			// CliqqShop
			if(response!=null && response.cliqqShopAppButton != null) {
				CacheManager.setCLiQQshopButtonStatus(response.cliqqShopAppButton.toUpperCase().equals(DISABLED) ? DISABLED : ENABLED); // "FALSE" turns it off, any other value on
			}
			else {
				CacheManager.setCLiQQshopButtonStatus(ENABLED); // set the cache to true	
			}

			// Pera Padala
			if(response!=null && response.peraPadalaAppButton != null) {
				CacheManager.setPeraPadalaButtonStatus(response.peraPadalaAppButton.toUpperCase().equals(DISABLED) ? DISABLED : ENABLED); // "FALSE" turns it off, any other value on
			}
			else {
				CacheManager.setPeraPadalaButtonStatus(ENABLED); // set the cache to true
			}

			// Pay Bills
			if(response!=null && response.payBillsAppButton != null) {
				CacheManager.setPaybillsButtonStatus(response.payBillsAppButton.toUpperCase().equals(DISABLED) ? DISABLED : ENABLED); // "FALSE" turns it off, any other value on
			}
			else {
				CacheManager.setPaybillsButtonStatus(ENABLED); // set the cache to true
			}

			// Buy Load
			if(response!=null && response.buyLoadAppButton != null) {
				CacheManager.setBuyLoadButtonStatus(response.buyLoadAppButton.toUpperCase().equals(DISABLED) ? DISABLED : ENABLED); // "FALSE" turns it off, any other value on
			}
			else {
				CacheManager.setBuyLoadButtonStatus(ENABLED); // set the cache to true
			}

			// Add eMoney
			if(response!=null && response.addEmoneyAppButton != null) {
				CacheManager.setAddEMoneyButtonStatus(response.addEmoneyAppButton.toUpperCase().equals(DISABLED) ? DISABLED : ENABLED); // "FALSE" turns it off, any other value on
			}
			else {
				CacheManager.setAddEMoneyButtonStatus(ENABLED); // set the cache to true
			}

			// Redeem Rewards
			if(response!=null && response.redeemRewardsAppButton != null) {
				CacheManager.setRedeemRewardsButtonStatus(response.redeemRewardsAppButton.toUpperCase().equals(DISABLED) ? DISABLED : ENABLED); // "FALSE" turns it off, any other value on
			} else {
				CacheManager.setRedeemRewardsButtonStatus(ENABLED); // set the cache to true
			}

			// Rebuilds the buttons card so it picks up the flags just written.
			setButtonsUI();
		}
	};
	
	/**
	 * The status stays "FALSE" unless a token is obtained and the customer check returns status
	 * "0"; either error path leaves it unchanged.
	 */
	private void checkIfExistingUser() {

		// Defaulting to this until the check succeeds
		CacheManager.setCustomerKycStatus("FALSE");

		CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
				.getAccessTokenCredentials(
						response -> {
					if(response != null  && response.access_token != null) {

						CacheManager.setKycAccessToken(response.access_token);

						CliqqAPI.getInstance(FacebookSdk.getApplicationContext())
								.checkExistingCustomer(
										response1 -> {
											if (response1 != null && response1.status != null) {
												if(response1.status.equals("0")) { // if status 0, the customer is existing in the system
													CacheManager.setCustomerKycStatus("TRUE");
												}
											}
										},
										error -> {
											return;
										});
					}
				},
				error -> {
					return;
				});
	}
	
	/**
	 * The dialog cannot be cancelled by back or an outside tap; the CANCEL button is added only
	 * for a non-null response without forceUpdate, so a forced update offers UPDATE alone. UPDATE
	 * tries the market scheme first and falls back to the web store page.
	 */
	private void promptAppUpdate(AppVersionResponse response) {
		final android.content.Context context = getActivity();
		if (context != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Update Available");
			builder.setMessage("A new version of CLiQQ is available. Please update to latest version now.");

			builder.setCancelable(false);
			builder.setPositiveButton("UPDATE",
					(dialog, which) -> {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soldevex.loyalty&hl=en"));
					startActivity(i);
				} catch (android.content.ActivityNotFoundException ex) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.soldevex.loyalty&hl=en"));
					startActivity(i);
				} catch (Exception e) {							
					crashlytics.recordException(e);
				}
			});

			if (response != null && !response.forceUpdate) {
				builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());
			}
	
			Dialog dialog = builder.create();
			
			if (dialog != null) {
				if (response != null) {
					// The event records the built-in version and the version the server reported,
					// before the dialog is shown.
					LogHandlerService.logEvents(FacebookSdk.getApplicationContext(), "All", "App_App_Update", new String[] {"Previous Version", "Update Version"}, new String[] {"60.0.0.06", response.appVersion});
				}
				dialog.show();
			}
		}
	}

	/**
	 * Stores the fetched offers in the database off the UI thread. A null response or helper is
	 * reported to errorListener as a 403 CliqqVolleyError, which only records it.
	 */
	public static class GetRewardsCatalogTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<FragmentTabHome> activityReference;
		private OfferResponse response;

		public GetRewardsCatalogTask(FragmentTabHome context, OfferResponse response) {
			activityReference = new WeakReference<>(context);
			this.response = response;
		}

		@Override
		public Void doInBackground(Void... useless) {
			// Unlike the shop task, this reads the weak reference without a null check or try, so
			// the fragment must still be reachable while this runs.
			if (response != null && activityReference.get().getHelper() != null)
				response.createOrUpdate(activityReference.get().getHelper());
			else
				activityReference.get().errorListener.onErrorResponse(new CliqqVolleyError(403, "Null response. This could be caused by a failed Gson parsing."));
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			// "offers" is marked done even when storing failed, so the spinner logic is not held
			// up by a bad response.
			super.onPostExecute(aVoid);
			// Once the data is displayed, refreshing is done
			try {
				if (activityReference != null) {
					FragmentTabHome fragmentTabHome = activityReference.get();
					if (fragmentTabHome != null) {
						activityReference.get().setRefreshed("offers");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as the offers task, but a cleared reference or any exception only skips storing.
	 */
	public static class GetCliqqshopCatalogTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<FragmentTabHome> activityReference;
		private CliqqShopResponse response;

		public GetCliqqshopCatalogTask(FragmentTabHome context, CliqqShopResponse response) {
			activityReference = new WeakReference<>(context);
			this.response = response;
		}

		@Override
		public Void doInBackground(Void... useless) {
			try {
				if (activityReference != null) {
					FragmentTabHome fragmentTabHome = activityReference.get();
					if (fragmentTabHome != null) {
						DatabaseHelper helper = fragmentTabHome.getHelper();
						if (response != null && helper != null)
							response.createOrUpdate(helper);
						else
							fragmentTabHome.errorListener.onErrorResponse(new CliqqVolleyError(403, "Null response. This could be caused by a failed Gson parsing."));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Once the data is displayed, refreshing is done
			if (activityReference.get() != null) {
				activityReference.get().setRefreshed("cliqqshop");
			}
		}
	}
	
	/**
	 * Online means connected to Wi-Fi or to the internet; an exception returns null, which
	 * onPostExecute treats as offline and so only stops the spinner.
	 */
	public static class CheckDailyDealsTask extends AsyncTask<Void, Void, Boolean> {

		private WeakReference<FragmentTabHome> activityReference;

		public CheckDailyDealsTask(FragmentTabHome context) {
			activityReference = new WeakReference<>(context);
		}

		@Override
		public Boolean doInBackground(Void... useless) {
			try {
				return (WifiManager.isConnectedToWifi(activityReference.get().getContext())) || (WifiManager.isConnectedToInternet(activityReference.get().getContext()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Boolean isOnline) {
			try {
				if (isOnline != null && isOnline && activityReference.get() != null && activityReference.get().getActivity() != null) {
					activityReference.get().getActivity().runOnUiThread(() -> {
						try {
							// The previous dialog is dismissed before a new one is built so two
							// are never left open.
							if(activityReference.get().dailyDealsDialog != null && activityReference.get().dailyDealsDialog.dialog != null){
								activityReference.get().dailyDealsDialog.dismissAllDialog();
							}
							activityReference.get().dailyDealsDialog = new DailyDealsDialog(activityReference.get().getContext(), activityReference.get().getHelper(), activityReference.get().dailyDealsListener);
						} catch (Exception e) {
							e.printStackTrace();
							// Just in case, dismiss the dailyDealsDialog
							if(activityReference.get().dailyDealsDialog != null && activityReference.get().dailyDealsDialog.dialog != null){
								activityReference.get().dailyDealsDialog.dismissAllDialog();
							}
						}
					});
					
					// onPostExecute already runs on the UI thread, so the runnable above runs
					// immediately and the dialog exists before the content refresh starts;
					// refreshContent re-checks the network itself.
					activityReference.get().refreshContent(true);
				} else {
					activityReference.get().layout_swipeRefreshLayout.setRefreshing(false);					
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on a background thread and posts spinner changes to the UI thread; any exception, such
	 * as a cleared weak reference, ends the task silently.
	 */
	public static class RefreshContentTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<FragmentTabHome> activityReference;
		private Boolean shouldUpdateVersion;
		
		public RefreshContentTask(FragmentTabHome context, Boolean shouldUpdateVersion) {
			activityReference = new WeakReference<>(context);
			this.shouldUpdateVersion = shouldUpdateVersion;
		}

		@Override
		public Void doInBackground(Void... useless) {
			try {
				final android.content.Context context = activityReference.get().getActivity();
				if (context == null) {
					return null;
				}

				// Display the pull-to-refresh icon
				activityReference.get().getActivity().runOnUiThread(() -> activityReference.get().layout_swipeRefreshLayout.setRefreshing(true));

				// Only check the app version when asked to
				if (shouldUpdateVersion) {
					// Only the connectivity task asks for the version check; the daily-deals
					// listener refreshes without it.
					activityReference.get().checkAppVersion();
				}

				// Cleared before the card refresh so a completion the card reports counts for this
				// round.
				activityReference.get().rewardsCardRefreshed = false;
				
				// Refresh Balance Card or FragmentRewards
				if (activityReference.get().fragmentRewards != null)
					activityReference.get().fragmentRewards.onRefresh();
				else
					activityReference.get().setRefreshed("rewards");

				// The badge update goes through a local broadcast inside the app; the Wi-Fi
				// preference check below uses a system-wide broadcast. Both are sent only when the
				// device is near the Wi-Fi.
				if(EverydayWiFiBroadcastReceiver.isNearEverydayWiFi(context)){
					// Update the shop badge
					Intent ii = new Intent("com.soldevex.loyalty.Fragments.FragmentMainTabManager.ACTION_UPDATE_BADGE");
					ii.putExtra("from", "fragmentTabHome");
					ii.putExtra("wifi", true);
					LocalBroadcastManager.getInstance(context).sendBroadcast(ii);
				}

				if(EverydayWiFiBroadcastReceiver.isNearEverydayWiFi(context)){
					// Ask the Wi-Fi service to check its preference
					Intent startIntent = new Intent();
					startIntent.setAction("com.soldevex.loyalty.Service.WifiService.CheckPreference");
					context.sendBroadcast(startIntent);
				}
			} catch (Exception e) {
				// Ignored
			}

			return null;
		}
	}

	/**
	 * Null or empty flags default to ENABLED before a new payment buttons fragment is added. This
	 * runs at view creation and after every version response.
	 */
	private void setButtonsUI(){
		if(CacheManager.getCLiQQshopButtonStatus() == null || CacheManager.getCLiQQshopButtonStatus().equals("") || CacheManager.getCLiQQshopButtonStatus().isEmpty()) {
			CacheManager.setCLiQQshopButtonStatus(ENABLED);
		}
		if(CacheManager.getPeraPadalaButtonStatus() == null || CacheManager.getPeraPadalaButtonStatus().equals("") || CacheManager.getPeraPadalaButtonStatus().isEmpty()) {
			CacheManager.setPeraPadalaButtonStatus(ENABLED);
		}
		if(CacheManager.getPaybillsButtonStatus() == null || CacheManager.getPaybillsButtonStatus().equals("") || CacheManager.getPaybillsButtonStatus().isEmpty()) {
			CacheManager.setPaybillsButtonStatus(ENABLED);
		}
		if(CacheManager.getBuyLoadButtonStatus() == null || CacheManager.getBuyLoadButtonStatus().equals("") || CacheManager.getBuyLoadButtonStatus().isEmpty()) {
			CacheManager.setBuyLoadButtonStatus(ENABLED);
		}
		if(CacheManager.getAddEMoneyButtonStatus() == null || CacheManager.getAddEMoneyButtonStatus().equals("") || CacheManager.getAddEMoneyButtonStatus().isEmpty()) {
			CacheManager.setAddEMoneyButtonStatus(ENABLED);
		}
		if(CacheManager.getRedeemRewardsButtonStatus() == null || CacheManager.getRedeemRewardsButtonStatus().equals("") || CacheManager.getRedeemRewardsButtonStatus().isEmpty()) {
			CacheManager.setRedeemRewardsButtonStatus(ENABLED);
		}

		// Adding the button fragment
		FragmentPaymentButtonsCard payment_fragment = new FragmentPaymentButtonsCard();
		payment_fragment.setswipeRefreshLayout(layout_swipeRefreshLayout);			
		addFragment(payment_fragment, R.id.layout_cliqq_payment_buttons);
	}
	
	private void setBarcode() {
		// Reset here so the barcode poll can end once a real card number shows up.
		IsBarcodeInvalid = false;
		FragmentBarcode fragment = new FragmentBarcode();
		
		try {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_barcode, fragment);
			// Commit is skipped when there is no host or it is finishing; a commit after the state
			// is saved throws IllegalStateException, which is caught below.
			if (getActivity() != null && !getActivity().isFinishing()) {
				transaction.commit();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
