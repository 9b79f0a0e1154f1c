/*
 * Turns app calls into HTTP requests and routes them to one of two shared Volley queues. Each
 * public method builds one request object from its arguments, usually sets a timeout and retry
 * count, and adds the request to a queue; the result arrives later at the listener or error
 * listener the caller passed in. The main queue trusts only the six certificates bundled as raw
 * resources, and falls back to Volley's default stack if that setup throws. The second queue
 * always uses the platform's default trust and carries the wifi session calls and several catalog
 * fetches. The instance is stored once by initialize and read through getInstance, so initialize
 * must run before code depends on the no-argument getInstance, and the cancel helpers remove
 * queued requests whose tag equals a request class's simple name.
 */
package com.soldevex.loyalty.tools.httprequest;

import android.annotation.TargetApi;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.Notification;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.screens.utils.CliqqShopCredentials;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountDirect;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRaffleRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetBirthdayRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.GetVerificationCodeRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.RequestVerificationCodeThroughEmailToLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.RequestVerificationCodeThroughEmailToVerifyEmailRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.UpdateAccountRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.UpdateAccountRequestV3;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.facebook.FbLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.facebook.LinkFacebookRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.gcm.RegisterGCMRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.gcm.UnregisterGCMRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.google.GoogleLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.google.LinkGoogleRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.login.DeleteFbLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.login.DeleteLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.login.LoginThroughEmailRequest;
import com.soldevex.loyalty.tools.httprequest.requests.accounts.login.PostLoginRequest;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Create7PayTransactionThroughRedemptionHost;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Get7PayCatalog;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Get7PayCategory;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Get7PayReceiptRemarks;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Get7PayTransactionList;
import com.soldevex.loyalty.tools.httprequest.requests.billers.Get7PayTransactionStatus;
import com.soldevex.loyalty.tools.httprequest.requests.billers.GetRecentBillersList;
import com.soldevex.loyalty.tools.httprequest.requests.billers.GetRemittanceTransactionList;
import com.soldevex.loyalty.tools.httprequest.requests.clevertap.GetClevertapProfile;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.GetAccountCouponsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.GetCouponsCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.RedeemCouponRequest;
import com.soldevex.loyalty.tools.httprequest.requests.coupons.SaveCouponRequest;
import com.soldevex.loyalty.tools.httprequest.requests.dailyDeals.GetDailyDealsBatchDeals;
import com.soldevex.loyalty.tools.httprequest.requests.dailyDeals.RedeemDailyDealsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.dailyDeals.RedeemNoDealRequest;
import com.soldevex.loyalty.tools.httprequest.requests.dailyDeals.RedeemPointsDealRequest;
import com.soldevex.loyalty.tools.httprequest.requests.dailyDeals.RedeemRewardsDealRequest;
import com.soldevex.loyalty.tools.httprequest.requests.dailyDeals.RedeemWifiDealRequest;
import com.soldevex.loyalty.tools.httprequest.requests.general.GetCLiQQFAQRequest;
import com.soldevex.loyalty.tools.httprequest.requests.kyc.CheckExistingCustomerRequest;
import com.soldevex.loyalty.tools.httprequest.requests.kyc.GetAccessTokenCredentials;
import com.soldevex.loyalty.tools.httprequest.requests.lotto.GetLottoEntries;
import com.soldevex.loyalty.tools.httprequest.requests.lotto.GetLottoMechanics;
import com.soldevex.loyalty.tools.httprequest.requests.lotto.SubmitLottoEntry;
import com.soldevex.loyalty.tools.httprequest.requests.news.GetNewsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.BalanceOpenPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.BindOpenPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.ConversionRateRequest;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.ConvertOpenPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.QrOpenPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.openpoints.UnbindOpenPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.ConvertPointsToPesoRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetAccountCliqqShopRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetAccountRewardsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetCliqqShopCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetCliqqShopToken;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GetRewardsCatalogRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GiveBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GivePointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.GiveRewardRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.RedeemCliqqShopRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.RedeemRewardRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.cards.AddCardRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.EarningNewBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.EarningNewPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.GetLoyaltyHistoryRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedGiftsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.ReceivedPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.RedeemBirthdayTreatHistoryRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SentBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SentPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SpentBrandPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.SpentPointsRequest;
import com.soldevex.loyalty.tools.httprequest.requests.rewards.history.StampsAndRafflesRequest;
import com.soldevex.loyalty.tools.httprequest.requests.version.GetAppVersionRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.ActionForTransferRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.AddMoneyRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.AddMoneyRequestHistory;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.ChangeWalletPinRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.DIYResetWalletPinRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetHashedPinRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetROPCtokenRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetServerTimeRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetTOTPKeyRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetTransferMoneyRequestsHistory;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetWalletBalanceRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetWalletCredentialToken;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.GetWalletTransactionHistoryRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.InquireifUserHasPinRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.RedeemWalletVoucherCode;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.RefreshROPCTokenRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.RequestMoneyRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.ResetWalletPinRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wallet.TransferMoneyRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.AccessGoogleRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.GetWifiConnectRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.GetWifiRuigiTokenRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.GetWifiUserPassRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.InquireCurrentDataRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.InquireRuigiWifiDataUsageRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.InquireWifiDataUsageRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.LoginToRuigiWiFiRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.LogoutToRuigiWiFiRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.LogoutToWifiRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.PostWifiConnectRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.TopupHistoryRequest;
import com.soldevex.loyalty.tools.httprequest.requests.wifi.TopupRequest;
import com.soldevex.loyalty.tools.httprequest.response.AccountCliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.AccountOfferResponse;
import com.soldevex.loyalty.tools.httprequest.response.AccountRaffleResponse;
import com.soldevex.loyalty.tools.httprequest.response.AccountResponse;
import com.soldevex.loyalty.tools.httprequest.response.AddMoneyHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.AppVersionResponse;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.CreateTransactionForBillerResponse;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.GetTransactionListResponse;
import com.soldevex.loyalty.tools.httprequest.response.Biller7Pay.RecentBillerResponse;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopRedeemResponse;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopResponse;
import com.soldevex.loyalty.tools.httprequest.response.CliqqShopTokenResponse;
import com.soldevex.loyalty.tools.httprequest.response.CreateCashInResponse;
import com.soldevex.loyalty.tools.httprequest.response.FBLoginResponse;
import com.soldevex.loyalty.tools.httprequest.response.GetBirthdayResponse;
import com.soldevex.loyalty.tools.httprequest.response.GetServerTimeResponse;
import com.soldevex.loyalty.tools.httprequest.response.GetTOTPKeyResponse;
import com.soldevex.loyalty.tools.httprequest.response.GoogleLoginResponse;
import com.soldevex.loyalty.tools.httprequest.response.HasPinResponse;
import com.soldevex.loyalty.tools.httprequest.response.HashedPasswordResponse;
import com.soldevex.loyalty.tools.httprequest.response.InquireCurrentDataResponse;
import com.soldevex.loyalty.tools.httprequest.response.LoginResponse;
import com.soldevex.loyalty.tools.httprequest.response.MessageResponse;
import com.soldevex.loyalty.tools.httprequest.response.MoneyRequestResponse;
import com.soldevex.loyalty.tools.httprequest.response.NewsResponse;
import com.soldevex.loyalty.tools.httprequest.response.OfferResponse;
import com.soldevex.loyalty.tools.httprequest.response.PromoCodeHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.RedeemDailyDealResponse;
import com.soldevex.loyalty.tools.httprequest.response.RuigiTokenResponse;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyRequestHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.TransferMoneyResponse;
import com.soldevex.loyalty.tools.httprequest.response.WalletBalanceResponse;
import com.soldevex.loyalty.tools.httprequest.response.WalletCredentialsResponse;
import com.soldevex.loyalty.tools.httprequest.response.WalletTransactionHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.WalletVoucherCodeResponse;
import com.soldevex.loyalty.tools.httprequest.response.WifiTopupHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.WifiTopupResponse;
import com.soldevex.loyalty.tools.httprequest.response.WifiUsernameAndPasswordResponse;
import com.soldevex.loyalty.tools.httprequest.response.clevertap.ClevertapProfileResponse;
import com.soldevex.loyalty.tools.httprequest.response.dailydeals.DailyDealsRedeemedRewardsResponse;
import com.soldevex.loyalty.tools.httprequest.response.dailydeals.RedeemPointsResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.GiftHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.PointHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.RemittanceHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.history.StampsAndRaffleHistoryResponse;
import com.soldevex.loyalty.tools.httprequest.response.kyc.CheckExistingCustomerResponse;
import com.soldevex.loyalty.tools.httprequest.response.kyc.GetAccessTokenResponse;
import com.soldevex.loyalty.tools.httprequest.response.lotto.GetLottoMechanicsResponse;
import com.soldevex.loyalty.tools.httprequest.response.lotto.LottoEntriesResponse;
import com.soldevex.loyalty.tools.httprequest.response.lotto.WiFiRuigiUsageResponse;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.BalanceOpenPointsResponse;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.BindOpenPointsResponse;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.ConversionRateResponse;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.ConvertOpenPointsResponse;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.QrOpenPointsResponse;
import com.soldevex.loyalty.tools.httprequest.response.openpoints.UnbindOpenPointsResponse;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(3)
public class CliqqAPI {
    public static final String GCP = "gcp";
    public static final String PROD_ENV = "production";
    public static final String TEST_ENV = "develop"; // FOR TEST SERVER
    /**
     * Crashlytics handle fetched once when the class loads and shared by every instance; the
     * constructor's catch block writes the certificate setup failure message through it.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    /**
     * Stored instance, written only by initialize. Until initialize runs, getInstance() returns
     * null and getInstance(Context) builds a new instance on each call without keeping it.
     */
    private static CliqqAPI instance;
    /**
     * Main queue, used by most methods. Its HTTPS connections use the socket factory built from
     * the bundled certificates, or Volley's default stack if building that factory threw.
     */
    private RequestQueue queue;
    /**
     * Queue built with Volley's default stack and therefore the platform's default trust store.
     * The wifi session calls, the wifi token fetch and the catalog, category and receipt-remark
     * fetches are added here instead of to the main queue.
     */
    private RequestQueue noSSLPinningQueue;

