package server;

import static server.StandInServer.RUIJI;
import static server.StandInServer.json;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a store's WiFi network (stubs/server/StandInServer), which holds a device back
 * from the internet until its member signs in. Its gateway is one of two kinds:
 * - a RADIUS portal (BuildConfig.URL_WIFI, wifi-portal.example): a login page with a CHAP id and
 *   challenge, a login answered with the member's RADIUS credentials (stubs/server/Wifi), a status
 *   page with the bytes used, and a logout;
 * - a ruiji gateway: the portal redirects to its login with the gateway's details, the ruiji
 *   service (203.0.113.10:8080) gives a token for them and reports the data used, and the gateway,
 *   named in the redirect at the address the device reached this server on, signs in with the token.
 * A member without data left is refused. Sessions are kept by the device's address.
 */
public final class WifiPortal implements StandInServer.Area {

    static final String PORTAL = "wifi-portal.example/";

    /** The device is on the store's network (the test joins it, as the device's WiFi does). */
    public volatile boolean joined;
    /** The store's gateway is the ruiji kind; otherwise the RADIUS portal. */
    public volatile boolean ruiji;

    private final SecureRandom random = new SecureRandom();
    private final String gatewayId = "GW" + Integer.toHexString(random.nextInt()).toUpperCase(Locale.ENGLISH);
    private final String gatewaySerial = "SN" + Long.toHexString(random.nextLong()).toUpperCase(Locale.ENGLISH);
    /** The members signed in, by device address. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** The MAC addresses the network sees, by device address. */
    private final Map<String, String> macs = new ConcurrentHashMap<>();
    /** The CHAP id and challenge of each login page given out, until a login uses it. */
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();
    /** The ruiji tokens given out, to the member they were given to, until the gateway takes one. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Whether the member is signed in on some device. */
    public boolean signedIn(String number) {
        return sessions.containsValue(State.mobile(number));
    }

    /** Whether the network holds the device back from the internet: on it, not signed in. */
    public boolean holdsBack(Call call) {
        return joined && !sessions.containsKey(call.client());
    }

    @Override
    public void register(StandInServer server) {
        Wifi wifi = server.area(Wifi.class);

        server.on("GET", PORTAL + "login", this::loginPage);

        server.on("POST", PORTAL + "login", call -> {
            State.Account member = server.state.account(call.query("username"));
            String error = "invalid username or password";
            if (member != null && !ruiji) {
                for (String issued : challenges) {
                    String[] chap = issued.split(" ");
                    String expected = Wifi.chap(Wifi.octets(chap[0]), wifi.data(member.mobileNumber).secret, Wifi.octets(chap[1]));
                    if (expected.equalsIgnoreCase(call.query("password")) && challenges.remove(issued)) {
                        if (wifi.data(member.mobileNumber).left() > 0) {
                            sessions.put(call.client(), member.mobileNumber);
                            return loggedIn();
                        }
                        error = "no data left";
                    }
                }
            }
            return radiusLogin(error);
        });

        server.on("GET", PORTAL + "status", call -> {
            String member = sessions.get(call.client());
            if (member == null) {
                return loginPage(call);
            }
            if (ruiji) {
                throw new Call.Failure(404, "Not found");
            }
            return "<html><body><table>\n<tr><td>user:</td><td>" + member + "</td></tr>\n"
                    + "<tr><td>bytes up/down:</td><td>0 B / " + size(wifi.data(member).used) + "</td></tr>\n"
                    + "</table></body></html>";
        });

        server.on("POST", PORTAL + "logout", call -> {
            sessions.remove(call.client());
            return "<html><body>You have just logged out.</body></html>";
        });

        server.on("POST", RUIJI + "validate", call -> {
            Map<String, String> form = call.form();
            State.Account member = server.state.byToken(form.get("accessToken"));
            if (member == null || !member.mobileNumber.equals(State.mobile(form.get("mobileNumber")))) {
                throw new Call.Failure(401, "You are not authorized to access this resource.");
            }
            if (!gatewayId.equals(form.get("gw_id")) || !gatewaySerial.equals(form.get("gw_sn"))) {
                throw new Call.Failure(400, "Unknown gateway.");
            }
            if (wifi.data(member.mobileNumber).left() <= 0) {
                throw new Call.Failure(403, "You have no WiFi data left.");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, member.mobileNumber);
            return json("status", 0, "message", "OK", "wifiAccessToken", token);
        });

        // The ruiji gateway, at the address the redirect names.
        server.on("GET", "auth", call -> {
            String member = call.query("token") == null ? null : tokens.remove(call.query("token"));
            if (member == null) {
                return loginPage(call);
            }
            sessions.put(call.client(), member);
            return loggedIn();
        });

        server.on("POST", RUIJI + "portal/usage", call -> {
            String member = mac(call).equals(call.query("mac")) ? sessions.get(call.client()) : null;
            if (member == null) {
                throw new Call.Failure(404, "No session for this device.");
            }
            Wifi.Data d = wifi.data(member);
            return json("status", 0, "message", "OK", "ip", call.client(), "mobileNumber", member,
                    "downloadLimit", String.valueOf(d.downloadLimit), "outgoing", String.valueOf(d.used));
        });
    }

    /** What the device gets from the network before it signs in: the gateway's login. */
    String loginPage(Call call) {
        if (sessions.containsKey(call.client())) {
            return loggedIn();
        }
        if (ruiji) {
            String[] host = call.header("Host").split(":");
            return "<html><head><script>location.href='http://" + PORTAL + "portal?gw_id=" + gatewayId
                    + "&gw_sn=" + gatewaySerial + "&gw_address=" + host[0] + "&gw_port=" + host[1]
                    + "&ip=" + call.client() + "&mac=" + mac(call) + "'</script></head></html>";
        }
        return radiusLogin(null);
    }

    private String radiusLogin(String error) {
        String id = String.format("\\%03o", random.nextInt(256));
        StringBuilder challenge = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            challenge.append(String.format("\\%03o", random.nextInt(256)));
        }
        challenges.add(id + " " + challenge);
        return "<html><body><form name=\"login\" action=\"login\" method=\"post\">\n"
                + "<input type=\"hidden\" name=\"chap-id\" value=\"" + id + "\">\n"
                + "<input type=\"hidden\" name=\"chap-challenge\" value=\"" + challenge + "\">\n"
                + (error == null ? "" : "<input type=\"hidden\" name=\"error\" value=\"" + error + "\">\n")
                + "<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">\n"
                + "</form></body></html>";
    }

    private static String loggedIn() {
        return "<html><body>You are logged in.</body></html>";
    }

    private String mac(Call call) {
        return macs.computeIfAbsent(call.client(), a -> String.format("02:%02x:%02x:%02x:%02x:%02x", random.nextInt(256),
                random.nextInt(256), random.nextInt(256), random.nextInt(256), random.nextInt(256)));
    }

    /** Bytes as the RADIUS status page shows them: 25.0 MiB. */
    private static String size(long bytes) {
        String[] units = {"B", "KiB", "MiB", "GiB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }
}
