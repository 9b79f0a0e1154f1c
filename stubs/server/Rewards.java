package server;

import static server.StandInServer.LOYALTY;
import static server.StandInServer.REWARDS;
import static server.StandInServer.json;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The stand-in server's (stubs/server/StandInServer) rewards calls: the rewards and coupon
 * catalogues, the rewards and coupons a member holds, redeeming and giving rewards, the gifts
 * given and received (rewards members give, coupons the server gives), saving and using coupons,
 * sending points and e-Stamps, converting them to wallet pesos, the lotto, raffle entries and
 * rewards cards. Points, e-Stamps and raffle entries are the member's in State; each movement of
 * them is recorded in LoyaltyHistory.
 */
public final class Rewards implements StandInServer.Area {

    private static final long MINUTE = 60_000L, DAY = 24 * 60 * MINUTE;

    /** A catalogue entry, with the fields the app's catalogue reply reads. */
    public static final class Offer {
        public final String code;
        public String title;
        public String description;
        public String highlight = "";
        public String fineprint = "";
        public String imageURL = "";
        /** pts, brand points, raffle entry, promo, wallet item, lotto, peso, peso stamp; null for a coupon. */
        public String pointType;
        /** The brand of e-Stamps, the raffle or the lotto's point name. */
        public String pointTypeName;
        public String pointsCost;
        public String discountedPrice;
        public String dateCreated = State.date(new Date());
        public String dateLastUpdated = dateCreated;
        public String dateLaunched = State.date(new Date(System.currentTimeMillis() - DAY));
        public String displayUntil = State.date(new Date(System.currentTimeMillis() + 30 * DAY));
        public String dateExpired = displayUntil;
        public boolean hidden;
        public Boolean isTransferable = true;
        public Boolean isRedeemable = true;
        public int sequenceNumber;
        public int givenNumber;
        public String numbersToSelect;
        public String lottoType;

        public Offer(String code, String description, String pointType, String pointsCost) {
            this.code = code;
            this.title = description;
            this.description = description;
            this.pointType = pointType;
            this.pointsCost = pointsCost;
        }
    }

    /** A reward or coupon a member holds, as the account offers reply lists it. */
    public static final class Held {
        public final String referenceNumber = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 1_000_000_000_000L);
        public final String code;
        public final String title;
        public final String description;
        public final String dateCreated = State.date(new Date());
        public String dateExpired;
        public String dateClaimed;
        public String status;
        public String sender;
        public String message;
        final transient String type;

