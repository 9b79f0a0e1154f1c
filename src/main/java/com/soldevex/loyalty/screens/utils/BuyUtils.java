/*
 * Builds the request data for a purchase from a map of item values. computeNeededParams reads
 * those values and turns 63-prefixed mobile numbers into 0-prefixed ones. It then switches on the
 * merchant type to pick a service type, a description, receipt remarks and a JSON body of shopping
 * parameters. A receipt-remarks row stored in the local database can override the chosen remarks,
 * a default JSON body is filled in when no case added a field, and everything comes back as a
 * six-element string array. computeFinalAmount separately adds an optional convenience fee to a
 * biller cost.
 */
package com.soldevex.loyalty.screens.utils;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.soldevex.loyalty.Exceptions.ClosedDatabaseHelperException;
import com.soldevex.loyalty.Models.Account.Account;
import com.soldevex.loyalty.Models.Lists.Biller;
import com.soldevex.loyalty.Models.Lists.BillerReceiptRemarks;
import com.soldevex.loyalty.Models.facade.AccountManager;
import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Helper methods and merchant type constants for buying items.
 */
public class BuyUtils {
    // Merchant type values
    public static final String BEEP = "beep";
    /**
     * computeNeededParams compares the "type" entry of its input map against these merchant type
     * values, so a type must match one exactly, including case and spaces, or it falls to the
     * default branch.
     */
    public static final String BILLS_PAYMENT = "billspayment";

    public static final String CBN = "cbn";
    public static final String COINSPH = "coinsph";

    public static final String DCTECH = "dctech_dataconnect";
    public static final String DOCTORCASH = "doctorcash";

    public static final String EPASS = "epass";
    public static final String EPINS = "epins";

    public static final String GCASH = "gcash";
    public static final String GOFAST = "gofast";

    public static final String FASTLOAN = "fast loan";

    public static final String LOAD = "load";

    public static final String LAZADA = "lazada";

    public static final String MINT = "paymentwall";
    public static final String MULTICREDIT = "multicredit";

    public static final String NEXLOGIC = "nexlogic";

    public static final String PAYMAYA = "paymaya";

    public static final String TOPUP = "topup";

    public static final String XENDIT = "xendit";

    //apollo
    public static final String APOLLO = "apollo";
    public static final String APOLLOAGGREGATOR = "apolloaggregator";

    // Kiosk tests for CliqQ
    public static final String KIOKS_XENDIT_TEST = "test_kiosk_xendit";
    /**
     * The switch in this class has no case for these test codes, so a type with one of these
     * values reaches the default branch unless its string equals a live merchant type.
     */
    public static final String KIOKS_APOLLO_AGGREGATOR_TEST = "test_kiosk_apolloaggregator";
    public static final String KIOSK_MULTICREDIT_TEST = "test_multicredit";
    public static final String KIOSK_APOLLO_TEST = "test_kiosk_apollo";
    public static final String KIOSK_GOFAST_TEST = "test_kiosk_gofast";
    public static final String KIOSK_LAZADA_TEST = "test_Kiosk_Lazada";
    public static final String KIOSK_FASTLOAN_TEST = "test_kiosk_fastloan";
    public static final String KIOSK_BILLS_TEST = "dummybillspayment";
    public static final String KIOSK_NEXLOGIC_TEST = "test_kiosk_nexlogic";
    /**
     * Same string as COINSPH, so a type with this value takes exactly the live merchant's case.
     */
    public static final String KIOSK_COINSPH_TEST = "coinsph";
    public static final String KIOSK_DCTECH_TEST = "test_dctech_dataconnect";
    public static final String KIOSK_DOCTORCASH_TEST = "doctorcashtest";
    public static final String KIOSK_EPASS_TEST = "epass2_test";
    public static final String KIOSK_EPINS_TEST = "dummygamecards";
    public static final String KIOSK_GCASH_TEST = "gcash_test";
    public static final String KIOSK_LOAD_TEST = "dummyeload";
    public static final String KIOSK_TOPUP_TEST = "dummytopup";
    /**
     * Same string as PAYMAYA, so a type with this value takes exactly the live merchant's case.
     */
    public static final String KIOSK_PAYMAYA_TEST = "paymaya";

