package server;

import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's (stubs/server/StandInServer) WiFi data calls: each member's data
 * purchased with points and the limits that gives.
 */
public final class Wifi implements StandInServer.Area {

    /** A member's WiFi data, in bytes and points. */
    public static final class Data {
        public long totalDataPurchased;
        public long totalPointsUsed;
        public long uploadLimit;
        public long downloadLimit;
    }

    /** By member number (State.mobile). */
    public final Map<String, Data> data = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        server.on("POST", REWARDS + "wifi/inquire", call -> {
            State.Account member = call.account();
            Data d = data.computeIfAbsent(member.mobileNumber, m -> new Data());
            return json("status", 0, "message", "OK", "totalDataPurchased", d.totalDataPurchased,
                    "totalPointsUsed", d.totalPointsUsed, "uploadLimit", d.uploadLimit, "downloadLimit", d.downloadLimit);
        });
    }
}
