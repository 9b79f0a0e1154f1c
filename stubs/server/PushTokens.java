package server;

import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's (stubs/server/StandInServer) push registrations: the push tokens a member's
 * devices register (gcmRegistration), kept until the device unregisters them at sign-out.
 */
public final class PushTokens implements StandInServer.Area {

    /** By member number (State.mobile): the tokens registered. */
    public final Map<String, Set<String>> tokens = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        server.on("POST", REWARDS + "apiv1/account/{mobile}/gcmRegistration", call -> {
            String id = call.json().has("registrationId") ? call.json().get("registrationId").getAsString() : "";
            if (id.isEmpty()) {
                throw new Call.Failure(400, "The registration id is missing.");
            }
            tokens.computeIfAbsent(call.member().mobileNumber, m -> ConcurrentHashMap.newKeySet()).add(id);
            return json("status", 0, "message", "Registration id saved.");
        });
        // The registration id is the device's own: it unlinks from the path's member even once the
        // sign-out, sent beside it, has ended the access token.
        server.on("DELETE", REWARDS + "apiv1/account/{mobile}/gcmRegistration", call -> {
            Set<String> ids = tokens.get(State.mobile(call.param("mobile")));
            if (ids == null || !ids.remove(call.query("registrationId"))) {
                throw new Call.Failure(404, "The registration id is not registered.");
            }
            return json("status", 0, "message", "Registration id removed.");
        });
    }
}