    /**
     * Builds both queues. Volley.newRequestQueue starts each queue's dispatcher threads before it
     * returns, so a finished constructor leaves both queues ready to accept requests.
     */
    private CliqqAPI(Context ctx) {
        // The application context replaces the one passed in, so the long-lived queues do not hold
        // on to an Activity or any other short-lived context handed to initialize.
        ctx = ctx.getApplicationContext();
        if (this.queue != null) {
            this.queue.stop();
        }

        if (this.noSSLPinningQueue != null) {
            this.noSSLPinningQueue.stop();
        }

        // The default-trust queue is created before any certificate work, so it exists even when a
        // step in the try block below throws.
        this.noSSLPinningQueue = Volley.newRequestQueue(ctx);

        try {
            // Create SSL Certificates
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Each bundled certificate is opened as a raw resource and wrapped in a buffered
            // stream. All six streams are opened before any is parsed, so a missing resource fails
            // here before any parsing starts.
            InputStream caInput = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.cliqqcer));
            InputStream caInput1 = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.amazonrootca1));
            InputStream caInput2 = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.amazonrootca2));
            InputStream caInput3 = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.amazonrootca3));
            InputStream caInput4 = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.amazonrootca4));
            InputStream caInput5 = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.sfsrootcag2));
            // generateCertificate reads one certificate from each stream. The six calls run in
            // order, so the first unreadable resource stops the rest and the key store below is
            // never filled.
            Certificate ca = cf.generateCertificate(caInput);
            Certificate ca1 = cf.generateCertificate(caInput1);
            Certificate ca2 = cf.generateCertificate(caInput2);
            Certificate ca3 = cf.generateCertificate(caInput3);
            Certificate ca4 = cf.generateCertificate(caInput4);
            Certificate ca5 = cf.generateCertificate(caInput5);
            caInput.close();

            // The key store lives only in memory and uses the platform default type; nothing is
            // read from or written to disk.
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initializes an empty store. Calling setCertificateEntry on a store
            // that was never loaded throws KeyStoreException, so this line must come before the
            // entries.
            keyStore.load(null, null);
            // Each certificate gets its own alias. Reusing an alias replaces the earlier entry and
            // drops that anchor without error, so a seventh certificate would need a new alias
            // such as ca6.
            keyStore.setCertificateEntry("ca", ca);
            keyStore.setCertificateEntry("ca1", ca1);
            keyStore.setCertificateEntry("ca2", ca2);
            keyStore.setCertificateEntry("ca3", ca3);
            keyStore.setCertificateEntry("ca4", ca4);
            keyStore.setCertificateEntry("ca5", ca5);

            // The trust managers from this factory accept server chains that lead to one of the
            // six entries. The system CA set is not added, so a server whose chain leads elsewhere
            // fails the TLS handshake on the main queue.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext context;
            // The TLS context gets no key managers, so no client certificate is offered, and null
            // for the random source, so the provider's default is used.
            context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            SSLSocketFactory socketFactory = context.getSocketFactory();
            // HurlStack's first argument is a URL rewriter; null leaves every URL as the request
            // gives it. The socket factory is applied only to HTTPS connections.
            this.queue = Volley.newRequestQueue(ctx, new HurlStack(null, socketFactory));
        } catch (Exception exception) {
            // Any failure in parsing, key store setup or context creation lands here. The stack
            // trace goes to the log and the message goes to Crashlytics, then the main queue is
            // built on the default stack, so the main queue is not left null when setup fails.
            exception.printStackTrace();
            crashlytics.log(exception.getLocalizedMessage());
            this.queue = Volley.newRequestQueue(ctx);
        }
    }

    /**
     * Only the first call builds and stores the instance. Later calls keep the existing one even
     * when they pass a different context, so the context used is the one from the first call.
     */
    public static void initialize(Context ctx) {
        if (CliqqAPI.instance == null) {
            CliqqAPI.instance = new CliqqAPI(ctx);
        }
    }

    /**
     * Returns null until initialize has run, so a caller that uses this overload too early gets a
     * NullPointerException on its first request method.
     */
    public static CliqqAPI getInstance() {
        return CliqqAPI.instance;
    }

    /**
     * When an instance is stored it is returned. Otherwise a new one is built and returned but not
     * stored, so each such call creates two more queues and repeats the certificate setup.
     */
    public static CliqqAPI getInstance(Context ctx) {
        if (CliqqAPI.instance != null) {
            return CliqqAPI.instance;
        } else {
            return new CliqqAPI(ctx);
        }
    }

    /**
     * Cancels main-queue requests whose tag equals the simple name of the given class. For
     * example, passing TopupRequest.class cancels entries tagged "TopupRequest". Requests with
     * another tag or no tag stay queued, and Volley delivers nothing to the listeners of a
     * cancelled request.
     */
    public static void cancel(Class<? extends Request> clazz, Context context) {
        ((CliqqAPI) CliqqAPI.getInstance(context)).getQueue().cancelAll(clazz.getSimpleName());
    }

    /**
     * Same tag matching, applied to the default-trust queue. A request added to one queue cannot
     * be cancelled through the other helper, so the helper must match the queue the endpoint
     * method uses.
     */
    public static void cancelNoSSLPinningQueue(Class<? extends Request> clazz, Context context) {
        ((CliqqAPI) CliqqAPI.getInstance(context)).getNoSSLPinningQueue().cancelAll(clazz.getSimpleName());
    }

    /**
     * Public so callers can add their own requests to the main queue under the same trust setup.
     */
    public RequestQueue getQueue() {
        return queue;
    }

    /**
     * Private: code outside this class reaches the default-trust queue only through
     * cancelNoSSLPinningQueue.
     */
    private RequestQueue getNoSSLPinningQueue() {
        return noSSLPinningQueue;
    }

    /**
     * No retry policy is set, so the request keeps the policy it was constructed with. It goes on
     * the main queue.
     */
    public void getFAQ(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        GetCLiQQFAQRequest cliqqfaq = new GetCLiQQFAQRequest(listener, errorListener);
        this.queue.add(cliqqfaq);
    }

    /**
     * The auth value, MAC address and device ID are forwarded unchanged to the request; this
     * method does not check any of them.
     */
    public void inquireRuigiWifiDataUsage(String ruigiAuth,
                                          String macAddress, String deviceID,
                                          Response.Listener<WiFiRuigiUsageResponse> listener,
                                          Response.ErrorListener errorListener) {
        InquireRuigiWifiDataUsageRequest inquireRuigiWifiDataUsageRequest = new InquireRuigiWifiDataUsageRequest(ruigiAuth, macAddress, deviceID,
                listener, errorListener);
        // DefaultRetryPolicy takes the timeout in milliseconds, the retry count and the
        // multiplier. Here 5000 ms with 0 retries means one attempt, and a reply slower than 5 s
        // goes to errorListener as a timeout. The multiplier only matters when the retry count is
        // above zero.
        inquireRuigiWifiDataUsageRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Added to the default-trust queue, so this endpoint is checked against the platform store
        // rather than the bundled certificates.
        this.noSSLPinningQueue.add(inquireRuigiWifiDataUsageRequest);
    }

    public void loginToRuigiWifiRequest(String macAddress,
                                        String phoneNumber,
                                        String password,
                                        Response.Listener<String> listener,
                                        Response.ErrorListener errorListener) {
        // The MAC address, phone number and password go to the request in the order received.
        LoginToRuigiWiFiRequest loginToRuigiWiFiRequest = new LoginToRuigiWiFiRequest(macAddress, phoneNumber, password,
                listener, errorListener);
        // One attempt with a 12.5 s timeout before the error listener fires.
        loginToRuigiWiFiRequest.setRetryPolicy(new DefaultRetryPolicy(12500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(loginToRuigiWiFiRequest);
    }

    /**
     * Three-argument logout. The overload below adds the session ID, device ID and auth value but
     * uses the same request class and queue.
     */
    public void logoutToRuigiWifiRequest(String addressLoginURL, String mac, String userIP,
                                         Response.Listener<String> listener,
                                         Response.ErrorListener errorListener) {
        LogoutToRuigiWiFiRequest logoutToRuigiWiFiRequest = new LogoutToRuigiWiFiRequest(addressLoginURL, mac, userIP,
                listener, errorListener);
        // 25 s single attempt, longer than the 20 s the six-argument overload uses.
        logoutToRuigiWiFiRequest.setRetryPolicy(new DefaultRetryPolicy(25000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(logoutToRuigiWiFiRequest);
    }

    /**
     * Extended logout overload: only the constructor arguments and the timeout differ from the
     * three-argument form.
     */
    public void logoutToRuigiWifiRequest(String addressLoginURL, String mac, String userIP, String session_id, String deviceID,
                                         String authenticationRuigiWifi,
                                         Response.Listener<String> listener,
                                         Response.ErrorListener errorListener) {
        LogoutToRuigiWiFiRequest logoutToRuigiWiFiRequest = new LogoutToRuigiWiFiRequest(addressLoginURL, mac, userIP, session_id, deviceID, authenticationRuigiWifi,
                listener, errorListener);
        // 20 s, one attempt, default-trust queue.
        logoutToRuigiWiFiRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(logoutToRuigiWiFiRequest);
    }

    /**
     * Takes nothing but the listeners, so every value sent comes from the request class itself.
     */
    public void logoutToWifiRequest(Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        LogoutToWifiRequest logoutToWifiRequest = new LogoutToWifiRequest(listener, errorListener);
        // 5 s and no retry on the default-trust queue, the same policy as the connect calls below.
        logoutToWifiRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(logoutToWifiRequest);
    }

    /**
     * The target url and the JSON body arrive as plain strings and go to the request as is; no
     * parsing or validation happens here.
     */
    public void postWifiConnectRequest(String url, String json,
                                       Response.Listener<String> listener,
                                       Response.ErrorListener errorListener) {
        // On the default-trust queue, the server at url is checked only against the platform
        // store.
        PostWifiConnectRequest connectRequest = new PostWifiConnectRequest(url, json, listener, errorListener);
        connectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(connectRequest);
    }

    public void getWifiConnectRequest(Response.Listener<String> listener,
                                      Response.ErrorListener errorListener) {
        // Read counterpart to postWifiConnectRequest, with the same 5 s single attempt and the
        // same queue.
        GetWifiConnectRequest connectRequest = new GetWifiConnectRequest(listener, errorListener);
        connectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(connectRequest);
    }

    public void inquireWifiDataUsage(Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {
        InquireWifiDataUsageRequest dataUsageRequest = new InquireWifiDataUsageRequest(listener, errorListener);
        // 2.5 s with no retry, the shortest single-attempt timeout in the class; a slower reply
        // arrives at errorListener as a TimeoutError.
        dataUsageRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(dataUsageRequest);
    }

    public void accessGoogleRequest(String email,
                                    Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        // Only the email is forwarded. Unlike the wifi calls above, this request goes on the main
        // queue with a 20 s single attempt.
        AccessGoogleRequest accessGoogleRequest = new AccessGoogleRequest(email, listener, errorListener);
        accessGoogleRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(accessGoogleRequest);
    }

    /**
     * Billers
     */

    public void getTransactionListFromLoyalty(int page, int pageSize, Response.Listener<RemittanceHistoryResponse> listener, Response.ErrorListener errorListener) {
        // page and pageSize pass straight to the request without range checks.
        GetRemittanceTransactionList getRemittanceTransactionList = new GetRemittanceTransactionList(page, pageSize, listener, errorListener);
        // 10 s and no retry on the main queue, the policy shared by most of the billers calls.
        getRemittanceTransactionList.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getRemittanceTransactionList);
    }


    public void getTransactionListFromRedemptionHost(JSONObject jsonObject, Response.Listener<GetTransactionListResponse> listener, Response.ErrorListener errorListener) {
        // The caller builds the whole request body as a JSONObject, and it is forwarded without
        // checks.
        Get7PayTransactionList getRemittanceTransactionList = new Get7PayTransactionList(jsonObject, listener, errorListener);
        getRemittanceTransactionList.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getRemittanceTransactionList);
    }

    public void getRecentBillers(Response.Listener<RecentBillerResponse> listener, Response.ErrorListener errorListener) {
        // 10 s single attempt on the main queue.
        GetRecentBillersList getRecentBillersList = new GetRecentBillersList(listener, errorListener);
        getRecentBillersList.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getRecentBillersList);
    }

    public void create7PayTransactionThroughRedemptionHost(DatabaseHelper databaseHelper, String cliqqUUID,
                                                           String cliqqRedeemid,
                                                           String redeemToken,
                                                           String accountUUID,
                                                           String title,
                                                           String imageUrl,
                                                           String type,
                                                           JSONObject fillup,
                                                           String contactEmail,
                                                           Response.Listener<CreateTransactionForBillerResponse> listener,
                                                           Response.ErrorListener errorListener) {
        // All ten values and the database helper go to the request in the order they arrive.
        // Nothing is checked here, so null handling is left to the request class.
        Create7PayTransactionThroughRedemptionHost create7PayRequest = new Create7PayTransactionThroughRedemptionHost(databaseHelper, cliqqUUID, cliqqRedeemid, redeemToken, accountUUID, title, imageUrl, type, fillup, contactEmail, listener, errorListener);
        // 10 s with no retry: on a timeout the create request is not sent again, and the error
        // goes straight to errorListener.
        create7PayRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(create7PayRequest);
    }

    public void get7PayCatalog(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The catalog, category and receipt-remark fetches share one shape: no inputs, a String
        // listener, 10 s single attempt, and the default-trust queue.
        Get7PayCatalog catalogRequest = new Get7PayCatalog(listener, errorListener);
        catalogRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(catalogRequest);
    }

    public void get7PayCategory(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Same policy and queue as the catalog fetch above.
        Get7PayCategory getMapRequest = new Get7PayCategory(listener, errorListener);
        getMapRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(getMapRequest);
    }

    public void get7PayReceiptRemarks(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Same policy and queue as the two fetches above.
        Get7PayReceiptRemarks getMapRequest = new Get7PayReceiptRemarks(listener, errorListener);
        getMapRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.noSSLPinningQueue.add(getMapRequest);
    }


    public void get7PayTransactionStatus(String transactionId, String isFrom, String tokenForPayment, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // Unlike the catalog fetches, the status check goes on the main queue. The transaction id,
        // the isFrom value and the payment token are forwarded unchanged.
        Get7PayTransactionStatus get7PayTransactionStatus = new Get7PayTransactionStatus(transactionId, isFrom, tokenForPayment, listener, errorListener);
        get7PayTransactionStatus.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(get7PayTransactionStatus);
    }


    /**
     * ================================================================================================================================================
     * Register with Facebook
     */

    public void linkFacebook(String authentication, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // The social-account calls in this section and the next all use a 20 s single attempt on
        // the main queue, with the authentication string as the only input.
        LinkFacebookRequest linkFacebookRequest = new LinkFacebookRequest(authentication, listener, errorListener);
        linkFacebookRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(linkFacebookRequest);
    }

    public void fbLogin(String authentication, Response.Listener<FBLoginResponse> listener, Response.ErrorListener errorListener) {
        // Same input and policy as the linking call, but the reply is parsed into its own login
        // response type rather than MessageResponse.
        FbLoginRequest fbLoginRequest = new FbLoginRequest(authentication, listener, errorListener);
        fbLoginRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(fbLoginRequest);
    }

    public void fbLogout(String facebookID, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // The logout request is built from the ID alone, with no authentication value.
        DeleteFbLoginRequest fbLogoutRequest = new DeleteFbLoginRequest(facebookID, listener, errorListener);
        fbLogoutRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(fbLogoutRequest);
    }

    /**
     * ================================================================================================================================================
     * Register with Google
     */

    public void linkGoogle(String authentication, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // Same shape as the linking call in the section above: one string in, MessageResponse out,
        // one 20 s attempt.
        LinkGoogleRequest linkGoogleRequest = new LinkGoogleRequest(authentication, listener, errorListener);
        linkGoogleRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(linkGoogleRequest);
    }

    public void googleLogin(String serverAuth, Response.Listener<GoogleLoginResponse> listener, Response.ErrorListener errorListener) {
        // serverAuth is the only credential forwarded.
        GoogleLoginRequest googleLoginRequest = new GoogleLoginRequest(serverAuth, listener, errorListener);
        googleLoginRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(googleLoginRequest);
    }

    /**
     * Clevertap profile
     */

    public void getClevertapProfile(Response.Listener<ClevertapProfileResponse> listener, Response.ErrorListener errorListener) {
        // No inputs beyond the listeners; 20 s, one attempt, main queue.
        GetClevertapProfile getClevertapProfileRequest = new GetClevertapProfile(listener, errorListener);
        getClevertapProfileRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getClevertapProfileRequest);
    }

    /**
     * ================================================================================================================================================
     * Login
     */

    public void login(String email, String password, Response.Listener<LoginResponse> listener,
                      Response.ErrorListener errorListener) {
        // Email and password go straight to the request. With one 20 s attempt, a slow server
        // produces a timeout error, not a second login post.
        PostLoginRequest postLoginRequest = new PostLoginRequest(email, password, listener, errorListener);
        postLoginRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(postLoginRequest);
    }

    public void loginThroughEmail(String email, String code, Response.Listener<LoginResponse> listener,
                                  Response.ErrorListener errorListener) {
        // Code-based login: the email and code replace the password, and the reply uses the same
        // LoginResponse type as login.
        LoginThroughEmailRequest postLoginRequest = new LoginThroughEmailRequest(email, code, listener, errorListener);
        postLoginRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(postLoginRequest);
    }

    public void logout(String authentication, String tracking, Response.Listener<MessageResponse> listener,
                       Response.ErrorListener errorListener) {
        // authentication and tracking are both forwarded, and the reply is a MessageResponse.
        DeleteLoginRequest deleteLoginRequest = new DeleteLoginRequest(authentication, tracking, listener, errorListener);
        deleteLoginRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(deleteLoginRequest);
    }

    public void requestVerificationCodeThroughEmailToVerifyEmail(String code, Response.Listener<MessageResponse> listener,
                                                                 Response.ErrorListener errorListener) {
        // The single code argument is forwarded. The local variable name matches the one in login,
        // but the request class is different.
        RequestVerificationCodeThroughEmailToVerifyEmailRequest postLoginRequest = new RequestVerificationCodeThroughEmailToVerifyEmailRequest(code, listener, errorListener);
        postLoginRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(postLoginRequest);
    }

    public void requestVerificationCodeThroughEmailToLogin(String code, Response.Listener<MessageResponse> listener,
                                                           Response.ErrorListener errorListener) {
        // Same shape as the verify-email variant; only the request class differs.
        RequestVerificationCodeThroughEmailToLoginRequest postLoginRequest = new RequestVerificationCodeThroughEmailToLoginRequest(code, listener, errorListener);
        postLoginRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(postLoginRequest);
    }

    /**
     * ================================================================================================================================================
     * GCM
     */

    public void registerGcmId(String id, Response.Listener<MessageResponse> listener,
                              Response.ErrorListener errorListener) {
        RegisterGCMRequest registerGCMRequest = new RegisterGCMRequest(id, listener, errorListener);
        // One retry here. The first attempt waits 20000 ms and the retry waits 20000 + 20000 × 1 =
        // 40000 ms, so the error listener can fire up to about 60 s after the call.
        registerGCMRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(registerGCMRequest);
    }

    public void unregisterGcmId(String authentication, String id, Response.Listener<MessageResponse> listener,
                                Response.ErrorListener errorListener) {
        UnregisterGCMRequest unregisterGCMRequest = new UnregisterGCMRequest(authentication, id, listener, errorListener);
        // Same one-retry policy as registration. The authentication value goes along with the ID
        // being removed.
        unregisterGCMRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(unregisterGCMRequest);
    }

    /**
     * ================================================================================================================================================
     * Account
     */

    public void checkExistingCustomer(Response.Listener<CheckExistingCustomerResponse> listener, Response.ErrorListener errorListener) {
        // No inputs; 20 s single attempt on the main queue.
        CheckExistingCustomerRequest getPointsRequest = new CheckExistingCustomerRequest(listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getAccountDetails(Response.Listener<AccountResponse> listener, Response.ErrorListener errorListener) {
        // The boolean passed to GetAccountRequest is the only difference from
        // getAccountDetailsAfterLogin, which passes true.
        GetAccountRequest getAccountRequest = new GetAccountRequest(listener, errorListener, false);
        // 37.5 s single attempt, the longest timeout among the account calls.
        getAccountRequest.setRetryPolicy(new DefaultRetryPolicy(37500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getAccountRequest);
    }

    public void getAccountDetailsAfterLogin(Response.Listener<AccountResponse> listener, Response.ErrorListener errorListener) {
        // Same request class and policy as getAccountDetails, with the flag set to true.
        GetAccountRequest getAccountRequest = new GetAccountRequest(listener, errorListener, true);
        getAccountRequest.setRetryPolicy(new DefaultRetryPolicy(37500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getAccountRequest);
    }

    public void getAccountDirect(Response.Listener<AccountResponse> listener, Response.ErrorListener errorListener) {
        // A separate request class from GetAccountRequest, with a 20 s timeout instead of 37.5 s.
        GetAccountDirect request = new GetAccountDirect(listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(request);
    }

    public void getBirthday(Response.Listener<GetBirthdayResponse> listener, Response.ErrorListener errorListener) {
        // 20 s single attempt; the reply is a GetBirthdayResponse.
        GetBirthdayRequest getAccountRequest = new GetBirthdayRequest(listener, errorListener);
        getAccountRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getAccountRequest);
    }

    public void updateAccountDetails(Account account, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // The whole Account object is handed to the request; this method reads none of its fields.
        UpdateAccountRequest updateAccountRequest = new UpdateAccountRequest(account, listener, errorListener);
        updateAccountRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(updateAccountRequest);
    }

    public void updateAccountDetailsV3(Account account, String code, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // Adds a code argument to the update; otherwise the same policy and queue as
        // updateAccountDetails.
        UpdateAccountRequestV3 updateAccountRequest = new UpdateAccountRequestV3(account, code, listener, errorListener);
        updateAccountRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(updateAccountRequest);
    }

    public void getVerificationCode(String mobileNumber, Response.Listener<MessageResponse> listener, Response.ErrorListener errorListener) {
        // The mobile number is forwarded. The request is added through the field without this.,
        // which is the same main queue.
        GetVerificationCodeRequest request = new GetVerificationCodeRequest(mobileNumber, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    public void getAppVersion(Response.Listener<AppVersionResponse> listener, Response.ErrorListener errorListener) {
        // No inputs; 20 s single attempt.
        GetAppVersionRequest getCurrentVersion = new GetAppVersionRequest(listener, errorListener);
        getCurrentVersion.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getCurrentVersion);
    }

    /**
     * ================================================================================================================================================
     * Coupon
     */

    public void getAccountCoupons(Response.Listener<AccountOfferResponse> listener,
                                  Response.ErrorListener errorListener) {
        GetAccountCouponsRequest getAccountCoupons = new GetAccountCouponsRequest(listener, errorListener);
        // The coupon calls use a 5 s single attempt, a quarter of the 20 s used in most other
        // sections.
        getAccountCoupons.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getAccountCoupons);
    }

    public void saveCoupon(String id, Response.Listener<MessageResponse> listener,
                           Response.ErrorListener errorListener) {
        // Only the coupon id is forwarded.
        SaveCouponRequest saveCoupon = new SaveCouponRequest(id, listener, errorListener);
        saveCoupon.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(saveCoupon);
    }

    public void redeemCoupon(Offer offer, Response.Listener<MessageResponse> listener,
                             Response.ErrorListener errorListener) {
        // The full Offer object is forwarded, not just an id as in saveCoupon.
        RedeemCouponRequest redeemCoupon = new RedeemCouponRequest(offer, listener, errorListener);
        redeemCoupon.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemCoupon);
    }

    public void getCouponsCatalog(DatabaseHelper databaseHelper,
                                  Response.Listener<OfferResponse> listener,
                                  Response.ErrorListener errorListener) {
        // The database helper is passed into the request along with the listeners; 5 s, one
        // attempt.
        GetCouponsCatalogRequest getCoupon = new GetCouponsCatalogRequest(databaseHelper, listener, errorListener);
        getCoupon.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getCoupon);
    }

    /**
     * ================================================================================================================================================
     * Lotto
     */

    public void getLottoEntries(Response.Listener<LottoEntriesResponse> listener, Response.ErrorListener errorListener) {
        GetLottoEntries getLottoEntries = new GetLottoEntries(listener, errorListener);
        // The lotto calls use 20 s, no retry, on the main queue.
        getLottoEntries.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getLottoEntries);
    }

    public void submitLottoEntry(String numbers, String email, Response.Listener<MessageResponse> listener,
                                 Response.ErrorListener errorListener) {
        // numbers is a single string; its format is built by the caller and forwarded unchanged
        // along with the email.
        SubmitLottoEntry submitLottoEntry = new SubmitLottoEntry(numbers, email, listener, errorListener);
        submitLottoEntry.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(submitLottoEntry);
    }

    public void getLottoMechanics(Response.Listener<GetLottoMechanicsResponse> listener, Response.ErrorListener errorListener) {
        // No inputs; same policy as the other lotto calls.
        GetLottoMechanics getLottoMechanics = new GetLottoMechanics(listener, errorListener);
        getLottoMechanics.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getLottoMechanics);
    }

    /**
     * ================================================================================================================================================
     * News
     */

    public void getNews(Response.Listener<NewsResponse> listener, Response.ErrorListener errorListener) {
        GetNewsRequest getNewsRequest = new GetNewsRequest(listener, errorListener);
        // 20 s single attempt on the main queue.
        getNewsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getNewsRequest);
    }

    /**
     * ================================================================================================================================================
     * Rewards
     */

    public void getAccountRewards(Response.Listener<AccountOfferResponse> listener,
                                  Response.ErrorListener errorListener) {
        // Reward list fetch with no inputs; 20 s, one attempt.
        GetAccountRewardsRequest getAccountRewards = new GetAccountRewardsRequest(listener, errorListener);
        getAccountRewards.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getAccountRewards);
    }

    public void redeemReward(String id, Response.Listener<MessageResponse> listener,
                             Response.ErrorListener errorListener) {
        // Shares RedeemRewardRequest with redeemRewardWithPromoCode, and passes an empty string
        // where that method passes the caller's promo code.
        RedeemRewardRequest redeemReward = new RedeemRewardRequest(id, "", listener, errorListener);
        redeemReward.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemReward);
    }

    public void redeemRewardWithPromoCode(String id, String promoCode, Response.Listener<MessageResponse> listener,
                                          Response.ErrorListener errorListener) {
        // promoCode is forwarded as given; a null value is not replaced here.
        RedeemRewardRequest redeemRewardWithPromoCode = new RedeemRewardRequest(id, promoCode, listener, errorListener);
        redeemRewardWithPromoCode.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemRewardWithPromoCode);
    }

    public void getRewardsCatalog(DatabaseHelper databaseHelper,
                                  Response.Listener<OfferResponse> listener,
                                  Response.ErrorListener errorListener) {
        // The database helper is forwarded with the listeners as in getCouponsCatalog, but with a
        // 20 s timeout instead of 5 s.
        GetRewardsCatalogRequest getRewards = new GetRewardsCatalogRequest(databaseHelper, listener, errorListener);
        getRewards.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getRewards);
    }

    public void giveGift(String recipient, String message, String id,
                         Response.Listener<MessageResponse> listener,
                         Response.ErrorListener errorListener) {
        // The constructor takes recipient, message and id in the same order as this method.
        GiveRewardRequest giveRewardRequest = new GiveRewardRequest(recipient, message, id, listener, errorListener);
        giveRewardRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(giveRewardRequest);
    }


    /**
     * ================================================================================================================================================
     * Daily deals
     */

    public void getDailyDealsBatchDeals(Response.Listener<DailyDealsRedeemedRewardsResponse> listener,
                                        Response.ErrorListener errorListener) {
        // No inputs; 20 s single attempt.
        GetDailyDealsBatchDeals getDailyDeals = new GetDailyDealsBatchDeals(listener, errorListener);
        getDailyDeals.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getDailyDeals);
    }

    public void redeemNoDeal(int tokenCount, int position, Response.Listener<MessageResponse> listener,
                             Response.ErrorListener errorListener) {
        // The no-deal, points, rewards and wifi redeem calls all take tokenCount and position and
        // differ only in request class and response type.
        RedeemNoDealRequest redeemNoDeal = new RedeemNoDealRequest(tokenCount, position, listener, errorListener);
        redeemNoDeal.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemNoDeal);
    }

    public void redeemPointsDeal(int tokenCount, int position, Response.Listener<RedeemPointsResponse> listener,
                                 Response.ErrorListener errorListener) {
        // The reply is parsed as a RedeemPointsResponse rather than a MessageResponse.
        RedeemPointsDealRequest redeemPointsDeal = new RedeemPointsDealRequest(tokenCount, position, listener, errorListener);
        redeemPointsDeal.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemPointsDeal);
    }

    public void redeemRewardsDeal(int tokenCount, int position, Response.Listener<MessageResponse> listener,
                                  Response.ErrorListener errorListener) {
        // Same arguments and policy as the two calls above, with a MessageResponse reply.
        RedeemRewardsDealRequest redeemRewardsDeal = new RedeemRewardsDealRequest(tokenCount, position, listener, errorListener);
        redeemRewardsDeal.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemRewardsDeal);
    }

    public void redeemWifiDeal(int tokenCount, int position, Response.Listener<WifiTopupResponse> listener,
                               Response.ErrorListener errorListener) {
        // The reply is a WifiTopupResponse, the same type topup uses.
        RedeemWifiDealRequest redeemWifiDeal = new RedeemWifiDealRequest(tokenCount, position, listener, errorListener);
        redeemWifiDeal.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemWifiDeal);
    }

    public void redeemDailyDeals(Response.Listener<RedeemDailyDealResponse> listener,
                                 Response.ErrorListener errorListener) {
        // Unlike the four redeem calls above, it takes no token count or position.
        RedeemDailyDealsRequest redeemDeal = new RedeemDailyDealsRequest(listener, errorListener);
        redeemDeal.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemDeal);
    }


    /**
     * ================================================================================================================================================
     * History
     */

    public void getEarningNewPointsRequest(int page, int pageSize, Response.Listener<PointHistoryResponse> listener,
                                           Response.ErrorListener errorListener) {
        // The history fetches take page and pageSize and forward both, and all of them in this
        // section use the main queue.
        EarningNewPointsRequest getPointsRequest = new EarningNewPointsRequest(page, pageSize, listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getEarningNewBrandPointsRequest(int page, int pageSize, Response.Listener<PointHistoryResponse> listener,
                                                Response.ErrorListener errorListener) {
        // Brand-point variant of earned points, with the same paging and 20 s policy.
        EarningNewBrandPointsRequest getPointsRequest = new EarningNewBrandPointsRequest(page, pageSize, listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getReceivedPointsRequest(int page, int pageSize, Response.Listener<PointHistoryResponse> listener,
                                         Response.ErrorListener errorListener) {
        // Received points; 20 s, one attempt.
        ReceivedPointsRequest getPointsRequest = new ReceivedPointsRequest(page, pageSize, listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getReceivedBrandPointsRequest(int page, int pageSize, Response.Listener<PointHistoryResponse> listener,
                                              Response.ErrorListener errorListener) {
        // Received brand points; same paging and policy as received points.
        ReceivedBrandPointsRequest getPointsRequest = new ReceivedBrandPointsRequest(page, pageSize, listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getSpentBrandPointsRequest(int page, int pageSize, Response.Listener<PointHistoryResponse> listener,
                                           Response.ErrorListener errorListener) {
        // The two spent histories use 5 s instead of the 20 s used by the other point histories.
        SpentBrandPointsRequest getPointsRequest = new SpentBrandPointsRequest(page, pageSize, listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getSpentPointsRequest(int page, int pageSize, Response.Listener<PointHistoryResponse> listener,
                                      Response.ErrorListener errorListener) {
        // 5 s single attempt, as for spent brand points.
        SpentPointsRequest getPointsRequest = new SpentPointsRequest(page, pageSize, listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getSentPointsRequest(int page, int pageSize, Response.Listener<PointHistoryResponse> listener,
                                     Response.ErrorListener errorListener) {
        // Sent points; back to the 20 s single attempt.
        SentPointsRequest getPointsRequest = new SentPointsRequest(page, pageSize, listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getSentBrandPointsRequest(int page, int pageSize, Response.Listener<PointHistoryResponse> listener,
                                          Response.ErrorListener errorListener) {
        // Sent brand points; same policy as sent points.
        SentBrandPointsRequest getPointsRequest = new SentBrandPointsRequest(page, pageSize, listener, errorListener);
        getPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getPointsRequest);
    }

    public void getReceivedStampsAndRaffleRequest(DatabaseHelper databaseHelper, int page, boolean isTransactionHistory, Response.Listener<StampsAndRaffleHistoryResponse> listener,
                                                  Response.ErrorListener errorListener) {
        // Takes a single page number with no page size, plus the database helper and the
        // isTransactionHistory flag, all forwarded.
        StampsAndRafflesRequest getGifts = new StampsAndRafflesRequest(databaseHelper, page, isTransactionHistory, listener, errorListener);
        getGifts.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getGifts);
    }

    public void getReceivedGiftsHistoryRequest(int page, int pageSize, Response.Listener<GiftHistoryResponse> listener,
                                               Response.ErrorListener errorListener) {
        // Received and sent gift histories share ReceivedGiftsRequest. The literal "recipient"
        // here and "sender" in getSentGiftsHistoryRequest is the only difference between them.
        ReceivedGiftsRequest getGifts = new ReceivedGiftsRequest(page, pageSize, "recipient", listener, errorListener);
        getGifts.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getGifts);
    }

    public void getSentGiftsHistoryRequest(int page, int pageSize, Response.Listener<GiftHistoryResponse> listener,
                                           Response.ErrorListener errorListener) {
        // Same request class and policy as the received history, with "sender" as the third
        // argument.
        ReceivedGiftsRequest getGifts = new ReceivedGiftsRequest(page, pageSize, "sender", listener, errorListener);
        getGifts.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getGifts);
    }

    public void getredeemBirthdayTreatHistory(Response.Listener<PromoCodeHistoryResponse> listener,
                                              Response.ErrorListener errorListener) {
        // No paging arguments; 20 s single attempt.
        RedeemBirthdayTreatHistoryRequest getHistory = new RedeemBirthdayTreatHistoryRequest(listener, errorListener);
        getHistory.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getHistory);
    }

    /**
     * Builds and returns the request without adding it to either queue, so the caller decides
     * whether and where to queue it and can keep the reference for cancelling.
     */
    public GetAllNotificationsRequest getAllNewNotificationsRequest(DatabaseHelper databaseHelper,
                                                                    Response.Listener<ArrayList<Notification>> listener,
                                                                    Response.ErrorListener errorListener,
                                                                    Context context) {
        return new GetAllNotificationsRequest(databaseHelper, listener, errorListener, context);
    }

    /**
     * Takes no error listener. isNew, the helper, the listener and the context go to the request
     * constructor.
     */
    public void getLoyaltyHistoryRequest(boolean isNew, DatabaseHelper databaseHelper,
                                         Response.Listener<ArrayList<History>> listener,
                                         Context context) {
        GetLoyaltyHistoryRequest getLoyaltyHistoryRequest = new GetLoyaltyHistoryRequest(isNew, databaseHelper, listener, context);
    }

    /**
     * start is forwarded along with the helper, both listeners and the context.
     */
    public void getWalletHistory(DatabaseHelper databaseHelper, int start, Response.Listener<ArrayList<History>> listener,
                                 Response.ErrorListener errorListener,
                                 Context context) {
        GetAllWalletHistoryRequest getAllWalletHistoryRequest = new GetAllWalletHistoryRequest(databaseHelper, start, listener, errorListener, context);
    }

    /**
     * total is forwarded along with the same values getWalletHistory passes.
     */
    public void getWalletCashInHistory(DatabaseHelper databaseHelper, int total, Response.Listener<ArrayList<History>> listener,
                                       Response.ErrorListener errorListener,
                                       Context context) {
        GetCashInHistoryRequest getAllWalletHistoryRequest = new GetCashInHistoryRequest(databaseHelper, total, listener, errorListener, context);
    }


    /**
     * ================================================================================================================================================
     * CLiQQ Shop
     */
    public void getCliqqShopCatalog(DatabaseHelper databaseHelper, Response.Listener<CliqqShopResponse> listener,
                                    Response.ErrorListener errorListener, Context context) {
        // The request is queued only after the credentials helper calls back with true. When it
        // calls back with false, nothing is queued here and this method calls neither listener.
        // errorListener is also handed to the helper.
        CliqqShopCredentials.doCliqqShopActivity(databaseHelper, clearTokenState -> {
            if (clearTokenState) {
                GetCliqqShopCatalogRequest getRewards = new GetCliqqShopCatalogRequest(listener, errorListener);
                // 60 s single attempt, the longest timeout in the class.
                getRewards.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                this.queue.add(getRewards);
            }
        }, errorListener, context);
    }

    public void getCliqqShopToken(Response.Listener<CliqqShopTokenResponse> listener,
                                  Response.ErrorListener errorListener) {
        GetCliqqShopToken getCliqqShopToken = new GetCliqqShopToken(listener, errorListener);
        // Up to four attempts: 2500 ms, then 5000, 10000 and 20000 ms, because each retry adds the
        // current timeout times the multiplier of 1. The error listener may fire about 37.5 s
        // after the call.
        getCliqqShopToken.setRetryPolicy(new DefaultRetryPolicy(2500, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getCliqqShopToken);
    }

    public void getAccountCliqqShop(DatabaseHelper databaseHelper, Response.Listener<AccountCliqqShopResponse> listener,
                                    Response.ErrorListener errorListener,
                                    Context context) {
        // Same gate as getCliqqShopCatalog: the account request is built and queued only inside
        // the callback, and only when the callback reports true.
        CliqqShopCredentials.doCliqqShopActivity(databaseHelper, clearTokenState -> {
            if (clearTokenState) {
                GetAccountCliqqShopRequest getAccountRewards = new GetAccountCliqqShopRequest(listener, errorListener);
                getAccountRewards.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                this.queue.add(getAccountRewards);
            }
        }, errorListener, context);
    }

    public void redeemCliqqShopReward(JSONArray jsonCart, String jsonToken,
                                      int errorCount, String jsonAccount, Date originalDate,
                                      boolean isQueued,
                                      Response.Listener<CliqqShopRedeemResponse> listener,
                                      Response.ErrorListener errorListener) {
        // The cart, token, error count, account JSON, date and isQueued flag are forwarded
        // unchanged; this method uses none of them itself.
        RedeemCliqqShopRequest redeemCliqqShopRequest = new RedeemCliqqShopRequest(jsonCart, jsonToken, errorCount, jsonAccount,
                originalDate, isQueued, listener, errorListener);
        // 30 s, no retry, main queue.
        redeemCliqqShopRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemCliqqShopRequest);
    }


    /**
     * ================================================================================================================================================
     * POINTS
     */

    public void givePoints(String recipient, BigDecimal points, String message,
                           Response.Listener<MessageResponse> listener,
                           Response.ErrorListener errorListener) {
        // The constructor takes points before recipient, the reverse of this method's parameter
        // order, so a new argument must go in the right slot on both sides.
        GivePointsRequest givePointsRequest = new GivePointsRequest(points, recipient, message, listener, errorListener);
        givePointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(givePointsRequest);
    }

    public void convertPointsToPeso(String id, String accountUUID, String autoConvert,
                                    Response.Listener<MessageResponse> listener,
                                    Response.ErrorListener errorListener) {
        // id, accountUUID and autoConvert are passed as strings in the order received.
        ConvertPointsToPesoRequest convertPointsToPesoRequest = new ConvertPointsToPesoRequest(id, accountUUID, autoConvert,
                listener, errorListener);
        convertPointsToPesoRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(convertPointsToPesoRequest);
    }

    /**
     * ================================================================================================================================================
     * BRAND POINTS
     */

    public void giveBrandPoints(String recipient, BigDecimal points, String message, String brand_id,
                                Response.Listener<MessageResponse> listener,
                                Response.ErrorListener errorListener) {
        // The order differs again: the constructor takes points, message, recipient, then
        // brand_id, while this method takes recipient first and message third.
        GiveBrandPointsRequest giveBrandPointsRequest = new GiveBrandPointsRequest(points, message, recipient, brand_id,
                listener, errorListener);
        giveBrandPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(giveBrandPointsRequest);
    }


    /**
     * ================================================================================================================================================
     * WALLET
     */

    public void getWalletCredentialToken(Response.Listener<WalletCredentialsResponse> listener, Response.ErrorListener errorListener) {
        GetWalletCredentialToken getWalletCredentialToken = new GetWalletCredentialToken(listener, errorListener);
        // The wallet token calls use 2500 ms with three retries: up to four attempts and about
        // 37.5 s before an error reaches the listener.
        getWalletCredentialToken.setRetryPolicy(new DefaultRetryPolicy(2500, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getWalletCredentialToken);
    }

    public void getROPCtoken(String userID, Response.Listener<WalletCredentialsResponse> listener, Response.ErrorListener errorListener) {
        // userID is forwarded; same four-attempt policy as getWalletCredentialToken.
        GetROPCtokenRequest getROPCToken = new GetROPCtokenRequest(userID, listener, errorListener);
        getROPCToken.setRetryPolicy(new DefaultRetryPolicy(2500, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getROPCToken);
    }

    public void hasPin(Response.Listener<HasPinResponse> listener, Response.ErrorListener errorListener) {
        InquireifUserHasPinRequest isUserHasPin = new InquireifUserHasPinRequest(listener, errorListener);
        // Same short-timeout, three-retry policy as the token calls.
        isUserHasPin.setRetryPolicy(new DefaultRetryPolicy(2500, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(isUserHasPin);
    }

    public void refreshToken(Response.Listener<WalletCredentialsResponse> listener, Response.ErrorListener errorListener) {
        RefreshROPCTokenRequest refreshROPCTokenRequest = new RefreshROPCTokenRequest(listener, errorListener);
        // Refresh uses the same 2500 ms, three-retry policy as the first token fetch.
        refreshROPCTokenRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(refreshROPCTokenRequest);
    }

    public void diyResetWalletPin(JSONObject jsonObject, Response.Listener<MessageResponse> listener,
                                  Response.ErrorListener errorListener) {
        // The caller-built JSON body is forwarded; 20 s, one attempt.
        DIYResetWalletPinRequest diyResetWalletPinRequest = new DIYResetWalletPinRequest(jsonObject, listener,
                errorListener);
        diyResetWalletPinRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(diyResetWalletPinRequest);
    }


    public void resetWalletPin(JSONObject jsonObject,Response.Listener<MessageResponse> listener,Response.ErrorListener errorListener) {
        // No retry policy is set here or in changeWalletPin, so each request keeps the policy it
        // was constructed with.
        ResetWalletPinRequest resetWalletPinRequest = new ResetWalletPinRequest(jsonObject,listener,errorListener);
        this.queue.add(resetWalletPinRequest);
    }

    public void changeWalletPin(JSONObject jsonObject,Response.Listener<MessageResponse> listener,Response.ErrorListener errorListener) {
        // The caller-built JSON body is forwarded as in resetWalletPin.
        ChangeWalletPinRequest changeWalletPinRequest = new ChangeWalletPinRequest(jsonObject,listener,errorListener);
        this.queue.add(changeWalletPinRequest);
    }

    public void getHashedPin(Response.Listener<HashedPasswordResponse> listener, Response.ErrorListener errorListener) {
        GetHashedPinRequest getHashedRequest = new GetHashedPinRequest(listener, errorListener);
        // Three retries at 20 s: the attempts wait 20, 40, 80 and 160 s, up to five minutes in
        // total before the error listener fires.
        getHashedRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getHashedRequest);
    }

    public void getTOTPKey(Response.Listener<GetTOTPKeyResponse> listener, Response.ErrorListener errorListener) {
        GetTOTPKeyRequest getTOTPKeyRequest = new GetTOTPKeyRequest(listener, errorListener);
        // Two retries: 20 s, 40 s, 80 s, so up to about 140 s in all.
        getTOTPKeyRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getTOTPKeyRequest);
    }

    public void getServerTime(Response.Listener<GetServerTimeResponse> listener, Response.ErrorListener errorListener) {
        GetServerTimeRequest getServerTimeRequest = new GetServerTimeRequest(listener, errorListener);
        // Same three-retry, 20 s policy as getHashedPin.
        getServerTimeRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getServerTimeRequest);
    }

    public void getAddMoneyHistory(int page, int pageSize, Response.Listener<AddMoneyHistoryResponse> listener,
                                   Response.ErrorListener errorListener) {
        // page and pageSize are forwarded. No retry policy is set, so the request keeps the one it
        // was constructed with.
        AddMoneyRequestHistory addMoneyRequestHistory = new AddMoneyRequestHistory(page, pageSize, listener, errorListener);
        this.queue.add(addMoneyRequestHistory);
    }

    public void getWalletTransactionHistory(int page, int pageSize, Response.Listener<WalletTransactionHistoryResponse> listener,
                                            Response.ErrorListener errorListener) {
        GetWalletTransactionHistoryRequest getWalletTransactionHistoryRequest = new GetWalletTransactionHistoryRequest(page, pageSize, listener, errorListener);
        // 20 s single attempt on the main queue.
        getWalletTransactionHistoryRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getWalletTransactionHistoryRequest);
    }

    public void actionForTransferRequest(String accountUuid, String actionFor,
                                         Response.Listener<TransferMoneyResponse> listener,
                                         Response.ErrorListener errorListener) {
        // accountUuid and actionFor are forwarded as given.
        ActionForTransferRequest actionForTransferRequest = new ActionForTransferRequest(accountUuid, actionFor, listener, errorListener);
        actionForTransferRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(actionForTransferRequest);
    }

    public void addMoney(BigDecimal value,
                         Response.Listener<CreateCashInResponse> listener, Response.ErrorListener errorListener) {
        // The BigDecimal amount is forwarded without rounding or sign checks; 20 s, one attempt.
        AddMoneyRequest getAddMoneyRequest = new AddMoneyRequest(value, listener, errorListener);
        getAddMoneyRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getAddMoneyRequest);
    }

    public void transferMoney(String uuid, BigDecimal value, String message,
                              Response.Listener<TransferMoneyResponse> listener, Response.ErrorListener errorListener) {
        // Recipient uuid, amount and message go to the request in the same order. With one 20 s
        // attempt, a timed-out transfer is not resent by Volley.
        TransferMoneyRequest transferMoneyRequest = new TransferMoneyRequest(uuid, value, message, listener, errorListener);
        transferMoneyRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(transferMoneyRequest);
    }

    public void requestMoney(String recepientProfileId, BigDecimal amount,
                             String message, String countrycode, Response.Listener<MoneyRequestResponse> listener,
                             Response.ErrorListener errorListener) {
        // Recipient profile id, amount, message and country code are forwarded in order.
        RequestMoneyRequest requestMoneyRequest = new RequestMoneyRequest(recepientProfileId, amount, message, countrycode, listener, errorListener);
        requestMoneyRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(requestMoneyRequest);
    }

    public void getTransferMoneyRequestsHistory(int page, int pageSize, Response.Listener<TransferMoneyRequestHistoryResponse> listener,
                                                Response.ErrorListener errorListener) {
        // null is passed for the first two constructor arguments; only the paging values come from
        // the caller.
        GetTransferMoneyRequestsHistory getTransferMoneyRequestsHistory = new GetTransferMoneyRequestsHistory(null, null, page, pageSize, listener, errorListener);
        getTransferMoneyRequestsHistory.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getTransferMoneyRequestsHistory);
    }

    public void getRuigiTokenRequest(String entityId, String verificationId, String authenticationToken, String mobileNumber, Response.Listener<RuigiTokenResponse> listener, Response.ErrorListener errorListener) {
        // The four identifiers are forwarded. Unlike the wallet calls around it, this request goes
        // on the default-trust queue, with a 10 s single attempt.
        GetWifiRuigiTokenRequest getWifiRuigiTokenRequest = new GetWifiRuigiTokenRequest(entityId, verificationId, authenticationToken, mobileNumber, listener, errorListener);
        getWifiRuigiTokenRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        noSSLPinningQueue.add(getWifiRuigiTokenRequest);
    }

    public void getWifiUserPassRequest(String authorization, String url, Response.Listener<WifiUsernameAndPasswordResponse> listener, Response.ErrorListener errorListener) {
        // Takes the target url from the caller but uses the main queue. When the certificate setup
        // succeeded, that server's chain must lead to a bundled certificate, or the call fails
        // with an SSL error.
        GetWifiUserPassRequest getWifiRuigiTokenRequest = new GetWifiUserPassRequest(authorization, url, listener, errorListener);
        getWifiRuigiTokenRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getWifiRuigiTokenRequest);
    }

    public void getWalletBalance(Response.Listener<WalletBalanceResponse> listener, Response.ErrorListener errorListener) {
        GetWalletBalanceRequest getWalletBalanceRequest = new GetWalletBalanceRequest(listener, errorListener);
        // Balance uses the same 2500 ms, three-retry policy as the token calls.
        getWalletBalanceRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getWalletBalanceRequest);
    }

    public void redeemWalletVoucherCode(String code, Response.Listener<WalletVoucherCodeResponse> listener, Response.ErrorListener errorListener) {
        // The voucher code is forwarded; 20 s, no retry.
        RedeemWalletVoucherCode redeemWalletVoucherCode = new RedeemWalletVoucherCode(code, listener, errorListener);
        redeemWalletVoucherCode.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(redeemWalletVoucherCode);
    }

    /**
     * ================================================================================================================================================
     * Users Raffle
     */

    public void getAccountRaffles(Response.Listener<AccountRaffleResponse> listener, Response.ErrorListener errorListener) {
        GetAccountRaffleRequest getAccountRaffle = new GetAccountRaffleRequest(listener, errorListener);
        // 20 s single attempt on the main queue.
        getAccountRaffle.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(getAccountRaffle);
    }

    /**
     * ================================================================================================================================================
     * Wifi packages
     */

    public void topup(int id, Response.Listener<WifiTopupResponse> listener, Response.ErrorListener errorListener) {
        // The package id is an int and is forwarded unchanged.
        TopupRequest topupRequest = new TopupRequest(id, listener, errorListener);
        topupRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(topupRequest);
    }

    public void inquireCurrentData(Response.Listener<InquireCurrentDataResponse> listener, Response.ErrorListener errorListener) {
        // No inputs; 20 s single attempt.
        InquireCurrentDataRequest inquireCurrentDataRequest = new InquireCurrentDataRequest(listener, errorListener);
        inquireCurrentDataRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(inquireCurrentDataRequest);
    }

    public void getTopUpHistory(int page, int pageSize, Response.Listener<WifiTopupHistoryResponse> listener, Response.ErrorListener errorListener) {
        // page and pageSize are forwarded; 20 s, one attempt.
        TopupHistoryRequest topUpHistoryRequest = new TopupHistoryRequest(page, pageSize, listener, errorListener);
        topUpHistoryRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(topUpHistoryRequest);
    }

    /**
     * ================================================================================================================================================
     * Access Token
     */

    public void getAccessTokenCredentials(Response.Listener<GetAccessTokenResponse> listener, Response.ErrorListener errorListener) {
        GetAccessTokenCredentials request = new GetAccessTokenCredentials(listener, errorListener);
        // Same four-attempt, 2500 ms policy as the wallet token calls, about 37.5 s in the worst
        // case.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(request);
    }

    /**
     * ================================================================================================================================================
     * Open Points
     */

    public void getQrOpenPoints(Response.Listener<QrOpenPointsResponse> listener, Response.ErrorListener errorListener){
        QrOpenPointsRequest qrOpenPointsRequest = new QrOpenPointsRequest(listener, errorListener);
        // The open points calls share a 20 s single attempt on the main queue, and only the
        // conversion takes arguments.
        qrOpenPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(qrOpenPointsRequest);
    }

    public void bindOpenPointsRequest(Response.Listener<BindOpenPointsResponse> listener, Response.ErrorListener errorListener){
        BindOpenPointsRequest bindOpenPointsRequest = new BindOpenPointsRequest(listener, errorListener);
        // No inputs; same policy as the other open points calls.
        bindOpenPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(bindOpenPointsRequest);
    }

    public void unbindOpenPointsAccount(Response.Listener<UnbindOpenPointsResponse> listener, Response.ErrorListener errorListener){
        UnbindOpenPointsRequest unbindOpenPointsRequest = new UnbindOpenPointsRequest(listener, errorListener);
        // No inputs; 20 s single attempt.
        unbindOpenPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(unbindOpenPointsRequest);
    }

    public void balanceInquiryOpenPoints(Response.Listener<BalanceOpenPointsResponse> listener, Response.ErrorListener errorListener){
        BalanceOpenPointsRequest balanceOpenPointsRequest = new BalanceOpenPointsRequest(listener, errorListener);
        // Balance inquiry: no inputs, 20 s, one attempt.
        balanceOpenPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(balanceOpenPointsRequest);
    }

    public void conversionRateOpenPoints(Response.Listener<ConversionRateResponse> listener, Response.ErrorListener errorListener){
        ConversionRateRequest conversionRateRequest = new ConversionRateRequest(listener, errorListener);
        // No inputs; the rate arrives in a ConversionRateResponse.
        conversionRateRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(conversionRateRequest);
    }

    public void convertOpenPoints(BigDecimal openpoints, BigDecimal cliqqPoints, Response.Listener<ConvertOpenPointsResponse> listener, Response.ErrorListener errorListener){
        // Both amounts are BigDecimal and go to the request in the order received, openpoints
        // first.
        ConvertOpenPointsRequest convertOpenPointsRequest = new ConvertOpenPointsRequest(openpoints, cliqqPoints, listener, errorListener);
        convertOpenPointsRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(convertOpenPointsRequest);
    }

    public void addCard(Account account, String cardNumber, Response.Listener<MessageResponse> listener,
                        Response.ErrorListener errorListener) {
        // The Account object and card number are forwarded; 20 s, one attempt, main queue.
        AddCardRequest addCardRequest = new AddCardRequest(account, cardNumber, listener, errorListener);
        addCardRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.queue.add(addCardRequest);
    }

}
