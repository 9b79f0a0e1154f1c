package server;

import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in server's (stubs/server/StandInServer) app-version call: it answers the version it
 * is given to hold, with the forced-update flag and the on/off flags of the home buttons. Its
 * status is 200, the one the home tab takes for an answer.
 */
public final class AppVersion implements StandInServer.Area {

    public volatile String appVersion = "60.0.0.06";
    public volatile boolean forceUpdate;
    /** "TRUE" or "FALSE" for each button the reply names. */
    public final Map<String, String> buttons = new LinkedHashMap<>();

    public AppVersion() {
        for (String button : new String[]{"redeemRewards", "cliqqShop", "buyLoad", "payBills", "peraPadala", "addEmoney"}) {
            buttons.put(button + "AppButton", "TRUE");
        }
    }

    @Override
    public void register(StandInServer server) {
        server.on("GET", REWARDS + "apiv1/getMobileAppVersion", call -> {
            if (!"ANDROID".equals(call.query("os"))) {
                throw new Call.Failure(400, "Unknown os.");
            }
            com.google.gson.JsonObject reply = json("status", 200, "message", "OK", "appVersion", appVersion, "forceUpdate", forceUpdate);
            buttons.forEach(reply::addProperty);
            return reply;
        });
    }
}
