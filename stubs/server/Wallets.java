/*
 * Keeps wallets, histories and tokens in memory and serves the wallet routes. A caller first gets
 * a token from accounts/oauth2/token: a client token names no member, while login and refresh give
 * member tokens. Login also opens a wallet with a four-digit passcode for a member who has none.
 * bearer checks a token and its one-hour expiry, and the member-only routes find the wallet
 * through it. Within this class, each change to a balance after open passes through move, which
 * rounds to two places and refuses non-positive amounts and overdrafts. The routes that call move
 * do so under this object's lock, the same lock the synchronized methods hold. Lists are kept
 * newest first, filtered to the caller and paged by offset and limit, which default to 0 and 10.
 */
package server;

import static server.StandInServer.WALLET;
import static server.StandInServer.json;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The stand-in server's (stubs/server/StandInServer) wallet service: its OAuth tokens, each
 * member's wallet (passcode, TOTP key), cash-in barcodes, transfers, money requests, vouchers and
 * the histories. The balance is the member's wallet pesos in State (State.Account.wallet, null
 * until the wallet is opened); other areas move it through balance and debit here or in
 * State, so it has one source.
 */
public final class Wallets implements StandInServer.Area {

    /** Seconds an access token lives. */
    public static final int TOKEN_LIFE = 3600;
    public static final BigDecimal CASH_IN_FEE = new BigDecimal("10.00");

    /**
     * A member's wallet; passcode null means none is set (a reset by e-mail is pending). Its
     * balance is the member's State.Account.wallet.
     */
    public static final class Wallet {
        public final String mobileNumber;
        public String passcode;
        /** Base32, as the app's TOTP reads it. */
        public final String totpKey;

        Wallet(String mobileNumber, String passcode, String totpKey) {
            this.mobileNumber = mobileNumber;
            this.passcode = passcode;
            this.totpKey = totpKey;
        }
    }

    /** One money movement, in the fields the app's wallet history reads. */
    public static final class Transaction {
        public String type;
        public String sourceMobileNumber;
        public String destinationMobileNumber;
        public final String referenceNumber = reference();
        public BigDecimal amount;
        public String remarks;
        public final String dateTime = State.date(new Date());
    }

