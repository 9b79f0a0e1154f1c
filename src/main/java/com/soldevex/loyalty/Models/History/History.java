/*
 * Stores one account event and renders it for display: points, e-stamps, gifts, wallet money
 * movements, WiFi top-ups, deal stamps or raffles. ORMLite persists it in the history table. The
 * HistoryType in type drives nearly all behaviour, since getTitle, getSubtitle, getImageURL,
 * getPointType and isNotification all read it to choose text, icon and notification status.
 * Because foreignAutoRefresh is set, the Contact, AccountOffer and Offer references load with the
 * row. Equality and hashing rest on the string id, while the natural order puts the newest
 * dateCreated first.
 */
package com.soldevex.loyalty.Models.History;

import androidx.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.Offer;
import com.soldevex.loyalty.Models.facade.Wifi;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDatedContent;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.BalanceUtils;
import com.soldevex.loyalty.tools.ormlite.DatabaseHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

@DatabaseTable(tableName = "history")
public class History implements Serializable, IDisplayableContent, IDatedContent, Comparable<History> {

    /**
     * The column names used in QueryBuilder clauses must match the field names below, because
     * ORMLite names columns after fields by default.
     */
    private static final String ID = "id";
    public static final String TYPE = "type";
    public static final String DATE_CREATED = "dateCreated";
    public static final String GIFT_TYPE = "giftType";

    /**
     * The caller supplies this primary key instead of having it generated. createOrUpdate in
     * updateWalletRequestHistory relies on it to overwrite the existing row.
     */
    @DatabaseField(id = true)
    private String id;

    /**
     * Text built from recipient or sender comes from Contact.toString. Direction checks use
     * Contact.isMyNumber.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Contact recipient;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Contact sender;

    @DatabaseField
    private BigDecimal amount;

    @DatabaseField
    private BalanceType amountType;

    @DatabaseField
    private Date dateCreated;

    @DatabaseField
    private Date dateCompleted;

    @DatabaseField
    private Date expiryDateTime;

    @DatabaseField
    private String remarks;

    /**
     * The column is NOT NULL, so inserts without a type fail. Every switch on type also needs it
     * non-null, because switching on null throws NullPointerException.
     */
    @DatabaseField(canBeNull = false)
    private HistoryType type;

    /**
     * What this holds depends on the type. Brand-point and deal types keep a label here that
     * getPointType returns. topup_history keeps a byte count that Wifi.bytesToMb converts. Wallet
     * and expiry logic compare it with states such as "confirmed" and "expired".
     */
    @DatabaseField
    private String status;

    @DatabaseField
    private String cardNumber;


    @DatabaseField
    private String message;

    /**
     * unique allows at most one history row per account offer. The received_gifts title reads this
     * offer's title, so it must be set for that type.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, unique = true)
    private AccountOffer accountOffer;

    @DatabaseField
    private String giftType;

    @DatabaseField
    private String sevenConnect;

    @DatabaseField
    private BigDecimal convenienceFee;

    @DatabaseField
    private String offerDescription;

    /**
     * Persisted, but getImageURL does not read it.
     */
    @DatabaseField
    private String imageURL;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Offer offer;


    /**
     * For brand-point, deal_stamps and deal_raffles entries the label comes from status. Plain
     * point types return "Point" plus the plural suffix that BalanceUtils.isPlural gives for
     * amount. Any other type yields null.
     */
    private String getPointType() {
        if (type == HistoryType.received_brand_points ||
                type == HistoryType.sent_brand_points ||
                type == HistoryType.earned_brand_points ||
                type == HistoryType.spent_brand_points ||
                type == HistoryType.deal_stamps ||
                type == HistoryType.deal_raffles) {
            return status;
        } else if (type == HistoryType.received_points ||
                type == HistoryType.sent_points ||
                type == HistoryType.earned_points ||
                type == HistoryType.spent_points) {
            return "Point" + BalanceUtils.isPlural(amount);
        }
        return null;
    }

