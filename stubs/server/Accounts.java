package server;

import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

/**
 * The stand-in server's (stubs/server/StandInServer) member calls: the verification code, the
 * login with it, and the account details.
 */
public final class Accounts implements StandInServer.Area {

    @Override
    public void register(StandInServer server) {
        State state = server.state;

        // The text message can't be sent here: the code stays in State.code(number) and is printed.
        server.on("POST", REWARDS + "apiv1/activation", call -> {
            String number = State.mobile(call.json().has("mobileNumber") ? call.json().get("mobileNumber").getAsString() : null);
            if (number == null || !number.matches("63\\d{10}")) {
                throw new Call.Failure(400, "Please enter a valid mobile number.");
            }
            System.out.println("stand-in server: text message to +" + number + ": your verification code is " + state.issueCode(number));
            return json("status", 200, "message", "Mobile verification code sent");
        });

        // Basic mobile:code; only the last code issued for the number logs in.
        server.on("POST", REWARDS + "apiv2/authorization", call -> {
            String[] credentials = call.basic();
            String token = credentials == null ? null : state.logIn(credentials[0], credentials[1]);
            if (token == null) {
                throw new Call.Failure(401, "The verification code is incorrect.");
            }
            String number = State.mobile(credentials[0]);
            state.join(number).deviceId = call.json().has("deviceId") ? call.json().get("deviceId").getAsString() : null;
            return json("status", 0, "message", "OK", "mobileNumber", number, "token", token, "gcmProjectId", "");
        });

        StandInServer.Handler account = call -> json("status", 0, "message", "OK", "account", call.member());
        server.on("GET", REWARDS + "apiv3/after-login/{mobile}", account);
        server.on("POST", REWARDS + "apiv4/account/{mobile}", account);
    }
}
