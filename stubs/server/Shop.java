/*
 * Serves the CLiQQ Shop calls from memory. A client_credentials post to the token route issues a
 * bearer token, and authorize checks that token on the catalogue, purchases and redemption routes.
 * A redemption finds the member by access token and mobile number. Then, holding the State lock,
 * it looks up the product by CLiQQ code and requires a four-digit store, stock on hand, and POINTS
 * tenders equal to the item's LPTS price. On success it deducts the points, records them in
 * LoyaltyHistory, lowers the stock and files an Order under the member's number. Redemption
 * refusals come back as the status field of an HTTP 200 reply; only token and authorization errors
 * set the HTTP status.
 */
package server;

import static server.StandInServer.ECMS;
import static server.StandInServer.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's (stubs/server/StandInServer) CLiQQ Shop calls: the shop token, the
 * catalogue, a member's orders and redeeming an item for delivery to a store, paid with the
 * member's points (and the rest in cash at the store). A redemption answers with its outcome in
 * the reply's status: 201 when the order is placed.
 */
public final class Shop implements StandInServer.Area {

    private static final long DAY = 24 * 60 * 60_000L;

    /** A catalogue product, with the fields the app's catalogue reply reads. */
    public static final class Product {
        public final String name;
        public String shortDescription = "";
        public String longDescription = "";
        public String deliveryPromiseMessage = "";
        public String imageUrl = "";
        public String gtin = "";
        public String fromDate = State.date(new Date(System.currentTimeMillis() - DAY));
        public String thruDate = State.date(new Date(System.currentTimeMillis() + 30 * DAY));
        public String loyaltyClaimExpiryDate = State.date(new Date(System.currentTimeMillis() + 60 * DAY));
        public String availableQuantity;
        public String remainingCash = "0.00";
        /** {amount, currency}: LPTS for points, MAXLPTS for points with the remaining cash. */
        public final List<Map<String, String>> priceList = new ArrayList<>();
        public final List<Map<String, String>> cliqqCodes = new ArrayList<>();

        public Product(String cliqqCode, String name, String points, int quantity) {
            this.name = name;
            this.availableQuantity = Integer.toString(quantity);
            priceList.add(Map.of("amount", points, "currency", "LPTS"));
            cliqqCodes.add(Map.of("agentCode", "CS", "cliqqCode", cliqqCode));
        }

        String code() {
            return cliqqCodes.get(0).get("cliqqCode");
        }

        BigDecimal points() {
            return priceList.stream().filter(p -> p.get("currency").endsWith("LPTS"))
                    .map(p -> new BigDecimal(p.get("amount"))).findFirst().orElse(BigDecimal.ZERO);
        }
    }

    /** A member's order, as the purchases reply lists it. */
    public static final class Order {
        public final String claimCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        public final String trackingNumber = "TRK" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 1_000_000_000L);
        public final String dateCreated = State.date(new Date());
        public String lastUpdated = dateCreated;
        public String status = "Confirmed";
        public String cliqqCode, agentCode, name, shortDescription, longDescription, imageUrl, gtin;
        public String amount, currency, remainingCash, paymentType, deliveryLocationId, claimExpiry, mobileNumber;
        public boolean returnable;
    }

    public final Map<String, Product> products = new ConcurrentHashMap<>();
    public final Map<String, List<Order>> orders = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    @Override
    public void register(StandInServer server) {
        State state = server.state;

        server.on("POST", ECMS + "ecms/oauth2/token", call -> {
            if (!"client_credentials".equals(call.form().get("grant_type"))) {
                throw new Call.Failure(400, "unsupported_grant_type");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // The reply gives expires_in as 3600 seconds, but a shop token is never removed from
            // tokens, so it stays valid until the server stops.
            return json("access_token", token, "token_type", "bearer", "expires_in", 3600);
        });

        server.on("GET", ECMS + "ecms/api/v1/tags/REWARDS", call -> {
            authorize(call);
            return json("status", 200, "message", "OK", "productList", new ArrayList<>(products.values()));
        });

        server.on("POST", ECMS + "ecms/api/v1/purchases", call -> {
            authorize(call);
            return json("status", 200, "message", "OK",
                    "salesOrderList", orders.getOrDefault(State.mobile(call.query("mobileNumber")), new ArrayList<>()));
        });

        server.on("POST", ECMS + "ecms/api/v2/redeemRewards", call -> {
            authorize(call);
            JsonObject body = call.json();
            State.Account member = state.byToken(Call.text(body, "accessToken"));
            if (member == null || !member.mobileNumber.equals(State.mobile(Call.text(body, "mobileNumber")))) {
                throw new Call.Failure(401, "You are not authorized to access this account.");
            }
            synchronized (state) {
                Product product = products.values().stream().filter(p -> p.code().equals(Call.text(body, "cliqqCode"))).findFirst().orElse(null);
                if (product == null) {
                    return json("status", 404, "message", "The item is not in the shop.");
                }
                String store = Call.text(body, "deliveryLocationId");
                if (store == null || !store.matches("\\d{4}")) {
                    return json("status", 400, "message", "Please choose a store.");
                }
                if (Integer.parseInt(product.availableQuantity) < 1) {
                    return json("status", 409, "message", "The item is out of stock.");
                }
                BigDecimal points = BigDecimal.ZERO;
                for (JsonElement tender : body.has("payment") ? body.getAsJsonArray("payment") : new com.google.gson.JsonArray()) {
                    if ("POINTS".equals(tender.getAsJsonObject().get("tender").getAsString())) {
                        points = points.add(tender.getAsJsonObject().get("amount").getAsBigDecimal());
                    }
                }
                if (points.compareTo(product.points()) != 0) {
                    return json("status", 400, "message", "The points do not match the item's price.");
                }
                if (member.totalPoints.compareTo(points) < 0) {
                    return json("status", 400, "message", "You do not have enough points.");
                }
                member.totalPoints = member.totalPoints.subtract(points);
                server.area(LoyaltyHistory.class).spent(member, points, null, product.name);
                product.availableQuantity = Integer.toString(Integer.parseInt(product.availableQuantity) - 1);
                Order order = new Order();
                order.cliqqCode = product.code();
                order.agentCode = product.cliqqCodes.get(0).get("agentCode");
                order.name = product.name;
                order.shortDescription = product.shortDescription;
                order.longDescription = product.longDescription;
                order.imageUrl = product.imageUrl;
                order.gtin = product.gtin;
                order.amount = points.toPlainString();
                order.currency = product.priceList.get(0).get("currency");
                order.remainingCash = product.remainingCash;
                order.paymentType = Call.text(body, "paymentType");
                order.deliveryLocationId = store;
                order.claimExpiry = product.loyaltyClaimExpiryDate;
                order.mobileNumber = member.mobileNumber;
                orders.computeIfAbsent(member.mobileNumber, m -> new ArrayList<>()).add(order);
                return json("status", 201, "message", "Your order is placed.", "claimCode", order.claimCode,
                        "trackingNumber", order.trackingNumber, "redeemStatus", order.status);
            }
        });
    }

    /** Only a token this server issued opens the shop. */
    private void authorize(Call call) {
        String header = call.header("Authorization");
        if (header == null || !header.startsWith("Bearer ") || !tokens.contains(header.substring(7))) {
            throw new Call.Failure(401, "invalid_token");
        }
    }

}