    /** A barcode to pay at a store; the money reaches the wallet when the store is paid. */
    public static final class CashIn {
        public final String referenceNumber = reference();
        public String payID7Connect;
        public String mobileNumber;
        public BigDecimal amount;
        public BigDecimal convenienceFee;
        public BigDecimal totalAmount;
        public final String transactionDateTime = State.date(new Date());
        public final String expiryDateTime = State.date(new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L));
        public String status = "pending";
    }

    public static final class MoneyRequest {
        public final String referenceNumber = reference();
        public String requesterMobileNumber;
        public String requesteeMobileNumber;
        public String requesterName;
        public BigDecimal amount;
        public String message;
        public final String requestDateTime = State.date(new Date());
        /** pending, confirmed or rejected. */
        public String status = "pending";
    }

    private static final class Token {
        final String mobileNumber;
        final long expires = System.currentTimeMillis() + TOKEN_LIFE * 1000L;

        Token(String mobileNumber) {
            this.mobileNumber = mobileNumber;
        }
    }

    /** By member number (State.mobile). */
    public final Map<String, Wallet> wallets = new ConcurrentHashMap<>();
    public final List<Transaction> transactions = new ArrayList<>();
    public final List<CashIn> cashIns = new ArrayList<>();
    public final List<MoneyRequest> requests = new ArrayList<>();
    /** Voucher code to its amount; a redeemed code is removed. */
    public final Map<String, BigDecimal> vouchers = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** Refresh token to the member it was given to. */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private State state;

    private static BigDecimal money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    private static String reference() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase(Locale.ENGLISH);
    }

    /** Opens the member's wallet with this passcode (as registering with it does). */
    public synchronized Wallet open(String number, String passcode) {
        State.Account account = state.account(number);
        if (account == null) {
            throw new Call.Failure(400, "Desired account does not exist.");
        }
        if (account.wallet == null) {
            account.wallet = money(BigDecimal.ZERO);
        }
        char[] alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(alphabet[random.nextInt(alphabet.length)]);
        }
        Wallet wallet = new Wallet(State.mobile(number), passcode, key.toString());
        wallets.put(wallet.mobileNumber, wallet);
        return wallet;
    }

    /** The wallet's balance, or null while the member's wallet is not opened. */
    public synchronized BigDecimal balance(String number) {
        State.Account account = state.account(number);
        return account == null ? null : account.wallet;
    }

    /** Takes money from the wallet, recorded as a DEBIT; more than the balance fails with 400. */
    public synchronized Transaction debit(String number, BigDecimal amount, String remarks) {
        return move("DEBIT", wallet(number), null, amount, remarks);
    }

    private Wallet wallet(String number) {
        Wallet wallet = wallets.get(State.mobile(number));
        if (wallet == null) {
            throw new Call.Failure(400, "Desired account does not exist.");
        }
        return wallet;
    }

    private Transaction move(String type, Wallet from, Wallet to, BigDecimal amount, String remarks) {
        amount = money(amount);
        if (amount.signum() <= 0) {
            throw new Call.Failure(400, "The amount must be more than zero.");
        }
        State.Account source = from == null ? null : state.account(from.mobileNumber);
        State.Account destination = to == null ? null : state.account(to.mobileNumber);
        if (source != null && source.wallet.compareTo(amount) < 0) {
            throw new Call.Failure(400, "Insufficient balance.");
        }
        if (source != null) source.wallet = source.wallet.subtract(amount);
        if (destination != null) destination.wallet = destination.wallet.add(amount);
        Transaction t = new Transaction();
        t.type = type;
        t.sourceMobileNumber = from == null ? null : from.mobileNumber;
        t.destinationMobileNumber = to == null ? null : to.mobileNumber;
        t.amount = amount;
        t.remarks = remarks;
        transactions.add(0, t);
        return t;
    }

    /** The member of a live access token in the Authorization header (client tokens give ""). */
    private String bearer(Call call, boolean member) {
        String header = call.header("Authorization");
        Token token = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7).trim());
        if (token == null || (member && token.mobileNumber == null)) {
            throw new Call.Failure(401, "You are not authorized to access this resource.");
        }
        if (token.expires < System.currentTimeMillis()) {
            throw new Call.Failure(400, "The access token expired");
        }
        return token.mobileNumber == null ? "" : token.mobileNumber;
    }

    private Wallet member(Call call) {
        return wallet(bearer(call, true));
    }

    private JsonObject tokenReply(String number) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        tokens.put(access, new Token(number));
        refreshTokens.put(refresh, number == null ? "" : number);
        return json("status", 0, "message", "OK", "access_token", access, "token_type", "bearer",
                "expires_in", TOKEN_LIFE, "refresh_token", refresh);
    }

    private static <T> JsonObject page(Call call, String name, List<T> list, Predicate<T> mine) {
        int offset = call.query("offset") == null ? 0 : Integer.parseInt(call.query("offset"));
        int limit = call.query("limit") == null ? 10 : Integer.parseInt(call.query("limit"));
        List<T> page = list.stream().filter(mine).skip(offset).limit(limit).collect(Collectors.toList());
        return json("status", 0, "message", "OK", "data", json(name, page));
    }

    @Override
    public void register(StandInServer server) {
        state = server.state;
        // A client token (client_credentials), or a member's new token for a refresh token.
        server.on("POST", WALLET + "accounts/oauth2/token", call -> {
            Map<String, String> form = call.form();
            if ("refresh_token".equals(form.get("grant_type"))) {
                // Removing the refresh token makes each one usable once. A refresh token given
                // with a client token maps to an empty number, so it is refused with 401.
                String number = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
                if (number == null || number.isEmpty()) {
                    throw new Call.Failure(401, "Invalid refresh token.");
                }
                return tokenReply(number);
            }
            return tokenReply(null);
        });

        // Whether the member has a wallet (result) and a passcode set (hasPin).
        server.on("POST", WALLET + "accounts/check-account", call -> {
            bearer(call, false);
            Wallet wallet = wallets.get(State.mobile(call.form().get("username")));
            return json("status", 0, "message", "OK", "result", wallet != null, "hasPin", wallet != null && wallet.passcode != null);
        });

        // Signs in with the passcode; a member without a wallet registers it with this passcode.
        server.on("POST", WALLET + "accounts/login", call -> {
            bearer(call, false);
            String number = State.mobile(call.form().get("username"));
            String passcode = call.form().get("password");
            synchronized (this) {
                Wallet wallet = wallets.get(number);
                if (wallet == null && state.account(number) != null && passcode != null && passcode.matches("\\d{4}")) {
                    wallet = open(number, passcode);
                }
                if (wallet == null || wallet.passcode == null || !wallet.passcode.equals(passcode)) {
                    return json("status", 211, "message", "Invalid user credentials.");
                }
            }
            return tokenReply(number);
        });

        server.on("GET", WALLET + "wallets/totp", call -> json("status", 0, "message", "OK", "data", json("key", member(call).totpKey)));
        server.on("GET", WALLET + "wallets/server-time", call -> json("status", 0, "message", "OK", "data", json("time", State.date(new Date()))));
        server.on("GET", WALLET + "wallets", call -> {
            Wallet wallet = member(call);
            return json("status", 0, "message", "OK", "data", json("mobileNumber", wallet.mobileNumber, "balance", balance(wallet.mobileNumber)));
        });

        server.on("POST", WALLET + "wallets/cash-in-transactions", call -> {
            Wallet wallet = member(call);
            BigDecimal amount = money(call.json().get("amount").getAsBigDecimal());
            if (amount.signum() <= 0) {
                throw new Call.Failure(400, "The amount must be more than zero.");
            }
            // A cash-in only records a pending barcode with the fixed fee added. No code in this
            // class credits the wallet for it or changes its status.
            CashIn cashIn = new CashIn();
            cashIn.mobileNumber = wallet.mobileNumber;
            cashIn.amount = amount;
            cashIn.convenienceFee = CASH_IN_FEE;
            cashIn.totalAmount = amount.add(CASH_IN_FEE);
            cashIn.payID7Connect = String.format(Locale.ENGLISH, "%012d", random.nextInt(Integer.MAX_VALUE));
            synchronized (this) {
                cashIns.add(0, cashIn);
            }
            return json("status", 0, "message", "OK", "data", cashIn);
        });
        server.on("GET", WALLET + "wallets/cash-in-transactions", call -> {
            String number = member(call).mobileNumber;
            synchronized (this) {
                return page(call, "cashInTransactions", cashIns, c -> c.mobileNumber.equals(number));
            }
        });

        server.on("POST", WALLET + "wallets/transfers", call -> {
            Wallet from = member(call);
            JsonObject body = call.json();
            Transaction t;
            synchronized (this) {
                Wallet to = wallet(body.get("recipientMobileNumber").getAsString());
                t = move("TRANSFER", from, to, body.get("amount").getAsBigDecimal(), body.has("message") ? body.get("message").getAsString() : null);
            }
            return json("status", 0, "message", "OK", "data", json("senderMobileNumber", t.sourceMobileNumber,
                    "recipientMobileNumber", t.destinationMobileNumber, "referenceNumber", t.referenceNumber,
                    "amount", t.amount, "transactionDateTime", t.dateTime));
        });
        server.on("GET", WALLET + "wallets/transactions", call -> {
            String number = member(call).mobileNumber;
            synchronized (this) {
                return page(call, "transactions", transactions, t -> number.equals(t.sourceMobileNumber) || number.equals(t.destinationMobileNumber));
            }
        });

        server.on("POST", WALLET + "wallets/money-transfer-requests", call -> {
            Wallet requester = member(call);
            JsonObject body = call.json();
            MoneyRequest request = new MoneyRequest();
            request.requesterMobileNumber = requester.mobileNumber;
            request.requesteeMobileNumber = wallet(body.get("requesteeMobileNumber").getAsString()).mobileNumber;
            request.amount = money(body.get("amount").getAsBigDecimal());
            request.message = body.has("message") ? body.get("message").getAsString() : null;
            request.requesterName = body.has("requesterName") ? body.get("requesterName").getAsString() : null;
            if (request.amount.signum() <= 0) {
                throw new Call.Failure(400, "The amount must be more than zero.");
            }
            synchronized (this) {
                requests.add(0, request);
            }
            return json("status", 0, "message", "OK", "data", request);
        });
        server.on("GET", WALLET + "wallets/money-transfer-requests", call -> {
            String number = member(call).mobileNumber;
            synchronized (this) {
                return page(call, "moneyTransferRequests", requests, r -> number.equals(r.requesterMobileNumber) || number.equals(r.requesteeMobileNumber));
            }
        });
        // The member asked confirms (the money moves to the requester) or rejects a pending request.
        server.on("PUT", WALLET + "wallets/money-transfer-requests/{ref}/status", call -> {
            String number = member(call).mobileNumber;
            String status = call.json().get("status").getAsString();
            synchronized (this) {
                MoneyRequest request = requests.stream().filter(r -> r.referenceNumber.equals(call.param("ref"))).findFirst().orElse(null);
                if (request == null || !request.requesteeMobileNumber.equals(number) || !"pending".equals(request.status)) {
                    throw new Call.Failure(400, "There is no pending request with this reference number.");
                }
                if (!"confirmed".equals(status) && !"rejected".equals(status)) {
                    throw new Call.Failure(400, "Unknown status.");
                }
                // A confirmed request moves the money from the requestee's wallet to the
                // requester's through move. If the balance is too low, move throws before the
                // request's status changes, so the request stays pending.
                Transaction t = "confirmed".equals(status)
                        ? move("TRANSFER", wallet(number), wallet(request.requesterMobileNumber), request.amount, request.message) : null;
                request.status = status;
                return json("status", 0, "message", "OK", "data", t == null ? null : json("senderMobileNumber", number,
                        "recipientMobileNumber", t.destinationMobileNumber, "referenceNumber", t.referenceNumber,
                        "amount", t.amount, "transactionDateTime", t.dateTime));
            }
        });

        // A voucher code is used once.
        server.on("POST", WALLET + "wallets/voucher", call -> {
            Wallet wallet = member(call);
            String code = call.json().get("voucherCode").getAsString();
            synchronized (this) {
                BigDecimal amount = vouchers.remove(code);
                if (amount == null) {
                    throw new Call.Failure(400, "Invalid Gift Code. Please try again.");
                }
                Transaction t = move("REDEEM", null, wallet, amount, code);
                return json("status", 0, "message", "You have successfully redeemed ₱" + t.amount.toPlainString() + "!",
                        "totalBalance", balance(wallet.mobileNumber).toPlainString());
            }
        });

        server.on("PUT", WALLET + "accounts/wallet-passcode", call -> {
            Wallet wallet = member(call);
            wallet.passcode = newPasscode(call);
            return json("status", 0, "message", "Successfully changed your passcode.");
        });
        // With the client token: only a wallet whose passcode was cleared by an e-mail reset.
        server.on("PUT", WALLET + "accounts/reset-passcode", call -> {
            bearer(call, false);
            Wallet wallet = wallet(call.json().get("mobileNumber").getAsString());
            if (wallet.passcode != null) {
                throw new Call.Failure(400, "Please ask for a passcode reset by e-mail first.");
            }
            wallet.passcode = newPasscode(call);
            return json("status", 0, "message", "Successfully reset your passcode.");
        });
        // The e-mail can't be sent here: the passcode is cleared, as the link it carries would allow.
        server.on("POST", WALLET + "accounts/sendEmailToResetPasscode", call -> {
            bearer(call, false);
            JsonObject body = call.json();
            Wallet wallet = wallet(body.get("mobileNumber").getAsString());
            State.Account account = state.account(wallet.mobileNumber);
            String email = body.has("email") ? body.get("email").getAsString() : null;
            if (account == null || email == null || !email.equalsIgnoreCase(account.email)) {
                throw new Call.Failure(400, "The e-mail address does not match your account.");
            }
            wallet.passcode = null;
            return json("status", 0, "errorCode", 0, "message", "Successfully sent the passcode reset link to " + email + ".");
        });
    }

    private static String newPasscode(Call call) {
        String passcode = call.json().has("newPassword") ? call.json().get("newPassword").getAsString() : "";
        if (!passcode.matches("\\d{4}")) {
            throw new Call.Failure(400, "The passcode must be 4 digits.");
        }
        return passcode;
    }
}
