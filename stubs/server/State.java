package server;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in server's memory (stubs/server/StandInServer): the members, the verification codes
 * it issued and the access tokens it gave out. A service area keeps what only it uses in its own
 * class.
 */
public final class State {

    /** A member, with the fields the app's account reply reads. */
    public static final class Account {
        public final String mobileNumber;
        public String firstName;
        public String middleName;
        public String lastName;
        public String email;
        public Boolean isEmailVerified = false;
        public String address;
        public String gender;
        /** As the app's parser reads dates: yyyy-MM-dd'T'HH:mm:ss'Z', UTC. */
        public String birthday;
        public final String dateCreated = date(new Date());
        public BigDecimal totalPoints = BigDecimal.ZERO;
        /** The device id the last login sent. */
        public String deviceId;
        /** Each card is {name: amount}. */
        public final List<Map<String, BigDecimal>> cards = new ArrayList<>();
        /** e-Stamps by brand and raffle entries by raffle, as the account reply lists them. */
        public final List<Count> brandPoints = new ArrayList<>();
        public final List<Count> raffleEntries = new ArrayList<>();
        /** The member's wallet pesos; null while the wallet is not activated. Not in the account reply. */
        public transient BigDecimal wallet;

        Account(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }
    }

    /** A named count of a member's: the e-Stamps of a brand, the entries of a raffle. */
    public static final class Count {
        public final String name;
        public BigDecimal count = BigDecimal.ZERO;
        public String imageUrl;

        Count(String name) {
            this.name = name;
        }

        /** The count of this name in the list, added at zero when missing. */
        public static Count of(List<Count> counts, String name) {
            for (Count c : counts) {
                if (c.name.equalsIgnoreCase(name)) {
                    return c;
                }
            }
            Count c = new Count(name);
            counts.add(c);
            return c;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** A number in the form the services key members by: 63 and ten digits ("0917 123 4567" gives 639171234567). */
    public static String mobile(String number) {
        return number == null ? null : number.replaceAll("\\D", "").replaceFirst("^0", "63");
    }

    public static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** The member with this number, or null. */
    public Account account(String number) {
        return number == null ? null : accounts.get(mobile(number));
    }

    /** The member with this number, joined now if new. */
    public Account join(String number) {
        return accounts.computeIfAbsent(mobile(number), Account::new);
    }

    /** Issues a new 4-digit code for the number; it replaces the one issued before. */
    public String issueCode(String number) {
        String code = String.format(Locale.ENGLISH, "%04d", random.nextInt(10000));
        codes.put(mobile(number), code);
        return code;
    }

    /** The last code issued for the number (what the text message would carry), or null. */
    public String code(String number) {
        return codes.get(mobile(number));
    }

    /** A new access token when code is the last one issued for the number; the member joins then. */
    public String logIn(String number, String code) {
        if (code == null || !code.equals(code(number))) {
            return null;
        }
        return token(number);
    }

    /** A new access token for the member with this number (joined now if new). */
    public String token(String number) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, join(number).mobileNumber);
        return token;
    }

    /** Ends the access token: it no longer names a member. */
    public void logOut(String token) {
        if (token != null) {
            tokens.remove(token);
        }
    }

    /** The member the rewards card is on, or null. */
    public Account cardHolder(String card) {
        for (Account account : accounts.values()) {
            for (Map<String, BigDecimal> c : account.cards) {
                if (c.containsKey(card)) {
                    return account;
                }
            }
        }
        return null;
    }

    public Account byToken(String token) {
        return token == null || !tokens.containsKey(token) ? null : accounts.get(tokens.get(token));
    }

    /** The member with this email (any case), or null. */
    public Account byEmail(String email) {
        return accounts.values().stream().filter(a -> email.equalsIgnoreCase(a.email)).findFirst().orElse(null);
    }
}
