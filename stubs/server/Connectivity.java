package server;

/**
 * Stands in for the address the app asks whether the internet can be reached
 * (WifiManager.isConnectedToInternet, http://clients3.google.com/generate_204): it answers
 * 204 No Content, as that service does; on a store's network the device has not signed in to,
 * the store's gateway answers instead with its login (stubs/server/WifiPortal).
 */
public final class Connectivity implements StandInServer.Area {

    @Override
    public void register(StandInServer server) {
        server.on("GET", "clients3.google.com/generate_204", call -> {
            WifiPortal store = server.area(WifiPortal.class);
            return store.holdsBack(call) ? store.loginPage(call) : 204;
        });
    }
}