    /**
     * Loads the row with the given id, replaces its status and saves it. Returns true only if a
     * row was found and saved. A missing row, or any exception (whose stack trace is printed),
     * gives false.
     */
    public static Boolean updateWalletRequestHistory(String id, String status, DatabaseHelper databaseHelper) {
        try {
            Dao<History, String> historyDao = databaseHelper.getDao(History.class);
            QueryBuilder<History, String> historyQueryBuilder = historyDao.queryBuilder();
            historyQueryBuilder.where().eq(History.ID, id);
            List<History> list = historyQueryBuilder.query();
            // id is the primary key, so at most one row can match, and only the first is used.
            if (list.size() > 0) {
                History history = list.get(0);
                history.setStatus(status);
                historyDao.createOrUpdate(history);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public AccountOffer getAccountOffer() {
        return accountOffer;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BalanceType getAmountType() {
        return amountType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public BigDecimal getConvenienceFee() {
        return convenienceFee;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public String getDisplayName() {
        return getTitle();
    }

    public Date getExpiryDateTime() {
        return expiryDateTime;
    }

    /**
     * Starts from the recipient's text. When there is no recipient, remarks replace it unless they
     * are null, empty or the "WalletAPI" marker.
     */
    public String getFrom() {
        String from = " From " + recipient;
        if (recipient == null || recipient.equals(""))
            if (remarks != null && !remarks.equals("") && !remarks.equals("WalletAPI"))
                from = " From " + remarks;

        return from;
    }

    public String getGiftType() {
        return giftType;
    }

    public String getId() {
        return id;
    }

    /**
     * Turns the number that getImageURL encodes back into an int. The result is -1 for types
     * without an icon, and 0 if parsing fails.
     */
    public int getImageResourceID() {
        try {
            return Integer.parseInt(getImageURL());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns a drawable resource id written as a decimal string, not a URL. Gift types keep the
     * default gift icon. Types with no case, such as deals, deal_stamps, deal_raffles and the
     * transaction return or reversal types, give "-1".
     */
    @Override
    public String getImageURL() {
        int resId = R.drawable.ic_notif_gift;
        switch (type) {
            case received_brand_points:
            case sent_brand_points:
            case earned_brand_points:
            case spent_brand_points:
                resId = R.drawable.ic_notif_brandstamp;
                break;
            // The empty case keeps the ic_notif_gift default set above.
            case received_gifts:
            case sent_gifts:
                break;
            case received_points:
            case sent_points:
            case earned_points:
            case spent_points:
                resId = R.drawable.ic_notif_loyaltypoints;
                break;
            case wallet_transfer:
            case wallet_credit:
            case wallet_request:
            case wallet_debit:
            case wallet_cash_in:
            case wallet_request_non_cliqq:
            case wallet_redeem:
                resId = R.drawable.ic_notif_money;
                break;
            case topup_history:
                resId = R.drawable.ic_notif_wifi;
                break;
            default:
                resId = -1;
                break;
        }
        return String.valueOf(resId);
    }

    public String getMessage() {
        return message;
    }

    public Offer getOffer() {
        return offer;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    @Override
    public Date getPrimaryDate() {
        return dateCreated;
    }

    public Contact getRecipient() {
        return recipient;
    }

    public String getRemarks() {
        return remarks;
    }

    @Override
    public Date getSecondaryDate() {
        return dateCompleted;
    }

    public Contact getSender() {
        return sender;
    }

    public String getSevenConnect() {
        return sevenConnect;
    }

    public String getStatus() {
        return status;
    }

    /**
     * dateTime is relative text produced by PrettyTime in English, such as "3 days ago". Most
     * cases return straight away. Only spent_points without a load entry and spent_brand_points
     * break out to the remarks fallback at the end.
     */
    @Override
    public String getSubtitle() {
        String dateTime = new PrettyTime(Locale.ENGLISH).format(dateCreated);
        switch (type) {
            case earned_points:
                // remarks must be non-null for earned_points, because contains is called on it
                // directly.
                if (remarks.contains("Bonus Points")) {
                    return "\n" + dateTime + "\n" + "From Purchase";
                } else {
                    return "\n" + dateTime + "\n" + "From " + remarks;
                }
            case spent_points:
                // Load entries split remarks on ':'. With exactly two parts, "LoadTo Entry:Smart"
                // becomes "On LoadTo Entry\nSmart". Any other count shows the whole remarks after
                // "On ".
                if (remarks.contains("LoadTo Entry")) {
                    String[] parts = remarks.split(":");
                    String dateTimeEntry = parts.length == 2 ? "On " + parts[0] + "\n" + parts[1] : "On " + remarks;
                    return dateTime + "\n\n" + dateTimeEntry;
                }
                break;
            case spent_brand_points:
                break;
            case topup_history:
                // For top-ups, status holds the byte count and amount holds the points spent.
                BigDecimal mbsEarned = Wifi.bytesToMb(status);
                // The suffix is "s" when amount is above 1 or exactly 0. So 2 gives "points", 0
                // gives "points", and 1 or 0.5 give "point".
                String purchaseMessage = "Used " + BalanceUtils.display(amount) +
                        " point" + ((amount.compareTo(BigDecimal.ONE) == 1 ||
                        amount.compareTo(BigDecimal.ZERO) == 0) ? "s" : "") +
                        " to purchase " + BalanceUtils.display(mbsEarned) + " Mb.";

                String mbsMessage = "You received " + BalanceUtils.display(mbsEarned) + " Mb for free!";

                // A zero amount means the megabytes were free, so the free message replaces the
                // purchase message.
                return (amount.compareTo(BigDecimal.ZERO) == 0) ? "\n" + mbsMessage : "\n" + purchaseMessage;

            case received_brand_points:
            case received_points:
            case received_gifts:
                // Calling equals on the literal keeps this null-safe when giftType is absent. Deal
                // gifts show "From Daily Deals" instead of the sender.
                if ("Deals".equals(giftType)) {
                    return "\n" + dateTime + "\n" + "From Daily Deals";
                }
                String fromMessage = "\n" + dateTime + "\n" + "From " + sender;
                if (message != null && !message.isEmpty())
                    fromMessage += ": " + message;
                return fromMessage;

            case earned_brand_points:
            case deal_stamps:
            case deal_raffles:
                return "\n" + dateTime + "\n" + "From " + remarks;

            case sent_gifts:
                String toMessage = "\n" + dateTime + "\n" + "To " + recipient;
                if (message != null && !message.isEmpty())
                    toMessage += ": " + message;
                return toMessage;

            case sent_brand_points:
            case sent_points:
                toMessage = "\n" + dateTime + "\n" + "To " + recipient;
                if (message != null && !message.isEmpty())
                    toMessage += ": " + message;
                return toMessage;

            case wallet_cash_in:
                // Unlike the request cases below, this uses the default-locale toUpperCase, and
                // status must be non-null.
                return "\n" + status.toUpperCase() + " - Added " + BalanceUtils.displayCash(amount) + " to your wallet account";

            case wallet_credit:
                return "\nCredited " + BalanceUtils.displayCash(amount) + " to your wallet account";

            case wallet_debit:
                return "\nDebited " + BalanceUtils.displayCash(amount) + " from your wallet account";

            // Direction comes from which contact is this device's number. An outgoing transfer
            // shows "To recipient". An incoming one shows the sender, or else usable remarks, plus
            // any message. If neither contact matches, the result is an empty string.
            case wallet_transfer:
                String senderString = "";
                if (sender != null && sender.isMyNumber()) {
                    if (recipient != null)
                        senderString = "\nTo " + recipient;
                } else if (recipient != null && recipient.isMyNumber()) {
                    if (sender != null)
                        senderString = "\nFrom " + sender;
                    else if (remarks != null && !remarks.equals("") && !remarks.equals("WalletAPI"))
                        senderString = "\nFrom " + remarks;

                    if (message != null && !message.isEmpty())
                        senderString += "\n Message: '" + message + "'";
                }
                return senderString;

            // status must be non-null. Locale.US keeps the uppercase mapping independent of the
            // device locale. The result is an empty string when neither party is this device's
            // number.
            case wallet_request:
            case wallet_request_non_cliqq:
                if (sender != null && sender.isMyNumber()) {
                    return "\n" + status.toUpperCase(Locale.US) + " - You requested " + BalanceUtils.displayCash(amount) + " from " + recipient;
                } else if (recipient != null && recipient.isMyNumber()) {
                    String requestMsg = "\n" + status.toUpperCase(Locale.US) + " - " + sender + " requested " + BalanceUtils.displayCash(amount) + " from you";
                    if (message != null && !message.isEmpty())
                        requestMsg += ("\n Message: '" + message + "'");
                    return requestMsg;
                }
                return "";

            case wallet_redeem:
                return "\nRedeemed voucher worth " + BalanceUtils.displayCash(amount);
            case wallet_transaction_return:
                return "\nDebited " + BalanceUtils.displayCash(amount) + " e-Money from your Wallet account";
            case wallet_transaction_reversal:
                return "\nCredited " + BalanceUtils.displayCash(amount) + " e-Money to your Wallet account";

            // Unhandled types show the enum constant name, for example "deals".
            default:
                return type.toString();
        }
        // Spent points/stamps that are not load entries
        if (remarks != null && !remarks.isEmpty())
            return dateTime + "\n\nOn " + remarks;
        return dateTime + "\n\nOn Redeemed Rewards";
    }

    /**
     * Builds the headline from the type and amount. Point and e-stamp titles append the label from
     * getPointType, so brand entries show the brand text stored in status.
     */
    @Override
    public String getTitle() {
        switch (type) {
            case earned_points:
                return "Earned " + BalanceUtils.displaySpecific(amount) + " " + getPointType();
            case spent_points:
                return "Spent " + BalanceUtils.display(amount) + " " + getPointType();
            case received_gifts:
                // accountOffer must be non-null for received_gifts, because it is dereferenced
                // directly.
                return "Received " + accountOffer.getTitle();
            case received_points:
                return "Received " + BalanceUtils.display(amount) + " " + getPointType();
            case sent_points:
                return "Sent " + BalanceUtils.display(amount) + " " + getPointType();
            case topup_history:
                return "Added WiFi Credit" + BalanceUtils.isPlural(amount);

            case earned_brand_points:
                return "Earned " + BalanceUtils.displaySpecific(amount) + " " + getPointType() + " e-Stamp" + (BalanceUtils.isPlural(amount));
            case spent_brand_points:
                return "Spent " + BalanceUtils.display(amount) + " " + getPointType() + " e-Stamp" + (BalanceUtils.isPlural(amount));
            case received_brand_points:
                return "Received " + BalanceUtils.display(amount) + " " + getPointType() + " e-Stamp" + (BalanceUtils.isPlural(amount));
            case sent_brand_points:
                return "Sent " + BalanceUtils.display(amount) + " " + getPointType() + " e-Stamp" + (BalanceUtils.isPlural(amount));

            case sent_gifts:
                // Sent gifts take their name from offerDescription, not from accountOffer.
                return "Sent " + offerDescription;

            case wallet_cash_in:
                return "Load";
            case wallet_credit:
                return "Credit";
            case wallet_debit:
                return "Debit";
            // The two request types are told apart by casing alone, "Request" versus "REQUEST".
            case wallet_request_non_cliqq:
                return "Request";
            case wallet_request:
                return "REQUEST";
            case wallet_redeem:
                return "Redeem";
            case wallet_transfer:
                // Uses the same isMyNumber direction test as getSubtitle, and gives an empty title
                // when neither contact is this device.
                String senderString = "";
                if (sender != null && sender.isMyNumber()) {
                    senderString = "Send";
                } else if (recipient != null && recipient.isMyNumber()) {
                    senderString = "Receive";
                }
                return senderString;

            case deal_stamps:
                return "Earned " + BalanceUtils.displaySpecific(amount) + " " + getPointType() + " e-Stamp" + (BalanceUtils.isPlural(amount));
            case deal_raffles:
                // Raffle entries always use the plural wording, without isPlural.
                return "Earned " + BalanceUtils.displaySpecific(amount) + " " + getPointType() + " raffle entries";
            case wallet_transaction_return:
                return "Return";
            case wallet_transaction_reversal:
                return "Reversal of Declined Transaction";

            default:
                return type.toString();
        }
    }

    public HistoryType getType() {
        return type;
    }

    /**
     * The order of checks decides the result. Confirmed entries never expire, even past their
     * expiry date. An entry without an expiry date is never expired, even if its status says
     * "expired". Otherwise an "expired" status, or a current time after expiryDateTime, counts as
     * expired. For example, status "pending" with yesterday's expiry returns true. status must be
     * non-null.
     */
    public boolean isExpired() {
        if (status.equalsIgnoreCase("confirmed")) {
            return false;
        }

        if (expiryDateTime == null) {
            return false;
        }

        if (status.equalsIgnoreCase("expired")) {
            return true;
        }

        Calendar cal = Calendar.getInstance();
        Date currentTime = cal.getTime();
        return currentTime.after(expiryDateTime);
    }

    /**
     * Incoming credits, gifts, points and brand points always count as notifications. A wallet
     * request counts only when this device's number is the recipient. Every other type gives
     * false.
     */
    public boolean isNotification() {
        switch (getType()) {
            case wallet_credit:
            case received_gifts:
            case received_points:
            case received_brand_points:
                return true;
            case wallet_request:
                Contact recepient = getRecipient();
                return recepient != null && recepient.isMyNumber();
            default:
                break;
        }
        return false;
    }

    public void setAccountOffer(AccountOffer accountOffer) {
        this.accountOffer = accountOffer;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setAmountType(BalanceType amountType) {
        this.amountType = amountType;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setConvenienceFee(BigDecimal convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public void setDateCompleted(Date dateCompleted) {
        this.dateCompleted = dateCompleted;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setExpiryDateTime(Date expiryDateTime) {
        this.expiryDateTime = expiryDateTime;
    }

    public void setGiftType(String giftType) {
        this.giftType = giftType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOffer(Offer offer) {
        this.offer = offer;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }

    public void setRecipient(Contact recipient) {
        this.recipient = recipient;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setSender(Contact sender) {
        this.sender = sender;
    }

    public void setSevenConnect(String sevenConnect) {
        this.sevenConnect = sevenConnect;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(HistoryType type) {
        this.type = type;
    }

    /**
     * Two History objects are equal when their ids match. Any other object falls back to
     * Object.equals, which compares identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof History) {
            return ((History) obj).getId().equals(getId());
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Agrees with equals by hashing only the id, and a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * The operands are reversed so that sorting puts newer entries first. If a was created Monday
     * and b Tuesday, a sort gives b then a. Both dateCreated values must be non-null.
     */
    @Override
    public int compareTo(@NonNull History o) {
        return o.dateCreated.compareTo(dateCreated);
    }

    /**
     * ORMLite stores enum fields by constant name by default. Renaming a constant would leave
     * existing rows unreadable.
     */
    public enum BalanceType {
        money,
        points,
        wifi,
    }

    /**
     * The constant names are persisted as strings. They also appear as user-visible text through
     * the default branches of getTitle and getSubtitle.
     */
    public enum HistoryType {
        received_brand_points,
        received_points,
        received_gifts,
        sent_gifts,
        sent_brand_points,
        sent_points,
        earned_points,
        earned_brand_points,
        spent_points,
        spent_brand_points,
        topup_history,
        wallet_transfer,
        wallet_credit,
        wallet_request,
        wallet_debit,
        wallet_cash_in,
        wallet_redeem,
        wallet_request_non_cliqq,
        wallet_transaction_reversal,
        wallet_transaction_return,
        deals,
        deal_stamps,
        deal_raffles,

    }
}
