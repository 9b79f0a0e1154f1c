package server;

import static server.StandInServer.LOYALTY;
import static server.StandInServer.json;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server's (stubs/server/StandInServer) loyalty history calls: each member's point
 * movements by type, and the money transfers (remittances) sent to or by them.
 */
public final class LoyaltyHistory implements StandInServer.Area {

    /** A point movement; type is the one the app asks for ("Earned Points", "Spent Points"...). */
    public static final class Points {
        public String referenceNumber, type, transactionType, remarks;
        public BigDecimal amount;
        public String dateCreated = State.date(new Date());
    }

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

    /** Points a store purchase earned the member: a history entry, and the balance goes up. */
    public Points earn(State.Account member, BigDecimal amount, String remarks) {
        Points p = new Points();
        p.referenceNumber = "EP-" + System.nanoTime();
        p.type = "Earned Points";
        p.transactionType = "earned-points";
        p.amount = amount;
        p.remarks = remarks;
        member.totalPoints = member.totalPoints.add(amount);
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

        server.on("POST", LOYALTY + "account/{mobile}/remittance", call -> json("status", 0, "message", "OK", "data",
                page(remittances.getOrDefault(call.member().mobileNumber, List.of()), call.query("limit"), call.query("Offset"))));
    }

    /** Newest first, offset and limit as given (all when absent). */
    private static <T> JsonArray page(List<T> list, String limit, String offset) {
        List<T> all = new ArrayList<>(list);
        Collections.reverse(all);
        int from = Math.min(offset == null ? 0 : Integer.parseInt(offset), all.size());
        int to = limit == null ? all.size() : Math.min(from + Integer.parseInt(limit), all.size());
        return Call.GSON.toJsonTree(all.subList(from, to)).getAsJsonArray();
    }
}
