package server;

import static server.StandInServer.CDN;
import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server's (stubs/server/StandInServer) payment calls: the biller catalogue the app
 * downloads from the CDN as three CSV files, the 7-Pay vouchers it creates for a bill, load, e-PINs
 * or e-money (each paid later at a store with its pay id), their list and status, and each member's
 * recently paid billers, taken from the vouchers.
 */
public final class Payments implements StandInServer.Area {

    /** The catalogue files as served, in the columns the app reads; a test may change them. */
    public String categories = """
            code,name,parent_code,order,enable
            1,ALL BILLERS,,1,1
            2,Electricity,1,1,1
            3,Water,1,2,1
            10,ALL LOAD,,2,1
            11,Globe,10,1,1
            20,ALL E-PINS,,3,1
            21,Game Credits,20,1,1
            30,ALL E-MONEY,,4,1
            31,GCash,30,1,1
            """;
    public String catalog = """
            id,name,display_name,description,merchant_code,category_code,item_code,price,convenience_fee,from_range,to_range,whole_number,first_field,first_field_format,first_field_width,second_field,second_field_format,second_field_width
            101,Meralco,Meralco,"Electricity bills, any amount",billspayment,2,MECOR,,10.00,100,50000,0,Account Number,numeric,10,Mobile Number,numeric,11
            102,Maynilad,Maynilad,Water bills,billspayment,3,MAYNILAD,,1%,50,20000,0,Contract Number,numeric,8,,,
            201,Globe Regular 50,Globe 50,,load,11,GLOBE50,50,0,,,1,,,,,,
            301,Game Credits 100,Game Credits 100,,epins,21,GAME100,100,0,,,1,,,,,,
            401,GCash Cash In,GCash,,gcash,31,GCASHIN,0,1%,100,10000,0,,,,,,
            """;
    public String receiptRemarks = """
            merchant_id,code,receiptremarks
            1,billspayment,"--------------------------------|first_field|Amount: amount|Fee: convenience_fee|Total: total_amount"
            """;

    /** A 7-Pay voucher: created by the app, paid at a store (status POSTED), or left to expire. */
    public static final class Voucher {
        public String payId, merchantId, merchantRef, itemCode, transactionDescription, receiptRemarks, payload, billerName;
        public String status = "PENDING";
        public BigDecimal amount;
        /** The form the member filled in, as sent: {billerName, billerType, label: value...}. */
        public JsonObject billerDetails = new JsonObject();
        public Date dateCreated = new Date(), expiry = new Date(System.currentTimeMillis() + 3L * 24 * 3600 * 1000);

        String status() {
            return "PENDING".equals(status) && expiry.before(new Date()) ? "EXPIRED" : status;
        }
    }

    /** Each member's vouchers, newest last, by member number (State.mobile). */
    public final Map<String, List<Voucher>> vouchers = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public List<Voucher> vouchers(String number) {
        return vouchers.computeIfAbsent(State.mobile(number), m -> new CopyOnWriteArrayList<>());
    }

    @Override
    public void register(StandInServer server) {
        String csv = CDN + "cdn.store.example/wallet/csv/";
        server.on("GET", csv + "category2017.csv", call -> categories);
        server.on("GET", csv + "catalog2017.csv", call -> catalog);
        server.on("GET", csv + "receiptremarks.csv", call -> receiptRemarks);

        server.on("POST", REWARDS + "apiv2/account/{mobile}/create-voucher", call -> {
            JsonObject body = call.json();
            Voucher v = new Voucher();
            v.merchantId = Call.text(body, "merchantId");
            v.merchantRef = Call.text(body, "merchantRef");
            v.itemCode = Call.text(body, "itemCode");
            if (v.merchantId == null || v.merchantId.isEmpty() || v.merchantRef == null || v.merchantRef.isEmpty()) {
                throw new Call.Failure(400, "The merchant and the reference are required.");
            }
            try {
                v.amount = new BigDecimal(Call.text(body, "amount"));
            } catch (RuntimeException e) {
                throw new Call.Failure(400, "Invalid amount.");
            }
            if (v.amount.signum() <= 0) {
                throw new Call.Failure(400, "Invalid amount.");
            }
            v.transactionDescription = Call.text(body, "transactionDescription");
            v.receiptRemarks = Call.text(body, "receiptRemarks");
            v.payload = Call.text(body, "payload");
            v.billerName = Call.text(body, "billerName");
            if (body.has("billerDetails") && body.get("billerDetails").isJsonObject()) {
                v.billerDetails = body.getAsJsonObject("billerDetails");
            }
            v.payId = String.format(Locale.ENGLISH, "%013d", Math.abs(random.nextLong()) % 10_000_000_000_000L);
            vouchers(call.member().mobileNumber).add(v);
            return json("errorCode", "200", "status", v.status, "message", "Voucher created", "payID", v.payId,
                    "merchantRef", v.merchantRef, "merchantID", v.merchantId, "amount", v.amount,
                    "expiryDate", compact(v.expiry));
        });

        // The latest voucher of each biller whose form was of the type asked for.
        server.on("GET", REWARDS + "apiv1/account/{mobile}/getRecentBillers", call -> {
            Map<String, JsonObject> latest = new LinkedHashMap<>();
            for (Voucher v : vouchers(call.member().mobileNumber)) {
                if (v.billerName != null && String.valueOf(call.query("billerType")).equals(Call.text(v.billerDetails, "billerType"))) {
                    latest.remove(v.billerName);
                    latest.put(v.billerName, json("billerName", v.billerName, "otherDetails", v.billerDetails.toString(),
                            "dateCreated", State.date(v.dateCreated)));
                }
            }
            JsonArray list = new JsonArray();
            latest.values().forEach(list::add);
            return json("errorCode", "200", "message", list);
        });

        // Newest first, a page of {limit, offset}.
        server.on("POST", REWARDS + "apiv1/account/{mobile}/list-vouchers", call -> {
            List<Voucher> all = new ArrayList<>(vouchers(call.member().mobileNumber));
            Collections.reverse(all);
            JsonObject body = call.json();
            int offset = body.has("offset") ? body.get("offset").getAsInt() : 0;
            int limit = body.has("limit") ? body.get("limit").getAsInt() : all.size();
            JsonArray data = new JsonArray();
            for (Voucher v : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))) {
                data.add(json("payId", v.payId, "status", v.status(), "merchantId", v.merchantId, "merchantRef", v.merchantRef,
                        "transactionDescription", v.transactionDescription, "amount", v.amount, "itemCode", v.itemCode,
                        "payload", v.payload, "dateCreated", State.date(v.dateCreated), "expDate", compact(v.expiry)));
            }
            return json("status", 0, "message", "OK", "data", data);
        });

        server.on("POST", REWARDS + "apiv1/account/{mobile}/inquire-voucher", call -> {
            String payId = Call.text(call.json(), "sevenPayRef");
            for (Voucher v : vouchers(call.member().mobileNumber)) {
                if (v.payId.equals(payId)) {
                    return json("status", 0, "message", json("sevenPayID", v.payId, "paymentStatus", v.status()).toString());
                }
            }
            throw new Call.Failure(404, "No voucher " + payId + ".");
        });
    }


    /** yyyyMMddHHmmss in UTC, as the voucher service writes expiry dates. */
    private static String compact(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
