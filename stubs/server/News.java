package server;

import static server.StandInServer.LOYALTY;
import static server.StandInServer.json;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The stand-in server's (stubs/server/StandInServer) news: the items it holds, each shown until
 * its displayUntil date.
 */
public final class News implements StandInServer.Area {

    /** A news item, with the fields the app's news reply reads (dates as State.date writes them). */
    public static final class Item {
        public final String code, title, blurb, description, dateCreated, dateLastUpdated, dateLaunched, displayUntil;
        public String imageURL;

        Item(String code, String title, String blurb, String description, Date displayUntil) {
            this.code = code;
            this.title = title;
            this.blurb = blurb;
            this.description = description;
            dateCreated = dateLastUpdated = dateLaunched = State.date(new Date());
            this.displayUntil = State.date(displayUntil);
        }
    }

    public final List<Item> items = new CopyOnWriteArrayList<>();

    /** Publishes an item, shown for 30 days. */
    public Item publish(String code, String title, String blurb, String description) {
        Item item = new Item(code, title, blurb, description, new Date(System.currentTimeMillis() + 30L * 86400000));
        items.add(item);
        return item;
    }

    @Override
    public void register(StandInServer server) {
        server.on("GET", LOYALTY + "news", call -> json("status", 0, "message", "OK", "data", Map.of("news", items)));
    }
}
