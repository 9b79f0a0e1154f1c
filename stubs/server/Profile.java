package server;

import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's (stubs/server/StandInServer) calls on a member's own account: the profile
 * update, signing out, and signing in with a Facebook or Google token linked to a mobile number.
 * Facebook and Google can't be asked who a token belongs to here: the token the app sends is the
 * identity, linked to the member who sends it with a valid access token.
 */
public final class Profile implements StandInServer.Area {

    /** By Facebook or Google token: the member number (State.mobile) it is linked to. */
    public final Map<String, String> facebook = new ConcurrentHashMap<>();
    public final Map<String, String> google = new ConcurrentHashMap<>();

    @Override
    public void register(StandInServer server) {
        State state = server.state;

        server.on("PUT", REWARDS + "apiv2/account/", call -> {
            State.Account member = call.account();
            JsonObject update = call.json();
            if (!member.mobileNumber.equals(State.mobile(Call.text(update, "mobileNumber")))) {
                throw new Call.Failure(400, "The mobile number is not the account's.");
            }
            String email = Call.text(update, "email");
            if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(member.email) && state.byEmail(email) != null) {
                throw new Call.Failure(400, "This email address has been used. Please enter a new email address.");
            }
            String birthday = Call.text(update, "birthday");
            try {
                // The app sends its own wall-clock time; this server reads it in its own zone.
                member.birthday = birthday == null || birthday.isEmpty() ? member.birthday
                        : State.date(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(birthday));
            } catch (ParseException e) {
                throw new Call.Failure(400, "Error in birthday input.");
            }
            if (email != null && !email.equalsIgnoreCase(member.email)) {
                member.isEmailVerified = false;
            }
            member.firstName = Call.text(update, "firstName");
            member.middleName = Call.text(update, "middleName");
            member.lastName = Call.text(update, "lastName");
            member.email = email;
            member.gender = Call.text(update, "gender");
            member.address = Call.text(update, "address");
            return json("status", 200, "message", "Account successfully updated.");
        });

        // Basic mobile:code of the login; the token of the query ends.
        server.on("DELETE", REWARDS + "apiv1/authorization", call -> {
            State.Account member = call.account();
            String[] credentials = call.basic();
            if (credentials == null || !member.mobileNumber.equals(State.mobile(credentials[0]))) {
                throw new Call.Failure(401, "You are not authorized to access this resource.");
            }
            state.logOut(call.query("accessToken"));
            return json("status", 200, "message", "Successfully logged out.");
        });
        server.on("DELETE", REWARDS + "apiv1/account/{mobile}/facebookSignIn", call -> {
            call.member();
            state.logOut(call.query("accessToken"));
            return json("status", 200, "message", "Successfully logged out.");
        });

        server.on("POST", REWARDS + "apiv2/facebookSignIn", call ->
                signIn(state, facebook, Call.text(call.json(), "facebookAccessToken"), "facebookAccessToken"));
        server.on("POST", REWARDS + "apiv2/googleSignIn", call ->
                signIn(state, google, Call.text(call.json(), "googleAccessToken"), "googleAccessToken"));
        server.on("POST", REWARDS + "apiv1/account/{mobile}/linkFacebook", call ->
                link(state, facebook, call, "facebookAccessToken", "Facebook"));
        server.on("POST", REWARDS + "apiv1/account/{mobile}/linkGoogle", call ->
                link(state, google, call, "googleAccessToken", "Google"));
    }


    private static JsonObject signIn(State state, Map<String, String> links, String token, String key) {
        String number = token == null ? null : links.get(token);
        if (number == null) {
            throw new Call.Failure(404, "Member not found.");
        }
        State.Account member = state.account(number);
        JsonObject reply = json("status", 0, "message", "OK", "mobileNumber", number,
                "token", state.token(number), "gcmProjectId", "", key, token);
        if ("googleAccessToken".equals(key)) {
            reply.addProperty("savedEmail", member.email);
        }
        return reply;
    }

    /** The access token comes in the body here; the social token is linked to its member. */
    private static JsonObject link(State state, Map<String, String> links, Call call, String key, String service) {
        JsonObject body = call.json();
        State.Account member = state.byToken(Call.text(body, "accessToken"));
        if (member == null || !member.mobileNumber.equals(State.mobile(call.param("mobile")))) {
            throw new Call.Failure(401, "You are not authorized to access this account.");
        }
        String token = Call.text(body, key);
        if (token == null || token.isEmpty()) {
            throw new Call.Failure(400, "No " + service + " token.");
        }
        String linked = links.putIfAbsent(token, member.mobileNumber);
        if (linked != null && !linked.equals(member.mobileNumber)) {
            throw new Call.Failure(400, "This " + service + " account is already linked to another account.");
        }
        return json("status", 200, "message", service + " account linked.");
    }
}
