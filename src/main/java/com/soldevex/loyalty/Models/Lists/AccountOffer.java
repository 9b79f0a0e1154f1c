/*
 * Stores an offer held by an account as an ORMLite row keyed by reference number, linked to the
 * Offer it redeems and the Contact who sent it. Title, subtitle and image come from the linked
 * Offer, falling back to empty strings. Status arrives as text through setStatus(String) and is
 * read back through getStatus, which reports an Unused offer that has an expiry date as Used.
 * isClaimed and isExpired read the stored value directly.
 */
package com.soldevex.loyalty.Models.Lists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.Models.Contact;
import com.soldevex.loyalty.interfaces.IDatedContent;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

@DatabaseTable (tableName = "account_offers")
public class AccountOffer implements Serializable,IDatedContent, IDisplayableContent{

	public static final String DATE_EXPIRED = "dateExpired";
	public static final String DATE_CREATED = "dateCreated";
	public static final String OFFER = "offer_id";
	public static final String STATUS = "status";

	public enum Status {
		Available, Claimed, Used, Unused, Expired
	}

	@DatabaseField (id=true)
	private String referenceNumber;

	// Both foreign rows are loaded automatically when this row is read.
	@DatabaseField (foreign = true, foreignAutoRefresh = true)
	private Offer offer;

	@DatabaseField (foreign = true, foreignAutoRefresh = true)
	private Contact sender;

	@DatabaseField (columnName = DATE_EXPIRED)
	private Date dateExpired;

	@DatabaseField (columnName = DATE_CREATED)
	private Date dateCreated;

	@DatabaseField
	private Date dateClaimed;

	@DatabaseField (columnName = STATUS)
	private Status status;

	@DatabaseField
	private String message;

	public Date getDateClaimed() {
		return dateClaimed;
	}

	public Date getDateCreated() {
		return dateCreated;
	}
	
	public Date getDateExpired() {
		return dateExpired;
	}

	@Override
	public String getDisplayName() {
		return getTitle();
	}

	@Override
	public String getImageURL() {
		return offer != null ? offer.getImageURL() : "";
	}

	public String getMessage() {
		return message;
	}

	public Offer getOffer() {
		return offer;
	}

	@Override
	public Date getPrimaryDate() {
		return dateCreated;
	}
	
	public String getReferenceNumber() {
		return referenceNumber;
	}

	@Override
	public Date getSecondaryDate() {
		return dateExpired;
	}

	public Contact getSender() {
		return sender;
	}

	public Status getStatus() {
		// Only the returned value changes; the stored field stays Unused. Example: status Unused
		// with dateExpired set returns Used, while the same row without an expiry date returns
		// Unused.
		if (status == Status.Unused && dateExpired != null) {
			return Status.Used;
		}
		return status;
	}

	@Override
	public String getSubtitle() {
		return offer != null ? offer.getSubtitle() : "";
	}

	@Override
	public String getTitle() {
		return offer != null ? offer.getTitle() : "";
	}

	public boolean isClaimed() {
		return status == Status.Claimed;
	}
	
	public boolean isExpired() {
		// Same order as the shop-item check: claimed wins, then a missing expiry date means not
		// expired, then an Expired status or a past expiry date means expired.
		if (isClaimed()) {
			return false;
		} else if (dateExpired == null) {
			return false;
		} else if (status == Status.Expired) {
			return true;
		}
		return Calendar.getInstance().getTime().after(dateExpired);
	}

	public void setDateClaimed(Date dateClaimed) {
		this.dateClaimed = dateClaimed;
	}
	
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	
	public void setDateExpired(Date dateExpired) {
		this.dateExpired = dateExpired;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOffer(Offer offer) {
		this.offer = offer;
	}
	
	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public void setSender(Contact sender) {
		this.sender = sender;
	}

	// Sets Used directly, with no status text involved.
	public void setStatus() {
		status = Status.Used;
	}

	public void setStatus(String status) {
		// Matching ignores case. Text outside the five names throws RuntimeException and leaves
		// status unchanged, and a null argument fails at toLowerCase.
		switch (status.toLowerCase()) {
			case "available":
				this.status = Status.Available;
				break;
			case "claimed":
				this.status = Status.Claimed;
				break;
			case "expired":
				this.status = Status.Expired;
				break;
			case "unused":
				this.status = Status.Unused;
				break;
			case "used":
				this.status = Status.Used;
				break;
			default:
				throw new RuntimeException("Encountered unhandled account offer status: " + status);
		}
	}

}