    // Kiosk service type values
    public static final String KIOSK_FASTLOAN = "Kiosk_FastLoan";
    /**
     * The switch returns its own string literals as the service type and uses only
     * KIOSK_MULTICREDIT from this group, so editing the other constants does not change what
     * computeNeededParams returns.
     */
    public static final String KIOSK_GOFAST = "Kiosk_GoFast";
    public static final String KIOSK_APOLLO = "Kiosk_Apollo";
    public static final String KIOSK_APOLLO_AGGREGATOR = "Kiosk_Apolloaggregator";
    /**
     * Equal to MULTICREDIT, so for that merchant the service type and the merchant type are the
     * same string.
     */
    public static final String KIOSK_MULTICREDIT = "multicredit";
    public static final String KIOSK_XENDIT = "Kiosk_Xendit";
    public static final String KIOSK_PAYMAYA = "Kiosk_PAYMAYA";
    public static final String KIOSK_BEEP = "Kiosk_BEEP";
    public static final String KIOSK_EPINS = "Kiosk_EPINS";
    public static final String KIOSK_GCASH = "Kiosk_GCASH";
    public static final String KIOSK_TOPUP = "Kiosk_TOPUP";
    public static final String KIOSK_BILLS = "Kiosk_BillsPayment";
    public static final String KIOSK_NEXLOGIC = "Kiosk_Nexlogic";
    public static final String KIOSK_COINSPH = "Kiosk_COINSPH";
    /**
     * Equal to DCTECH, so for that merchant the service type and the merchant type are the same
     * string.
     */
    public static final String KIOSK_DCTECH = "dctech_dataconnect";
    public static final String KIOSK_DOCTORCASH = "Kiosk_DoctorCash";
    public static final String KIOSK_EPASS = "Kiosk_EPASS";
    public static final String KIOSK_LOAD = "Kiosk_LOAD";
    public static final String KIOSK_LAZADA = "Kiosk_Lazada";
    public static final String KIOSK_MINT = "Kiosk_MINT";

    /**
     * @param billerCost the biller cost coming from biller.COST.
     * @param convenienceFee the computed convenience fee based on the user supplied amount
     * @return the final amount (biller cost + convenience fee) to be charged to the user.
     */
    public static BigDecimal computeFinalAmount(BigDecimal billerCost, BigDecimal convenienceFee) {
        // A null fee means no fee is added. For example, cost 100.00 with fee 15.00 gives 115.00,
        // and with a null fee gives 100.00. billerCost must be non-null whenever a fee is given,
        // since add is called on it.
        if (convenienceFee != null) {
            return billerCost.add(convenienceFee);
        } else {
            return billerCost;
        }
    }

