package server;

import static server.StandInServer.LOYALTY;
import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server's (stubs/server/StandInServer) WiFi data calls: each member's data
 * purchased with points and the limits that gives, the topups that buy it (the points leave the
 * member's balance) and their history, and the RADIUS credentials for a store portal's CHAP
 * login (stubs/server/WifiPortal checks them).
 */
public final class Wifi implements StandInServer.Area {

    /** The data a point buys: 20 MB. */
    public static final long BYTES_A_POINT = 20 * 1048576L;

    /** A member's WiFi data, in bytes and points. */
    public static final class Data {
        public long totalDataPurchased;
        public long totalPointsUsed;
        public long uploadLimit;
        public long downloadLimit;
        /** The bytes used at the stores so far, which the portals report. */
        public long used;
        /** The RADIUS password the portals check a CHAP login against. */
        final String secret = UUID.randomUUID().toString();
        final List<JsonObject> topups = new CopyOnWriteArrayList<>();

        public long left() {
            return downloadLimit - used;
        }
    }

    /** By member number (State.mobile). */
    public final Map<String, Data> data = new ConcurrentHashMap<>();

    public Data data(String number) {
        return data.computeIfAbsent(State.mobile(number), m -> new Data());
    }

    @Override
    public void register(StandInServer server) {
        server.on("POST", REWARDS + "wifi/inquire", call -> {
            State.Account member = call.account();
            Data d = data(member.mobileNumber);
            return json("status", 0, "message", "OK", "totalDataPurchased", d.totalDataPurchased,
                    "totalPointsUsed", d.totalPointsUsed, "uploadLimit", d.uploadLimit, "downloadLimit", d.downloadLimit);
        });

        server.on("POST", REWARDS + "wifi/topup", call -> {
            State.Account member = call.account();
            String reference = call.query("transactionReference");
            int points = call.query("points") == null || !call.query("points").matches("\\d{1,9}") ? 0 : Integer.parseInt(call.query("points"));
            if (points < 1 || reference == null) {
                throw new Call.Failure(400, "Please enter the number of points to convert.");
            }
            Data d = data(member.mobileNumber);
            synchronized (member) {
                if (d.topups.stream().anyMatch(t -> reference.equals(t.get("referenceNumber").getAsString()))) {
                    throw new Call.Failure(409, "This topup was already made.");
                }
                if (member.totalPoints.compareTo(BigDecimal.valueOf(points)) < 0) {
                    throw new Call.Failure(400, "You do not have enough points.");
                }
                member.totalPoints = member.totalPoints.subtract(BigDecimal.valueOf(points));
                server.area(LoyaltyHistory.class).spent(member, BigDecimal.valueOf(points), null, "WiFi");
                long bytes = points * BYTES_A_POINT;
                d.totalDataPurchased += bytes;
                d.downloadLimit += bytes;
                d.uploadLimit += bytes;
                d.totalPointsUsed += points;
                String now = State.date(new Date());
                d.topups.add(json("referenceNumber", reference, "dateCreated", now, "dateCompleted", now,
                        "points", points, "amount", bytes / 1048576));
                return json("status", 0, "message", "OK", "transactionReferenceNumber", reference,
                        "requestingMobileNumber", member.mobileNumber, "pointsSpent", points, "topupAmount", bytes,
                        "totalDataPurchased", d.totalDataPurchased, "totalPointsUsed", d.totalPointsUsed,
                        "uploadLimit", d.uploadLimit, "downloadLimit", d.downloadLimit);
            }
        });

        server.on("GET", LOYALTY + "accounts/{mobile}/wifi-topups", call -> {
            State.Account member = call.member();
            List<JsonObject> topups = data(member.mobileNumber).topups;
            int offset = Math.min(topups.size(), number(call.query("offset"), 0));
            int limit = number(call.query("limit"), topups.size());
            return json("status", 0, "message", "OK",
                    "data", json("topups", topups.subList(offset, Math.min(topups.size(), offset + limit))));
        });

        // The credentials for the CHAP login of a store's portal: its chap-id and challenge
        // answered with the member's RADIUS password, as the portal's login form would.
        server.on("POST", REWARDS + "wifi", call -> {
            State.Account member = call.account();
            byte[] id = octets(call.query("chap-id"));
            byte[] challenge = octets(call.query("chap-challenge"));
            if (id.length != 1 || challenge.length != 16) {
                throw new Call.Failure(400, "The CHAP details are not valid.");
            }
            return json("status", 0, "message", "OK", "radiusUsername", member.mobileNumber,
                    "radiusPassword", chap(id, data(member.mobileNumber).secret, challenge));
        });
    }

    private static int number(String text, int otherwise) {
        return text != null && text.matches("\\d{1,9}") ? Integer.parseInt(text) : otherwise;
    }

    /** The bytes of a portal's octal-escaped value ("\001\377..."). */
    static byte[] octets(String escaped) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (escaped != null && escaped.matches("(\\\\[0-3][0-7]{2})*")) {
            for (int i = 0; i < escaped.length(); i += 4) {
                bytes.write(Integer.parseInt(escaped.substring(i + 1, i + 4), 8));
            }
        }
        return bytes.toByteArray();
    }

    /** The CHAP response: the hex MD5 of the id, the password and the challenge. */
    static String chap(byte[] id, String password, byte[] challenge) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(id);
        md5.update(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest(challenge)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
