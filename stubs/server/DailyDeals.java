package server;

import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server's (stubs/server/StandInServer) daily deals: the deals it holds, whether a
 * member took one today, and the draw: one deal a day, drawn by weight, given to the member
 * (points to the account, data to the member's WiFi).
 */
public final class DailyDeals implements StandInServer.Area {

    /** A deal: type POINTS (value in points), WIFI (value in MB) or NO DEAL. */
    public static final class Deal {
        public final String code, name, type, description;
        public final int value, weight;

        public Deal(String code, String name, String type, int value, int weight, String description) {
            this.code = code;
            this.name = name;
            this.type = type;
            this.value = value;
            this.weight = weight;
            this.description = description;
        }
    }

    public final List<Deal> deals = new CopyOnWriteArrayList<>(List.of(
            new Deal("PTS10", "10 bonus points", "POINTS", 10, 5, "Added to your points."),
            new Deal("WIFI50", "50 MB of WiFi data", "WIFI", 50, 3, "Added to your WiFi data."),
            new Deal("NODEAL", "No deal", "NO DEAL", 0, 2, "Better luck tomorrow!")));
    /** The day each member (State.mobile) last took a deal. */
    public final Map<String, LocalDate> lastDeal = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    @Override
    public void register(StandInServer server) {
        server.on("GET", REWARDS + "apiv2/account/{mobile}/accountDeals", call -> {
            State.Account member = call.member();
            return json("status", 0, "message", "OK", "activeDeals", deals.size(), "skin", "default",
                    "hasDealtToday", LocalDate.now().equals(lastDeal.get(member.mobileNumber)));
        });

        server.on("POST", REWARDS + "apiv4/account/{mobile}/redeemDeal", call -> {
            State.Account member = call.member();
            if (deals.isEmpty() || LocalDate.now().equals(lastDeal.put(member.mobileNumber, LocalDate.now()))) {
                throw new Call.Failure(400, "There is no deal left for you today.");
            }
            Deal deal = draw();
            if (deal.type.equals("POINTS")) {
                server.area(LoyaltyHistory.class).earn(member, BigDecimal.valueOf(deal.value), "Daily Deals");
            } else if (deal.type.equals("WIFI")) {
                Wifi.Data data = server.area(Wifi.class).data(member.mobileNumber);
                data.totalDataPurchased += deal.value * 1048576L;
                data.downloadLimit += deal.value * 1048576L;
            }
            return json("status", 0, "message", "OK", "name", deal.name, "type", deal.type,
                    "value", String.valueOf(deal.value), "description", deal.description,
                    "transactionReferenceNumber", UUID.randomUUID().toString(),
                    "requestingMobileNumber", member.mobileNumber, "currentPoints", member.totalPoints);
        });
    }


    private Deal draw() {
        int total = deals.stream().mapToInt(d -> d.weight).sum();
        int pick = random.nextInt(Math.max(total, 1));
        for (Deal deal : deals) {
            if ((pick -= deal.weight) < 0) {
                return deal;
            }
        }
        return deals.get(0);
    }
}
