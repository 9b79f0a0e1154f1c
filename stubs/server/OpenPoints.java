package server;

import static server.StandInServer.OPENPOINTS;
import static server.StandInServer.json;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's (stubs/server/StandInServer) OpenPoints calls: the OpenPoints accounts
 * (each with its gid and balance), binding one to the member with its mobile number, the
 * short-lived code shown at the counter, the conversion rate, converting OpenPoints into the
 * member's loyalty points (State.Account.totalPoints), and unbinding.
 */
public final class OpenPoints implements StandInServer.Area {

    /** An OpenPoints account. */
    public static final class Card {
        public final String gid;
        public BigDecimal balance;
        public boolean bound;
        public String dynacode;

        Card(String gid, BigDecimal balance) {
            this.gid = gid;
            this.balance = balance;
        }
    }

    /** CLiQQ points one OpenPoint converts to. */
    public volatile BigDecimal rate = new BigDecimal("0.5");
    /** By member number (State.mobile). */
    public final Map<String, Card> cards = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Opens an OpenPoints account, not yet bound, for the holder of this mobile number. */
    public Card open(String number, String balance) {
        Card card = new Card(String.format(Locale.ENGLISH, "GID%014d", random.nextLong() & 0xFFFFFFFFFFFL), new BigDecimal(balance));
        cards.put(State.mobile(number), card);
        return card;
    }

    private static Call.Failure failure(int status, String message) {
        return new Call.Failure(status, json("returnCode", String.valueOf(status), "returnMessage", message));
    }

    private static String field(JsonObject body, String name) {
        return body.has(name) ? body.get(name).getAsString() : null;
    }

    /** The bound card of the mem_id sent. */
    private Card bound(Call call) {
        Card card = cards.get(String.valueOf(State.mobile(field(call.json(), "mem_id"))));
        if (card == null || !card.bound) {
            throw failure(404, "MEMBER IS NOT BOUND");
        }
        return card;
    }

    @Override
    public void register(StandInServer server) {
        server.on("POST", OPENPOINTS + "openPoints/queryOp", call -> {
            Card card = bound(call);
            return json("returnCode", "200", "statusMessage", "Success", "User_Point", card.balance.toPlainString(), "OP_Gid", card.gid);
        });

        server.on("POST", OPENPOINTS + "openPoints/bind", call -> {
            Card card = cards.get(String.valueOf(State.mobile(field(call.json(), "mem_id"))));
            if (card == null) {
                throw failure(404, "MEMBER DOES NOT EXIST");
            }
            card.bound = true;
            return json("returnCode", "200", "Response", "Success", "gid_bar_code", card.gid);
        });

        // Each call issues a new code for the card, replacing the one before.
        server.on("POST", OPENPOINTS + "openPoints/dynacode", call -> {
            Card card = bound(call);
            if (!card.gid.equals(field(call.json(), "gid_barcode"))) {
                throw failure(400, "INVALID GID");
            }
            card.dynacode = String.format(Locale.ENGLISH, "%016d", random.nextLong() & 0x1FFFFFFFFFFFFL);
            JsonObject result = json("gid_barcode", card.gid, "dynacode", card.dynacode);
            return json("returnCode", "200", "result", result);
        });

        server.on("GET", OPENPOINTS + "account/retrieveConversionRate",
                call -> json("returnCode", "200", "conversionRate", rate));

        // Redeem_Point OpenPoints leave the card; Convert_Point, their worth at the rate, goes to
        // the member's loyalty points.
        server.on("POST", OPENPOINTS + "openPoints/export", call -> {
            JsonObject body = call.json();
            String gid = field(body, "OP_Gid");
            Map.Entry<String, Card> holder = cards.entrySet().stream()
                    .filter(e -> e.getValue().bound && e.getValue().gid.equals(gid)).findFirst()
                    .orElseThrow(() -> failure(404, "MEMBER IS NOT BOUND"));
            Card card = holder.getValue();
            BigDecimal redeem = new BigDecimal(field(body, "Redeem_Point"));
            BigDecimal convert = new BigDecimal(field(body, "Convert_Point"));
            if (redeem.signum() <= 0 || convert.compareTo(redeem.multiply(rate).setScale(2, RoundingMode.HALF_UP)) != 0) {
                throw failure(400, "INVALID POINTS");
            }
            synchronized (card) {
                if (redeem.compareTo(card.balance) > 0) {
                    throw failure(400, "INSUFFICIENT POINTS");
                }
                card.balance = card.balance.subtract(redeem);
            }
            State.Account member = server.state.join(holder.getKey());
            synchronized (member) {
                server.area(LoyaltyHistory.class).earn(member, convert, "OpenPoints");
            }
            return json("returnCode", "200", "statusMessage", "Success", "User_Point", card.balance.toPlainString());
        });

        server.on("POST", OPENPOINTS + "openPoints/unbind", call -> {
            Card card = bound(call);
            card.bound = false;
            return json("returnCode", "200", "result", "true", "gid_bar_code", card.gid);
        });
    }
}