    /**
     * This will compute the needed parameters for each specific application.
     *
     * @param passedPropellers the values of the item being bought
     * @param view the calling activity, expected to be a CliqqActivity
     * @param activeBiller the selected biller
     * @return String[] of service type, first field, final amount, item description, receipt remarks and shopping parameters JSON.
     */
    public static String[] computeNeededParams(HashMap<String, String> passedPropellers, Activity view, Biller activeBiller) {
        // sff becomes the returned service type and description the returned description. Every
        // switch branch, including default, assigns both, which Java requires before they are
        // read.
        String type, sf, mf, amount, itemCode, itemName, imageURI, sff, mobileNumber, sfIsMobileNumber, mIsMobileNumber, description;
        // This initial value only survives if no case sets remarks. Some cases assign no
        // remarks of their own, so it starts empty.
        String receiptRemarks = "";
        type = passedPropellers.get("type");
        mf = passedPropellers.get("merchantRef");

        // new BigDecimal throws on a null or non-numeric "finalAmount", so callers must always
        // supply it, e.g. "115.00". The value is used as given and is never recomputed from amount
        // and fee.
        BigDecimal finalAmount = new BigDecimal(passedPropellers.get("finalAmount"));
        // Kept as the raw string so receipts show it exactly as passed. A null appears as the text
        // "null" in the fixed bills and data remarks, but as "0.00" in database templates.
        String convenienceFee = passedPropellers.get("convenienceFee");

        amount = passedPropellers.get("amount");
        itemCode = passedPropellers.get("itemCode");
        itemName = passedPropellers.get("itemName");
        imageURI = passedPropellers.get("image");
        sf = passedPropellers.get("secondField");
        mIsMobileNumber = passedPropellers.get("isFirstFieldMobile");
        sfIsMobileNumber = passedPropellers.get("isSecondFieldMobile");
        // The customer's own number is used directly with startsWith below, so it must not be null
        // here.
        mobileNumber = CacheManager.getMobileNumber();

        // convert 63-prefixed numbers to the local 0-prefixed format
        if (mobileNumber.startsWith("63")) {
            // For example, "63123456" becomes "0123456": the two-digit prefix is dropped and a
            // single 0 added.
            mobileNumber = "0" + mobileNumber.substring(2);
        }

        // The first and second fields are converted only when the caller flags them as mobile
        // numbers with "true" in any case, so account numbers that happen to start with 63 stay
        // intact.
        if (mf != null)
            if (mf.startsWith("63") && "true".equalsIgnoreCase(mIsMobileNumber)) {
                mf = "0" + mf.substring(2);
            }

        if (sf != null)
            if (sf.startsWith("63") && "true".equalsIgnoreCase(sfIsMobileNumber)) {
                sf = "0" + sf.substring(2);
            }


        JsonObject shoppingParams = new JsonObject();
        Account acc = null;
        try {
            // The activity is cast without a check, so passing any other Activity type throws
            // ClassCastException. A closed helper leaves acc null, and only one case in the switch
            // checks acc.
            acc = AccountManager.getInstance(((CliqqActivity) view).getHelper());
        } catch (ClosedDatabaseHelperException ce) {
            ce.printStackTrace();
        }

        // Switching on a null String throws NullPointerException in Java, so a missing type is
        // mapped to "" and lands in the default branch.
        switch (type != null ? type : "") {
            // Cases that add at least one shopping parameter skip the generic itemCode/qty/contact
            // body added after the switch.
            case MINT:
                shoppingParams.addProperty("mobileNumber", mf);
                sff = "Kiosk_MINT";
                description = "APP: Payment Wall Transaction";
                receiptRemarks = "--------------------------------|Please verify your MINT pin code|received via text message before|leaving the store. For more|information and to use MINT in|more than 100K merchants, please|visit www.mintprepaid.com/use";
                break;
            // This is the subscriber layout shared by several merchants: the first field as
            // reference, the second field as name, plus amount, the customer's number, the item
            // code, and the item name as billerName.
            case NEXLOGIC:
                shoppingParams.addProperty("subscriberReference", mf);
                shoppingParams.addProperty("subscriberName", sf);
                shoppingParams.addProperty("amount", amount);
                shoppingParams.addProperty("mobileNumber", mobileNumber);
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("billerName", itemName);
                sff = "Kiosk_Nexlogic";
                description = "APP: " + mobileNumber + "; " + itemCode + ": " + itemName;
                break;
            case APOLLO:
                shoppingParams.addProperty("subscriberReference", mf);
                shoppingParams.addProperty("subscriberName", sf);
                shoppingParams.addProperty("amount", amount);
                shoppingParams.addProperty("mobileNumber", mobileNumber);
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("billerName", itemName);
                sff = "Kiosk_Apollo";
                description = "APP: " + mobileNumber + "; " + itemCode + ": " + itemName;
                receiptRemarks = "If you have further inquiry, please send us email at helpdesk@cdec.com.ph or you may call us at (02) 3439-9750";
                break;
            case APOLLOAGGREGATOR:
                shoppingParams.addProperty("subscriberReference", mf);
                shoppingParams.addProperty("subscriberName", sf);
                shoppingParams.addProperty("amount", amount);
                shoppingParams.addProperty("mobileNumber", mobileNumber);
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("billerName", itemName);
                sff = "Kiosk_Apolloaggregator";
                description = "APP: " + mobileNumber + "; " + itemCode + ": " + itemName;
                break;
            case GOFAST:
                shoppingParams.addProperty("subscriberReference", mf);
                shoppingParams.addProperty("subscriberName", sf);
                shoppingParams.addProperty("amount", amount);
                shoppingParams.addProperty("mobileNumber", mobileNumber);
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("billerName", itemName);
                sff = "Kiosk_GoFast";
                description = "APP: " + mobileNumber + "; " + itemCode + ": " + itemName;
                receiptRemarks = "If you have further inquiry, please send us email at helpdesk@cdec.com.ph or you may call us at (02) 3439-9750";
                break;
            case MULTICREDIT:
                shoppingParams.addProperty("subscriberReference", mf);
                shoppingParams.addProperty("subscriberName", sf);
                shoppingParams.addProperty("amount", amount);
                shoppingParams.addProperty("mobileNumber", mobileNumber);
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("billerName", itemName);
                sff = KIOSK_MULTICREDIT;
                description = "APP: " + mobileNumber + "; " + itemCode + ": " + itemName;
                // The remarks here are just a pipe-separated literal and the first field, e.g.
                // "multicredit|0123456" after conversion.
                receiptRemarks = "multicredit|"+mf;
                break;
            case FASTLOAN:
                shoppingParams.addProperty("subscriberReference", mf);
                shoppingParams.addProperty("subscriberName", sf);
                shoppingParams.addProperty("amount", amount);
                shoppingParams.addProperty("mobileNumber", mobileNumber);
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("billerName", itemName);
                sff = "Kiosk_FastLoan";
                description = "APP: " + mobileNumber + "; " + itemCode + ": " + itemName;
                break;
            case GCASH:
                shoppingParams.addProperty("mobileNumber", mf);
                shoppingParams.addProperty("clientid", "<CLIENT_ID>");
                shoppingParams.addProperty("password", "<PASSWORD>");
                sff = "Kiosk_GCASH";
                description = "APP: GCASH CASH IN Transaction";
                // Pipes split these remarks into segments. The padded card-number remarks further
                // down keep each segment the width of the dashed divider.
                receiptRemarks = "--------------------------------|This transaction is|non-refundable. For inquiries,|kindly call 2882 for mobile or|(02) 7392882 for landline.||ECPAY 24/7 SUPPORT:|02-76165851/|0917-72-ECPAY (0917-72-32729)|0919-08-ECPAY (0919-08-32729)|support@payhelp.example";
                break;
            // Adds nothing to shoppingParams, so the fallback body with itemCode, qty "1" and
            // contact set to the first field is sent.
            case LOAD:
                sff = "Kiosk_LOAD";
                description = "APP: " + itemCode + ": " + itemName;
                receiptRemarks = "--------------------------------|Please expect the PIN to be sent|to your mobile number.|ECPAY 24/7 SUPPORT:|02-76165851/|0917-72-ECPAY (0917-72-32729)|0919-08-ECPAY (0919-08-32729)|support@payhelp.example";
                break;
            case TOPUP:
                sff = "Kiosk_TOPUP";
                description = "APP: " + itemCode + ": " + itemName;
                receiptRemarks = "--------------------------------|Please expect the load to be sent|to your mobile number.|ECPAY 24/7 SUPPORT:|02-76165851/|0917-72-ECPAY (0917-72-32729)|0919-08-ECPAY (0919-08-32729)|support@payhelp.example";
                break;
            case BEEP:
                shoppingParams.addProperty("mobileNumber", mf);
                shoppingParams.addProperty("amount", amount);
                sff = "Kiosk_BEEP";
                description = "APP: BEEP Cash In Transaction";
                receiptRemarks = "Thank you for cashing in at BEEP";
                break;
            case CBN:
                shoppingParams.addProperty("mobileNumber", mf);
                // The loaded account holder's first and last name are preferred. The second field
                // is used only when the account could not be loaded.
                if (acc != null)
                    shoppingParams.addProperty("name", acc.getFirstName() + " " + acc.getLastName());
                else
                    shoppingParams.addProperty("name", sf);
                sff = "Kiosk_CBN";
                description = "APP: CBN Asia Donation";
                receiptRemarks = "--------------------------------|Thank you for partnering with|CBN Asia Inc. Call us at|737-0700, say hello! :) God|bless your day!||ECPAY 24/7 SUPPORT:|02-76165851/|0917-72-ECPAY (0917-72-32729)|0919-08-ECPAY (0919-08-32729)|support@payhelp.example";
                break;
            // Unlike the other descriptions that include the customer's number, this one has no
            // "APP: " prefix.
            case XENDIT:
                sff = "Kiosk_Xendit";
                description = mobileNumber + "; " + itemCode + ": " + itemName;
                shoppingParams.addProperty("mobileNumber", mobileNumber);
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("billerName", itemName);
                receiptRemarks = "For inquiries or concerns, please email us at help@xendit.ph";
                break;
            case EPINS:
                sff = "Kiosk_EPINS";
                description = "APP: " + itemCode + ": " + itemName;
                receiptRemarks = "--------------------------------|Please expect the PIN to be sent|to your mobile number.|ECPAY 24/7 SUPPORT:|02-76165851/|0917-72-ECPAY (0917-72-32729)|0919-08-ECPAY (0919-08-32729)|support@payhelp.example";
                break;
            case EPASS:
                sff = "Kiosk_EPASS";
                description = itemCode + ":" + itemName;
                shoppingParams.addProperty("cardNumber", mf);
                // The first field goes out as the card number, with qty always "1" and account an
                // empty string.
                shoppingParams.addProperty("qty", "1");
                shoppingParams.addProperty("account", "");
                receiptRemarks = "--------------------------------|   Note: This receipt is non-   |refundable. The service provider| and/ or its representatives are|  not responsible for any loss,  |unauthorized use of this card or|PIN. For other inquiries, please|        call 888-8787";
                break;
            case PAYMAYA:
                shoppingParams.addProperty("mobileNumber", mf);
                shoppingParams.addProperty("identifier", "PayMaya");
                sff = "Kiosk_PAYMAYA";
                description = "APP: PAYMAYA CASH IN Transaction";
                receiptRemarks = "--------------------------------|This serves as your official|receipt. For inquiries, please|call 4917316-17 or 09399171601.|Happy shopping! With PayMaya,|now you can|ECPAY 24/7 SUPPORT:|02-76165851/|0917-72-ECPAY (0917-72-32729)|0919-08-ECPAY (0919-08-32729)|support@payhelp.example";
                break;
            case BILLS_PAYMENT:
                sff = "Kiosk_BillsPayment";
                description = "APP: " + mobileNumber + "; " + itemCode + ": " + itemName;
                // Built from the raw inputs, so a null field prints as "null". The total comes
                // from finalAmount, not from adding amount and fee: amount "100", fee "15" and
                // finalAmount 115 print as 100, 15 and 115.
                receiptRemarks = "--------------------------------|" + mf + "|" + sf + "|"
                        + mobileNumber + "|--------------------------------| Amount: " + amount + "|Convenience Fee: " + convenienceFee + "|" +
                        "   Total Amount: " + finalAmount.toPlainString()
                        + "|ECPAY 24/7 SUPPORT:|02-76165851/|0917-72-ECPAY (0917-72-32729)|0919-08-ECPAY (0919-08-32729)|support@payhelp.example";

                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("account", mf);
                shoppingParams.addProperty("qty", "1");
                shoppingParams.addProperty("contact", sf);
                break;
            // The service type here is the same string as the merchant type.
            case DCTECH:
                sff = "dctech_dataconnect";
                description = "APP: " + mobileNumber + "; " + itemCode + ": " + itemName;
                receiptRemarks = "--------------------------------|" + mf + "|" + sf + "|"
                        + mobileNumber + "|--------------------------------| Amount: " + amount + "|Convenience Fee: " + convenienceFee + "|" +
                        "   Total Amount: " + finalAmount.toPlainString()
                        + "|DataConnect SUPPORT: 0949-991-1613 | billing@dataconnect.com.ph";

                shoppingParams.addProperty("subscriberReference", mf);
                shoppingParams.addProperty("subscriberName", sf);
                shoppingParams.addProperty("amount", amount);
                shoppingParams.addProperty("mobileNumber", mobileNumber);
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("billerName", itemName);
                break;
            case COINSPH:
                sff = "Kiosk_COINSPH";
                description = "APP: Coinsph Cash In Transaction";
                receiptRemarks = "--------------------------------|Your cash-in will be processed|shortly. For any concerns, you|may contact us at help@coins.ph||ECPAY 24/7 SUPPORT:|02-76165851/|0917-72-ECPAY (0917-72-32729)|0919-08-ECPAY (0919-08-32729)|support@payhelp.example";
                shoppingParams.addProperty("mobileNumber", mf);
                break;
            case DOCTORCASH:
                sff = "Kiosk_DoctorCash";
                description = "APP: Doctor Cash Transaction";
                // Empty remarks, so unless a database row overrides them the receipt gets no extra
                // text.
                receiptRemarks = "";
                shoppingParams.addProperty("itemCode", itemCode);
                shoppingParams.addProperty("qty", "1");
                shoppingParams.addProperty("contact", mf);

                break;
            case LAZADA:
                sff = "Kiosk_Lazada";
                description = "Lazada Wallet Cash-in";
                receiptRemarks = "It may take some time to reflect|the amount in your account.|Please keep the receipt as proof|of payment.|Help#www.lazada.com.ph/contact";
                // This single field is enough to make the body non-empty, so the fallback
                // itemCode/qty/contact body is not added for this merchant.
                shoppingParams.addProperty("Originating", "App");
                break;
            // Unknown types return an empty service type, description and remarks. Only the
            // fallback JSON body and a database template can still supply content.
            default:
                sff = "";
                description = "";
                receiptRemarks = "";
                break;
        }

        // fetch receipt remarks from database for custom biller remarks
        DatabaseHelper dbhelper = new DatabaseHelper(view);
        // A new helper is created on every call, and all stored remarks rows are read, not just
        // those for this type. On SQLException the trace is printed and the remarks chosen by the
        // switch are kept.
        try {
            Dao<BillerReceiptRemarks, String> daoBRR = dbhelper.getDao(BillerReceiptRemarks.class);
            List<BillerReceiptRemarks> billerRRs = daoBRR.queryBuilder().query();
            if (billerRRs.size() > 0) {
                // The loop has no break after a match, so if several rows share the merchant code,
                // the last one with non-empty remarks wins.
                for (int ctr = 0;billerRRs.size() > ctr; ctr++) {
                    if(billerRRs.get(ctr).getMerchantCode().equals(type) && (billerRRs.get(ctr).getReceiptRemarks() != null && !billerRRs.get(ctr).getReceiptRemarks().isEmpty())) {
                        // A stored template replaces the switch's remarks completely, including
                        // the initial value set at the start of the method.
                        receiptRemarks = billerRRs.get(ctr).getReceiptRemarks();
                        // Placeholders are replaced by plain substring matching in the order
                        // written, and null first and second fields become empty text.
                        receiptRemarks = receiptRemarks.replace("first_field", (mf != null ? mf : ""));
                        receiptRemarks = receiptRemarks.replace("second_field", (sf != null ? sf : ""));
                        receiptRemarks = receiptRemarks.replace("customer_contact_number", mobileNumber);
                        // total_amount must be replaced before amount; otherwise the amount step
                        // would rewrite the inside of "total_amount" and leave "total_" plus the
                        // amount. With amount "100" and total 115, "total_amount" becomes "115".
                        receiptRemarks = receiptRemarks.replace("total_amount", finalAmount.toPlainString());
                        // A null amount becomes "0.00". This step also replaces "amount" inside
                        // any other word still in the template.
                        receiptRemarks = receiptRemarks.replace("amount", (amount != null ? amount :  "0.00"));
                        receiptRemarks = receiptRemarks.replace("convenience_fee", (convenienceFee != null ? convenienceFee :  "0.00"));
                        // Every semicolon in the finished remarks becomes a comma, including any
                        // that came in through the substituted field values.
                        receiptRemarks = receiptRemarks.replace(";",",");
                    }
                }
            }
        } catch (SQLException e) {
            // Only the stack trace is printed; the method still returns normally with the switch's
            // remarks.
            e.printStackTrace();
        }
        // JsonObject.size counts members, so this runs only when no case added a field: the LOAD,
        // TOPUP and EPINS cases and the default branch.
        if (shoppingParams.size() <= 0) {
            shoppingParams.addProperty("itemCode", itemCode);
            shoppingParams.addProperty("qty", "1");
            shoppingParams.addProperty("contact", mf);
        }

        String shoppingJson = shoppingParams.toString();

        // The element order is fixed: service type, first field after 63 conversion, final amount,
        // description, remarks, then JSON. toPlainString avoids exponent form, so 1E+3 prints as
        // "1000".
        return new String[]{sff, mf, finalAmount.toPlainString(), description, receiptRemarks, shoppingJson};
    }
}
