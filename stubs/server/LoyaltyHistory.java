package server;

import static server.StandInServer.LOYALTY;
import static server.StandInServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stand-in server's (stubs/server/StandInServer) loyalty history calls: each member's point
 * and e-Stamp movements by type (earned, sent, received, spent), the member's e-Stamps and raffle
 * entries (the deals history), and the money transfers (remittances) sent to or by them.
 */
public final class LoyaltyHistory implements StandInServer.Area {

    /**
     * A point or e-Stamp movement; type is the one the app asks for ("Earned Points", "Sent Brand
     * Points"...), which the reference number holds, as the app reads it; pointType is the brand of
     * e-Stamps (null for points).
     */
    public static final class Points {
        public String referenceNumber, type, transactionType, remarks, pointType, sender, recipient, message;
        public BigDecimal amount;
        public String dateCreated = State.date(new Date());

        Points(String type, BigDecimal amount, String pointType, String remarks) {
            this.referenceNumber = type + "-" + SEQUENCE.incrementAndGet();
            this.type = type;
            this.transactionType = type.toLowerCase().replace(' ', '-');
            this.amount = amount;
            this.pointType = pointType;
            this.remarks = remarks;
        }
    }

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** A money transfer, as the remittance list gives it. */
    public static final class Remittance {
        public String transferID, sevenPayID, status, transactionType, senderMobile, senderFirstName, senderLastName,
                receiverMobile, receiverFirstName, receiverLastName, currency = "PHP";
        public BigDecimal amount, serviceFee;
        public String dateCreated = State.date(new Date()), expiryDate;
    }

    /** By member number (State.mobile), oldest first. */
    public final Map<String, List<Points>> points = new ConcurrentHashMap<>();
    public final Map<String, List<Remittance>> remittances = new ConcurrentHashMap<>();

    /** Points the member earned (a store purchase, a daily deal, an OpenPoints conversion): a history entry, and the balance goes up. */
    public Points earn(State.Account member, BigDecimal amount, String remarks) {
        member.totalPoints = member.totalPoints.add(amount);
        return add(member, new Points("Earned Points", amount, null, remarks));
    }

    /** Records points, or e-Stamps of a brand, one member sent another: Sent for one, Received for the other. */
    public void sent(State.Account sender, State.Account recipient, BigDecimal amount, String brand, String message) {
        String kind = brand == null ? " Points" : " Brand Points";
        Points sent = new Points("Sent" + kind, amount, brand, null), received = new Points("Received" + kind, amount, brand, null);
        for (Points p : List.of(sent, received)) {
            p.sender = sender.mobileNumber;
            p.recipient = recipient.mobileNumber;
            p.message = message;
        }
        add(sender, sent);
        add(recipient, received);
    }

    /** Records points, or e-Stamps of a brand, the member spent on what remarks names. */
    public void spent(State.Account member, BigDecimal amount, String brand, String remarks) {
        add(member, new Points(brand == null ? "Spent Points" : "Spent Brand Points", amount, brand, remarks));
    }

    private Points add(State.Account member, Points p) {
        points.computeIfAbsent(member.mobileNumber, m -> new CopyOnWriteArrayList<>()).add(p);
        return p;
    }

    @Override
    public void register(StandInServer server) {
        server.on("GET", LOYALTY + "accounts/{mobile}/points", call -> {
            List<Points> mine = new ArrayList<>();
            for (Points p : points.getOrDefault(call.member().mobileNumber, List.of())) {
                if (p.type.equals(call.query("type"))) {
                    mine.add(p);
                }
            }
            return json("status", 0, "message", "OK", "data", json(call.query("type"), page(mine, call.query("limit"), call.query("offset"))));
        });

        // The e-Stamps of each brand and the entries of each raffle the member holds, as of now.
        server.on("GET", LOYALTY + "accounts/{mobile}/dealsHistory", call -> {
            State.Account member = call.member();
            return json("status", 0, "message", "OK", "data", json(
                    "dealStamps", page(deals(member, member.brandPoints, "DEAL_STAMPS", "pointType"), call.query("limit"), call.query("stampsOffset")),
                    "dealRaffles", page(deals(member, member.raffleEntries, "DEAL_RAFFLES", "raffle"), call.query("limit"), call.query("raffleOffset"))));
        });

        server.on("POST", LOYALTY + "account/{mobile}/remittance", call -> json("status", 0, "message", "OK", "data",
                page(remittances.getOrDefault(call.member().mobileNumber, List.of()), call.query("limit"), call.query("Offset"))));
    }

    /** One entry a count, named in the field the app reads (pointType or raffle), the reference the member's and the name's. */
    private static List<JsonObject> deals(State.Account member, List<State.Count> counts, String type, String field) {
        List<JsonObject> list = new ArrayList<>();
        for (State.Count c : counts) {
            list.add(json("referenceNumber", type + "-" + member.mobileNumber + "-" + c.name, "transactionType", type,
                    field, c.name, "amount", c.count, "remarks", "Balance", "dateCreated", State.date(new Date())));
        }
        return list;
    }

    /** Newest first, offset and limit as given (all when absent or 0). */
    static <T> JsonArray page(List<T> list, String limit, String offset) {
        List<T> all = new ArrayList<>(list);
        Collections.reverse(all);
        int from = Math.min(offset == null ? 0 : Integer.parseInt(offset), all.size());
        int to = limit == null || limit.equals("0") ? all.size() : Math.min(from + Integer.parseInt(limit), all.size());
        return Call.GSON.toJsonTree(all.subList(from, to)).getAsJsonArray();
    }
}