        Held(Offer offer, String type, String status) {
            this.code = offer.code;
            this.title = offer.title;
            this.description = offer.description;
            this.type = type;
            this.status = status;
        }
    }

    /** A gift: what the recipient got (its sender null when the server gave it), and its type. */
    public static final class Gift {
        public final Held held;
        public final String recipient, giftType;

        Gift(Held held, String recipient, String giftType) {
            this.held = held;
            this.recipient = recipient;
            this.giftType = giftType;
        }
    }

    /** A lotto entry kept for a member. */
    public static final class LottoEntry {
        public final String name;
        public final String lottoEntry;
        public final String dateCreated = State.date(new Date());

        LottoEntry(String name, String lottoEntry) {
            this.name = name;
            this.lottoEntry = lottoEntry;
        }
    }

    /** The rewards catalogue and the coupon catalogue, by code. */
    public final Map<String, Offer> catalog = new LinkedHashMap<>();
    public final Map<String, Offer> coupons = new LinkedHashMap<>();
    /** Promo codes not yet used, each for the reward code it unlocks. */
    public final Map<String, String> promoCodes = new ConcurrentHashMap<>();
    /** What each member holds and the lotto entries each member made, by member number (State.mobile). */
    public final Map<String, List<Held>> held = new ConcurrentHashMap<>();
    public final Map<String, List<LottoEntry>> lotto = new ConcurrentHashMap<>();
    /** The gifts given, oldest first. */
    public final List<Gift> gifts = new CopyOnWriteArrayList<>();
    /** The lotto board: numbers 1 to this. */
    public volatile int lottoButtons = 25;
    /** The rewards cards issued at the stores, with the points on each, by card number. */
    public final Map<String, BigDecimal> issuedCards = new ConcurrentHashMap<>();

    private State state;
    private StandInServer server;

    public List<Held> held(String number) {
        return held.computeIfAbsent(State.mobile(number), m -> new ArrayList<>());
    }

    /** The offer, paid with the giver's points or e-Stamps, given to the recipient as a gift (giveReward). */
    public Held gift(State.Account giver, State.Account recipient, Offer offer, String message) {
        synchronized (state) {
            if (!Boolean.TRUE.equals(offer.isTransferable)) {
                throw new Call.Failure(400, "This reward cannot be given as a gift.");
            }
            charge(giver, offer, BigDecimal.ONE);
            Held gift = give(recipient, offer);
            gift.sender = giver.mobileNumber;
            gift.message = message;
            gifts.add(new Gift(gift, recipient.mobileNumber, "Give To Friend"));
            return gift;
        }
    }

    /** A catalogue coupon the server gives the member: it waits, available, to be saved to the wallet. */
    public Held giveCoupon(State.Account member, String code) {
        synchronized (state) {
            Held coupon = new Held(coupons.get(code), "coupons", "Available");
            held(member.mobileNumber).add(coupon);
            gifts.add(new Gift(coupon, member.mobileNumber, "Coupon"));
            return coupon;
        }
    }

    /** Points, or e-Stamps of a brand (null for points), one member sends another (givePoints, giveBrandPoints). */
    public void send(State.Account sender, State.Account recipient, BigDecimal amount, String brand, String message) {
        synchronized (state) {
            if (brand == null) {
                sender.totalPoints = spend(sender.totalPoints, amount, "points");
                recipient.totalPoints = recipient.totalPoints.add(amount);
            } else {
                State.Count stamps = State.Count.of(sender.brandPoints, brand);
                stamps.count = spend(stamps.count, amount, stamps.name + " e-Stamps");
                State.Count received = State.Count.of(recipient.brandPoints, stamps.name);
                received.imageUrl = stamps.imageUrl;
                received.count = received.count.add(amount);
                brand = stamps.name;
            }
            server.area(LoyaltyHistory.class).sent(sender, recipient, amount, brand, message);
        }
    }

    @Override
    public void register(StandInServer server) {
        state = server.state;
        this.server = server;

        // One list, the coupons after the rewards: the app keeps a single table of offers, emptied
        // and filled again from this list, and shows in the catalogue only those with a cost.
        server.on("GET", LOYALTY + "v9/rewards", call -> {
            List<Offer> offers = new ArrayList<>(catalog.values());
            offers.addAll(coupons.values());
            return json("status", 0, "message", "OK", "data", Map.of("rewards", offers));
        });
        server.on("GET", LOYALTY + "coupons", call -> json("status", 0, "message", "OK",
                "data", Map.of("coupons", new ArrayList<>(coupons.values()))));
        server.on("GET", LOYALTY + "accounts/{mobile}/offers", call -> {
            State.Account member = call.member();
            String type = call.query("type");
            List<Held> list = held(member.mobileNumber).stream().filter(h -> h.type.equals(type)).collect(Collectors.toList());
            return json("status", 0, "message", "OK", "data", Map.of("type", type, "accountOffers", list));
        });

        server.on("POST", REWARDS + "apiv2/account/{mobile}/vouchers", call -> {
            State.Account member = call.member();
            JsonObject body = call.json();
            String promoCode = Call.text(body, "promoCode");
            synchronized (state) {
                Offer offer = offer(Call.text(body, "rewardCode"));
                if ("promo".equalsIgnoreCase(offer.pointType)) {
                    if (promoCode == null || promoCode.isEmpty() || !offer.code.equals(promoCodes.get(promoCode))) {
                        throw new Call.Failure(400, "The promo code is not valid for this reward.");
                    }
                } else if (promoCode != null && !promoCode.isEmpty()) {
                    throw new Call.Failure(400, "The promo code is not valid for this reward.");
                }
                charge(member, offer, BigDecimal.ONE);
                if (promoCode != null) {
                    promoCodes.remove(promoCode);
                }
                Held reward = give(member, offer);
                return json("status", 0, "message", "Reference number " + reward.referenceNumber, "referenceNumber", reward.referenceNumber);
            }
        });

        server.on("POST", REWARDS + "apiv3/account/{mobile}/giveReward", call -> {
            State.Account member = call.member();
            JsonObject body = call.json();
            Held gift = gift(member, recipient(member, Call.text(body, "recipientMobileNumber")), offer(Call.text(body, "productCode")), Call.text(body, "message"));
            return json("status", 0, "message", "Reference number " + gift.referenceNumber, "referenceNumber", gift.referenceNumber);
        });

        // The gifts the member received (type recipient) or gave (type sender), each with its
        // offer's code and the status of what the recipient holds.
        server.on("GET", LOYALTY + "accounts/{mobile}/gifts", call -> {
            String member = call.member().mobileNumber, type = call.query("type");
            List<JsonObject> list = new ArrayList<>();
            for (Gift g : gifts) {
                if (member.equals("recipient".equals(type) ? g.recipient : g.held.sender)) {
                    list.add(json("id", g.held.referenceNumber, "referenceNumber", g.held.referenceNumber, "code", g.held.code,
                            "sender", g.held.sender, "recipient", g.recipient, "message", g.held.message, "giftType", g.giftType,
                            "status", g.held.status, "dateCreated", g.held.dateCreated));
                }
            }
            return json("status", 0, "message", "OK", "data", json("type", type,
                    "giftHistory", LoyaltyHistory.page(list, call.query("limit"), call.query("offset"))));
        });

        server.on("POST", REWARDS + "apiv1/account/{mobile}/coupons", call -> {
            State.Account member = call.member();
            String code = Call.text(call.json(), "couponCode");
            synchronized (state) {
                Offer coupon = coupons.get(code);
                if (coupon == null) {
                    throw new Call.Failure(404, "Coupon not found.");
                }
                Held given = coupon(member, code);
                if (given != null && !"Available".equals(given.status)) {
                    throw new Call.Failure(409, "The coupon is already in your wallet.");
                }
                if (given != null) {
                    given.status = "Unused";
                } else {
                    held(member.mobileNumber).add(new Held(coupon, "coupons", "Unused"));
                }
                return json("status", 0, "message", "Coupon saved.");
            }
        });

        // A coupon used is good at the store for 15 minutes.
        server.on("PUT", REWARDS + "apiv1/account/{mobile}/coupons", call -> {
            State.Account member = call.member();
            JsonObject body = call.json();
            synchronized (state) {
                Held coupon = coupon(member, Call.text(body, "couponCode"));
                if (coupon == null || !"USED".equalsIgnoreCase(Call.text(body, "status"))) {
                    throw new Call.Failure(404, "Coupon not found.");
                }
                if (!"Unused".equals(coupon.status)) {
                    throw new Call.Failure(400, "The coupon has already been used.");
                }
                coupon.status = "Used";
                coupon.dateExpired = State.date(new Date(System.currentTimeMillis() + 15 * MINUTE));
                return json("status", 0, "message", "Coupon used.");
            }
        });

        server.on("POST", REWARDS + "apiv2/account/{mobile}/givePoints", call -> {
            State.Account member = call.member();
            JsonObject body = call.json();
            send(member, recipient(member, Call.text(body, "recipientMobileNumber")), amount(body, "points"), null, Call.text(body, "message"));
            return json("status", 200, "errorCode", 200, "message", "Points sent.");
        });

        server.on("POST", REWARDS + "apiv3/account/{mobile}/giveBrandPoints", call -> {
            State.Account member = call.member();
            JsonObject body = call.json();
            String brand = Call.text(body, "pointType");
            if (brand == null) {
                throw new Call.Failure(400, "Please choose the e-Stamps to send.");
            }
            send(member, recipient(member, Call.text(body, "recipientMobileNumber")), amount(body, "points"), brand, Call.text(body, "message"));
            return json("status", 200, "errorCode", 200, "message", "e-Stamps sent.");
        });

        // The offer's cost is the points or e-Stamps for one peso; credits are the pesos asked for.
        StandInServer.Handler convert = call -> {
            State.Account member = call.member();
            JsonObject body = call.json();
            synchronized (state) {
                Offer offer = offer(Call.text(body, "productCode"));
                if (!Arrays.asList("peso", "peso stamp").contains(offer.pointType.toLowerCase())) {
                    throw new Call.Failure(400, "This offer does not convert to pesos.");
                }
                BigDecimal pesos = amount(body, "credits");
                if (member.wallet == null) {
                    throw new Call.Failure(400, "Please activate your CLiQQ Pay wallet first.");
                }
                charge(member, offer, pesos);
                member.wallet = member.wallet.add(pesos);
                return json("status", 0, "message", "Converted to " + pesos + " pesos.");
            }
        };
        server.on("POST", REWARDS + "apiv1/account/{mobile}/points-to-peso", convert);
        server.on("POST", REWARDS + "apiv1/account/{mobile}/stamps-to-peso", convert);

        server.on("GET", REWARDS + "apiv1/account/{mobile}/lottoMechanics", call -> {
            call.member();
            return json("status", 0, "message", "OK", "numberOfButtons", lottoButtons);
        });

        // An entry holds the offer's count of distinct numbers from the board, its given number
        // among them, and costs the offer's points or e-Stamps.
        server.on("POST", REWARDS + "apiv1/account/{mobile}/lotto", call -> {
            State.Account member = call.member();
            JsonObject body = call.json();
            synchronized (state) {
                Offer offer = offer(Call.text(body, "rewardCode"));
                if (!"lotto".equalsIgnoreCase(offer.pointType)) {
                    throw new Call.Failure(400, "This reward is not a lotto.");
                }
                if (new Date().after(parse(offer.dateExpired))) {
                    throw new Call.Failure(400, "This lotto has ended.");
                }
                String entry = Call.text(body, "gameEntry");
                Set<Integer> numbers = new HashSet<>();
                for (String n : entry == null ? new String[0] : entry.split(",")) {
                    int number = Integer.parseInt(n.trim());
                    if (number < 1 || number > lottoButtons || !numbers.add(number)) {
                        throw new Call.Failure(400, "Invalid lotto entry.");
                    }
                }
                int toSelect = offer.numbersToSelect == null ? 3 : Integer.parseInt(offer.numbersToSelect);
                if (numbers.size() != toSelect || (offer.givenNumber != 0 && !numbers.contains(offer.givenNumber))) {
                    throw new Call.Failure(400, "An entry has " + toSelect + " numbers.");
                }
                charge(member, offer, BigDecimal.ONE);
                lotto.computeIfAbsent(member.mobileNumber, m -> new ArrayList<>()).add(new LottoEntry(offer.title, "[" + entry + "]"));
                return json("status", 0, "message", "Entry submitted.");
            }
        });

        server.on("GET", REWARDS + "apiv2/account/{mobile}/accountLotto", call -> json("status", 0, "message", "OK",
                "data", lotto.getOrDefault(call.member().mobileNumber, new ArrayList<>())));

        server.on("GET", REWARDS + "apiv1/account-raffles/{mobile}", call -> json("status", 0, "message", "OK",
                "account", Map.of("raffleEntries", call.member().raffleEntries)));

        // The token comes in the body here; the card must be one issued and not on another member.
        server.on("POST", REWARDS + "apiv1/addCard", call -> {
            JsonObject body = call.json();
            State.Account member = state.byToken(Call.text(body, "accessToken"));
            if (member == null || !member.mobileNumber.equals(State.mobile(Call.text(body, "mobileNumber")))) {
                throw new Call.Failure(401, "You are not authorized to access this account.");
            }
            String number = Call.text(body, "cardNumber");
            synchronized (state) {
                BigDecimal points = number == null ? null : issuedCards.get(number);
                if (points == null) {
                    throw new Call.Failure(400, "INVALID_ACCOUNT");
                }
                if (state.cardHolder(number) != null) {
                    throw new Call.Failure(400, "CARD IS ALREADY ACTIVATED BY ANOTHER USER");
                }
                member.cards.add(Map.of(number, points));
                return json("status", 0, "message", "Card added.");
            }
        });
    }


    private State.Account recipient(State.Account sender, String number) {
        State.Account recipient = state.account(number);
        if (recipient == null) {
            throw new Call.Failure(404, "Recipient does not exist.");
        }
        if (recipient == sender) {
            throw new Call.Failure(400, "You cannot send to your own number.");
        }
        return recipient;
    }

    /** A catalogue offer open now (launched and still displayed). */
    private Offer offer(String code) {
        Offer offer = code == null ? null : catalog.get(code);
        Date now = new Date();
        if (offer == null || offer.hidden || now.before(parse(offer.dateLaunched)) || now.after(parse(offer.displayUntil))) {
            throw new Call.Failure(404, "The reward is not available.");
        }
        return offer;
    }

    /** Takes units times the offer's cost from what its type is paid with, recorded as spent. */
    private void charge(State.Account member, Offer offer, BigDecimal units) {
        BigDecimal cost = new BigDecimal(offer.pointsCost == null ? "0" : offer.pointsCost).multiply(units);
        String type = offer.pointType.toLowerCase();
        boolean stamps = type.equals("brand points") || type.equals("peso stamp")
                || (type.equals("lotto") && offer.lottoType != null && offer.lottoType.contains("ESTAMPS"));
        if (stamps) {
            State.Count balance = State.Count.of(member.brandPoints, offer.pointTypeName);
            balance.count = spend(balance.count, cost, offer.pointTypeName + " e-Stamps");
        } else {
            member.totalPoints = spend(member.totalPoints, cost, "points");
        }
        if (type.equals("wallet item") && offer.discountedPrice != null) {
            member.wallet = spend(member.wallet == null ? BigDecimal.ZERO : member.wallet, new BigDecimal(offer.discountedPrice), "wallet pesos");
        }
        if (cost.signum() > 0) {
            server.area(LoyaltyHistory.class).spent(member, cost, stamps ? offer.pointTypeName : null, offer.title);
        }
    }

    /** The reward the offer grants: a raffle entry, or a voucher to claim at the store. */
    private Held give(State.Account member, Offer offer) {
        if ("raffle entry".equalsIgnoreCase(offer.pointType)) {
            State.Count entries = State.Count.of(member.raffleEntries, offer.pointTypeName);
            entries.imageUrl = offer.imageURL;
            entries.count = entries.count.add(BigDecimal.ONE);
        }
        Held reward = new Held(offer, "rewards", "Available");
        reward.dateExpired = offer.dateExpired;
        held(member.mobileNumber).add(reward);
        return reward;
    }

    private Held coupon(State.Account member, String code) {
        return held(member.mobileNumber).stream().filter(h -> h.type.equals("coupons") && h.code.equals(code)).findFirst().orElse(null);
    }

    private static BigDecimal spend(BigDecimal balance, BigDecimal cost, String what) {
        if (balance.compareTo(cost) < 0) {
            throw new Call.Failure(400, "You do not have enough " + what + ".");
        }
        return balance.subtract(cost);
    }

    /** A whole positive amount. */
    private static BigDecimal amount(JsonObject body, String name) {
        BigDecimal amount = body.has(name) ? new BigDecimal(body.get(name).getAsString()) : BigDecimal.ZERO;
        if (amount.signum() <= 0 || amount.stripTrailingZeros().scale() > 0) {
            throw new Call.Failure(400, "Invalid amount.");
        }
        return amount;
    }


    private static Date parse(String date) {
        try {
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ENGLISH);
            format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return format.parse(date);
        } catch (Exception e) {
            throw new IllegalArgumentException(date);
        }
    }
}
