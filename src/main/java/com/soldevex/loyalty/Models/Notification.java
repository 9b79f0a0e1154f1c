/*
 * Models items in the notifications list. Persisted ones sit in the "notifications" table, keyed
 * by the id of the History or News they wrap; claim notifications for offers and shop items are
 * only built in memory. Title, subtitle, dates and type check a linked history first, then news,
 * then the locally set fields or reference. The image instead prefers a locally set value. Image
 * values are drawable resource ids carried as strings; getImageURL parses them and swaps in a read
 * variant once the notification is marked read. Instances sort newest first by primary date.
 */
package com.soldevex.loyalty.Models;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.Models.History.History;
import com.soldevex.loyalty.Models.Lists.AccountCliqqShopItem;
import com.soldevex.loyalty.Models.Lists.AccountOffer;
import com.soldevex.loyalty.Models.Lists.News;
import com.soldevex.loyalty.R;
import com.soldevex.loyalty.interfaces.IDatedContent;
import com.soldevex.loyalty.interfaces.IDisplayableContent;
import com.soldevex.loyalty.tools.DateUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "notifications")
public class Notification implements
        Serializable,
        IDisplayableContent,
        IDatedContent,
        Comparable<Notification> {
    /**
     * Shared Crashlytics instance that records caught exceptions and missing titles or subtitles.
     */
    public static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    public static final String COLUMN_IS_READ = "isRead";
    public static final String COLUMN_TYPE = "type";

    /**
     * Loaded eagerly. With maxForeignAutoRefreshLevel 3, ORMLite follows nested foreign links up
     * to three levels deep.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private History history;

    @DatabaseField
    private boolean isRead = false;

    @DatabaseField(id = true)
    private String id;

    private String imageURL;

    /**
     * Defaults to news. getNotifType ignores this value whenever a history or news object is
     * linked.
     */
    @DatabaseField
    private NotificationType type = NotificationType.news;

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private News news;

    private String subtitle;

    private String title;

    private Object reference;

    public enum NotificationType {
        history, news, wifi, persistent
    }

    // region Factory Methods
    public static Notification createCliqqShopNotifForClaiming(AccountCliqqShopItem cliqqShopItem) {
        // The shop item is kept as the reference so getPrimaryDate can return its expiry date.
        Notification notif = new Notification();
        notif.setReference(cliqqShopItem);
        notif.setNotifType(Notification.NotificationType.persistent);
        notif.setTitle(cliqqShopItem.getTitle());

        // Subtitle contains "claim this item before..."
        // Though, in the case of no expiration date, the subtitle is empty.
        String subtitleText = "";
        Date expirationDate = cliqqShopItem.getDateExpired();

        // With an expiry date the subtitle becomes "\nClaim this item before " plus the formatted
        // date; the text starts with a newline.
        if (expirationDate != null)
            subtitleText += "\nClaim this item before " + DateUtils.displayGeneralDate(expirationDate);

        notif.setSubtitle(subtitleText);

        // Image should always be something that looks like a "gift"
        notif.setImageURL(String.valueOf(R.drawable.ic_notif_gift));

        return notif;
    }

    /**
     * Builds an in-memory claim notification for an offer. With sender S and message "Hi" the
     * subtitle is "From S: Hi". With no sender it is ": Hi". With neither but an expiry date, it
     * is the claim-before line.
     */
    public static Notification createOfferNotifForClaiming(AccountOffer offer) {
        Notification notif = new Notification();
        notif.setReference(offer);
        notif.setNotifType(Notification.NotificationType.persistent);
        notif.setTitle(offer.getTitle());

        String subtitle = "";
        Date expirationDate = offer.getDateExpired();

        Contact sender = offer.getSender();
        // Uses the sender's toString, which is Contact.getTitle: the contact's name, or else its
        // number.
        if (sender != null) subtitle += "From " + sender;

        // If there is a message, append it
        String message = offer.getMessage();
        if (message != null && !message.isEmpty())
            subtitle += ": " + message;

        // The expiration date is only shown when there is no sender or message.
        if (expirationDate != null && subtitle.isEmpty())
            subtitle += "\nClaim this item before " + DateUtils.displayGeneralDate(expirationDate);

        notif.setSubtitle(subtitle);

        // Image should always be something that looks like a "gift"
        notif.setImageURL(String.valueOf(R.drawable.ic_notif_gift));

        return notif;

    }

    public Notification() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    /**
     * Reuses the row with the history's id when one exists, so repeat calls for the same history
     * update that row rather than duplicate it. A null input or any DAO failure is printed, sent
     * to Crashlytics, and yields null.
     */
    public static Notification createOrUpdate(History h, Dao<Notification, String> dao) {
        try {
            // Thrown inside the try so the null case goes through the same catch and returns null.
            if (h == null) throw new IllegalArgumentException(
                    "Cannot createOrUpdate a notification from a null History object."
            );

            Notification notif = dao.queryForId(h.getId());

            if (notif == null) {
                notif = new Notification();
                notif.setId(h.getId());
            }

            // The type and link are set on every call, including when the row already exists.
            notif.setNotifType(Notification.NotificationType.history);
            notif.setHistory(h);
            dao.createOrUpdate(notif);
            return notif;
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.recordException(e);
        }

        return null;
    }

    /**
     * Same flow as the History overload, keyed by the news id.
     */
    public static Notification createOrUpdate(News n, Dao<Notification, String> dao) {
        try {
            if (n == null) throw new IllegalArgumentException(
                    "Cannot createOrUpdate a notification from a null News object."
            );

            Notification notif = dao.queryForId(n.getId());

            if (notif == null) {
                notif = new Notification();
                notif.setId(n.getId());
            }

            notif.setNotifType(Notification.NotificationType.news);
            notif.setNews(n);
            dao.createOrUpdate(notif);
            return notif;
        } catch (Exception e) {
            e.printStackTrace();
            crashlytics.recordException(e);
        }

        return null;
    }
    // endregion

    private String getId() {
        return id;
    }

    // region Private Methods
    private int getNotificationImageID(String stringID) {
        // Maps a stored image string to a drawable id. For news, a read item goes through
        // getReadImageIconID, which has no news case and so returns the read offer icon.
        if (type == NotificationType.news) {
            // news icon is diff from read and unread.
            if (isRead) return getReadImageIconID(R.drawable.redeem_default_news);
            else return R.drawable.redeem_default_news;
        }

        // Wifi ignores the image string entirely.
        if (type == NotificationType.wifi) {
            // wifi icon is the same whether read or unread.
            return R.drawable.ic_notif_wifi;
        }

        // fall back to the read offer icon when the ID can't be parsed.
        int imageID = R.drawable.ic_notif_offer_read;

        try {
            // A string that does not parse, such as "abc" or null, throws here and leaves the read
            // offer icon in place; only a parsed id is swapped for its read variant.
            imageID = Integer.parseInt(stringID);

            // get the equivalent read Image
            if (isRead) imageID = getReadImageIconID(imageID);
        } catch (Exception e) {
        }

        return imageID;
    }

    private int getReadImageIconID(int resID) {
        // Any id without its own read variant, including unknown ones, maps to the read offer
        // icon. Wifi maps to itself.
        switch (resID) {
            case R.drawable.ic_notif_gift:
                resID = R.drawable.ic_notif_gift_read;
                break;
            case R.drawable.ic_notif_brandstamp:
                resID = R.drawable.ic_notif_brandstamp_read;
                break;
            case R.drawable.ic_notif_loyaltypoints:
                resID = R.drawable.ic_notif_loyaltypoints_read;
                break;
            case R.drawable.ic_notif_money:
                resID = R.drawable.ic_notif_money_read;
                break;
            case R.drawable.ic_notif_wifi:
                resID = R.drawable.ic_notif_wifi;
                break;
            case R.drawable.ic_notif_offer_read:
            default:
                resID = R.drawable.ic_notif_offer_read;
                break;
        }

        return resID;
    }


    private void setHistory(History history) {
        this.history = history;
    }

    private void setId(String id) {
        this.id = id;
    }

    private void setNews(News news) {
        this.news = news;
    }

    private void setReference(Object reference) {
        this.reference = reference;
    }

    // endregion

    // region Overrides

    @Override
    public boolean equals(Object o) {
        // Notifications with equal non-null ids are equal. A notification without an id matches
        // only itself.
        if (this == o) return true;

        if (o instanceof Notification) {
            Notification n2 = (Notification) o;
            String idOfN2 = n2.getId();
            String myId = getId();

            // Two distinct notifications without ids are never equal.
            return (idOfN2 != null && myId != null && n2.getId().equals(this.getId()));
        }

        // Objects that are not Notifications compare by identity, which gives false here.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Notifications without an id hash by identity, which matches equals treating them as
        // equal only to themselves.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    // endregion

    // region Getters
    @Override
    public String getDisplayName() {
        return getTitle();
    }

    public History getHistory() {
        return history;
    }

    @Override
    public String getImageURL() {
        // The result is a drawable id as a string. A locally set image wins, then the history's
        // image, then the news image.
        if (imageURL != null && !imageURL.isEmpty())
            return String.valueOf(getNotificationImageID(imageURL));

        if (history != null)
            return String.valueOf(getNotificationImageID(history.getImageURL()));

        if (news != null)
            return String.valueOf(getNotificationImageID(news.getImageURL()));

        // With no source, this returns the raw field, which is null or empty.
        return imageURL;
    }

    public News getNews() {
        return news;
    }

    public NotificationType getNotifType() {
        // A linked object decides the type, whatever the stored type field holds.
        if (history != null) return NotificationType.history;

        if (news != null) return NotificationType.news;

        return type;
    }

    @Override
    public Date getPrimaryDate() {
        if (history != null) return history.getPrimaryDate();

        if (news != null) return news.getPrimaryDate();

        // Claim notifications use their expiry date, which may be null. With no source at all, the
        // current time is returned, so the value changes on every call.
        if (reference != null && reference instanceof AccountOffer)
            return ((AccountOffer) reference).getDateExpired();

        if (reference != null && reference instanceof AccountCliqqShopItem)
            return ((AccountCliqqShopItem) reference).getDateExpired();

        return Calendar.getInstance().getTime();
    }

    public Object getReference() {
        return reference;
    }

    @Override
    public Date getSecondaryDate() {
        if (history != null) return history.getSecondaryDate();

        if (news != null) return news.getSecondaryDate();

        // Only offers supply a secondary date; shop items fall through to the current time.
        if (reference != null && reference instanceof AccountOffer)
            return ((AccountOffer) reference).getSecondaryDate();

        return Calendar.getInstance().getTime();
    }

    @Override
    public String getSubtitle() {
        if (history != null) return history.getSubtitle();

        if (news != null) return news.getSubtitle();

        // A missing subtitle is reported to Crashlytics but is still returned as null.
        if (subtitle == null)
            crashlytics.recordException(new NullPointerException(
                    "Notification has no history and news, and it does not have a pre-set subtitle. Notification ID: " + getId()
            ));

        return subtitle;
    }

    @Override
    public String getTitle() {
        if (history != null) return history.getTitle();

        if (news != null) return news.getTitle();

        if (title == null)
            crashlytics.recordException(new NullPointerException(
                    "Notification has no history and news, and it does not have a pre-set title. Notification ID: " + getId()
            ));

        return title;
    }

    public boolean isRead() {
        return isRead;
    }
    // endregion

    // region Setters
    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setNotifType(NotificationType type) {
        this.type = type;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    // endregion

    // region Comparable
    @Override
    public int compareTo(@NonNull Notification other) {
        // For example, with yesterday as the other date and today as this one,
        // otherDate.compareTo(myDate) is negative, so this notification sorts first.
        Date otherDate = other.getPrimaryDate();
        Date myDate = getPrimaryDate();

        // Sorts newest first. A null date on the other item puts this one first, and nulls on both
        // sides compare as equal.
        if (otherDate == null && myDate == null) return 0;
        if (otherDate == null) return -1;
        if (myDate == null) return 1;

        return otherDate.compareTo(myDate);
    }
    // endregion
}
