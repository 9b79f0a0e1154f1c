/*
 * Wraps the Smartech analytics SDK so screens can send named events, with or without a payload.
 * The constructor keeps the SDK instance and the application context in static fields, so each new
 * NetcoreUtils overwrites them and every instance shares them. The event-name constants are
 * instance fields, so callers need an instance to reach them; the string sent is the field's
 * value, which often differs from its name (App_Wifi_AddMB sends "Wifi_Add_mb_new").
 */
package com.soldevex.loyalty.Utils;

import android.content.Context;
import android.util.Log;

import com.pritanor.android.Smartech;
import com.soldevex.loyalty.CliqqApp;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class NetcoreUtils {

    /**
     * Set true once the constructor has obtained the SDK instance; nothing in this class reads it.
     */
    public boolean hasInitialized;

    public NetcoreUtils() {
        instanceContext = CliqqApp.getAppContext();
        // The SDK is handed a weak reference to the application context.
        smartech = Smartech.getInstance(new WeakReference<>(CliqqApp.getAppContext()));
        hasInitialized = true;
    }

    public static Smartech smartech;

    public static Context instanceContext;

    public final String Login_Success = "Login_Success";
    public final String Login_Success_Error = "Login_Success_Error";
    public final String Verification_Code_Sent = "Verification_Code_Sent";
    public final String Verification_Code_Error = "Verification_Code_Error";
    public final String Loyalty_AddCard = "Loyalty_AddCard";
    public final String App_Wifi_Login = "Wifi_Login";
    public final String App_Wifi_Login_E = "Wifi_Login_Error";
    public final String App_Wifi_AddMB = "Wifi_Add_mb_new";
    public final String App_Wifi_AddMB_E = "Wifi_Add_mb_Error";
    public final String Manage_Transaction = "Manage_Transaction";
    public final String Manage_Transaction_Error = "Manage_Transaction_Error";
    public final String Promotion_View = "Promotion_View";
    public final String App_eWallet_Refresh = "Wallet_Refresh_new";
    public final String eWallet_Sign_In = "eWallet_Sign_In";
    public final String eWallet_Sign_In_Error = "eWallet_Sign_In_Error";
    public final String WalletPay_Barcode_Generated = "WalletPay_Barcode_Generated_final";
    public final String WalletPay_Barcode_Request = "WalletPay_Barcode_Request_final";
    public final String WalletPay_Barcode_Request_Error = "WalletPay_Barcode_Request_Error";
    public final String Load_eWallet = "Load_eWallet_new";
    public final String Load_eWallet_Error = "Load_eWallet_Error_final";
    public final String eWallet_GC_Redemption = "eWallet_GC_Redemption";
    public final String eWallet_GC_Redemption_Error = "eWallet_GC_Redemption_Error";
    public final String eWallet_Send = "eWallet_Send_final";
    public final String eWallet_Send_Error = "eWallet_Send_Error_final";
    public final String eWallet_Request = "eWallet_Request_final";
    public final String eWallet_Receive_Request = "eWallet_Receive_Request_final";
    public final String Pay_Bill_Search = "Pay_Bill_Search";
    public final String Pay_Bill_Input_Info = "Pay_Bill_Input_Info_new";
    public final String Pay_Bill_Barcode_Generated = "Pay_Bill_Barcode_Generated_final";
    public final String Pay_Bill_Barcode_Generated_Error = "Pay_Bill_Barcode_Generated_Error";
    public final String Select_Load_Options = "Select_Load_Options";
    public final String Buy_Load_Input_Info = "Buy_Load_Input_Info_new";
    public final String Buy_Load_Barcode_Generated = "Buy_Load_Barcode_Generated_final";
    public final String Buy_Load_Barcode_Generated_Error = "Buy_Load_Barcode_Generated_Error";
    public final String Select_E_Money_Provider = "Select_E-Money_Provider";
    public final String E_Money_Input_Info = "E-Money_Input_Info_new";
    public final String E_Money_Input_Info_E = "E-Money_Input_Info_E";
    public final String E_Money_Barcode_Generated = "e-Money_Barcode_Generated_new";
    public final String E_Money_Barcode_Generated_Error = "e-Money_Barcode_Generated_Error";
    public final String Promo_ConvertP2P = "Promo_ConvertP2P_new";
    public final String Promo_ConvertP2P_Error = "Promo_ConvertP2P_Error";
    public final String Promo_ConvertStamps2Wallet = "Promo_ConvertStamps2Wallet_final";
    public final String Promo_ConvertStamps2Wallet_Error = "Promo_ConvertStamps2Wallet_Error";
    /**
     * Carries the same string as Promo_ConvertStamps2Wallet, so both constants send the same event
     * name.
     */
    public final String Promo_ConvertStamps2P = "Promo_ConvertStamps2Wallet_final";
    public final String Promo_ConvertStamps2P_Error = "Promo_ConvertStamps2P_Error";
    public final String Use_Promo_Codes = "Use_Promo_Codes";
    public final String Use_Promo_Codes_Error = "Use_Promo_Codes_Error";
    public final String Use_E_Payment_Credits = "Use_E-Payment_Credits";
    public final String Use_E_Payment_Credits_Error = "Use_E-Payment_Credits_Error";
    public final String Use_Points = "Use_Points";
    public final String Use_Points_Error = "Use_Points_Error";
    public final String Use_e_Stamps = "Use_e-Stamps";
    public final String Use_e_Stamps_Error = "Use_e-Stamps_Error";
    public final String Loyalty_RC_Gift = "Loyalty_RC_Gift";
    public final String Loyalty_RC_Gift_Error = "Loyalty_RC_Gift_Error";
    public final String Send_Points = "Send_Points_new";
    public final String Send_Points_Error = "Send_Points_Error";
    public final String Logout_Success = "Logout_Success";
    public final String CG_Redirect = "CG_Redirect";
    public final String Screen_Load = "Screen_Load";
    public final String App_Redemption_RC_ProductView = "App_Redemption_RC_ProductView";
    public final String App_Redemption_RC_PromoCodeApplied = "App_Redemption_RC_PromoCodeApplied";
    public final String App_PWARedirect = "App_PWARedirect";
    /**
     * Carries the same string as Pay_Bill_Barcode_Generated_Error, so both send one event name.
     */
    public final String App_Bill_InputInfo_E = "Pay_Bill_Barcode_Generated_Error";
    public final String App_Promo_LoadTo = "App_Promo_LoadTo";

    /**
     * True only when both static fields were set, which happens once any instance has been
     * constructed.
     */
    public boolean hasNetcore() {
        if(smartech == null)
            return false;
        if(instanceContext == null)
            return false;
        return true;
    }

    /**
     * Sends the event with no payload by passing null to the two-argument overload.
     */
    public boolean trackEvent(String eventName) {
        return trackEvent(eventName, null);
    }

    /**
     * Does not call hasNetcore; a null smartech throws NullPointerException, which is caught like
     * any SDK error. Returns true only when the SDK call returned without throwing.
     */
    public boolean trackEvent(String eventName, HashMap<String, Object> payload) {
        try {
            // A null payload goes to the SDK's name-only overload, so the SDK never receives a
            // null map.
            if(payload == null) {
                smartech.trackEvent(eventName);
            } else {
                // The full payload is written to the log before it is sent.
                Log.i("NETCOREUTILS", "Payload:" + payload.toString());
                smartech.trackEvent(eventName, payload);
            }
            Log.i("NETCOREUTILS", "Send Event:" + eventName);
            return true;
        } catch (Exception e) {
            Log.e("NETCOREUTILS", "Netcore not present.");
            e.printStackTrace();
            return false;
        }
    }

}
