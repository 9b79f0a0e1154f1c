/*
 * Holds one shop item owned by an account as an ORMLite row keyed by its reference number, linked
 * to the CliqqShopItem it refers to and carrying delivery, payment and tracking details. Title,
 * subtitle and image come from the linked item, and the creation and expiry dates serve as the
 * dated-content dates. setStatus turns free-text tracking status into a Status value and keeps the
 * raw text for getTrackingStatus. isExpired combines that Status with the expiry date and the
 * current time. setDateExpired has to run before setStatus, because setStatus first compares the
 * current time against the expiry date.
 */
package com.soldevex.loyalty.Models.Lists;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.soldevex.loyalty.interfaces.IDatedContent;
import com.soldevex.loyalty.interfaces.IDisplayableContent;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

@DatabaseTable (tableName = "account_cliqq_shop_items")
public class AccountCliqqShopItem implements Serializable, IDatedContent, IDisplayableContent {

	// Column names exposed so that queries elsewhere can refer to the same columns the fields
	// below are mapped to.
	public static final String DATE_CREATED = "dateCreated";
	public static final String DATE_EXPIRED = "dateExpired";
	// Names the id column, so the primary key column is called cliqq_shop_item_id although it
	// holds referenceNumber.
	public static final String CLIQQSHOPITEM = "cliqq_shop_item_id";
	public static final String STATUS = "status";


    // Coarse states that setStatus maps tracking text onto; isClaimed, isForPickup and isExpired
    // test against them.
    public enum Status {
        Available,
        Claimed,
        Expired,
	    In_Transit,
	    For_Pickup
    }

	@DatabaseField (columnName = CLIQQSHOPITEM, id = true)
	private String referenceNumber;

	// Loaded automatically when this row is read; getTitle, getSubtitle and getImageURL read
	// through it.
	@DatabaseField (foreign = true, foreignAutoRefresh = true)
	private CliqqShopItem cliqqShopItem;

	@DatabaseField (columnName = DATE_EXPIRED)
	private Date dateExpired;

	@DatabaseField
	private Date claimDate;

	@DatabaseField (columnName = DATE_CREATED)
	private Date dateCreated;

	@DatabaseField
	private Date lastUpdated;

	@DatabaseField (columnName = STATUS)
	private Status status;

	@DatabaseField
	private boolean returnable;

	@DatabaseField
	private String returnPolicy;

	// Raw text last passed to setStatus, returned unchanged by getTrackingStatus even when status
	// was forced to Expired.
	@DatabaseField
	private String statusMessage;

	@DatabaseField
	private String trackingNumber;

	@DatabaseField
	private String facilityName;

	@DatabaseField
	private String paymentType;

	@DatabaseField
	private String mobileNumber;

	@DatabaseField
	private String deliveryLocationId;

	@DatabaseField
	private String sevenConnectRefNum;


	public Date getClaimDate() {
		return claimDate;
	}

	public CliqqShopItem getCliqqShopItem() {
		return cliqqShopItem;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public Date getDateExpired() {
		return dateExpired;
	}

	public String getDeliveryLocationId() { return deliveryLocationId; }

	@Override
	public String getDisplayName() {
		return getTitle();
	}

	public String getFacilityName() { return facilityName; }

	@Override
	public String getImageURL() {
		// Like getTitle, this guards against a missing CliqqShopItem.
		return cliqqShopItem != null ? cliqqShopItem.getImageURL() : null;
	}

	public Date getLastUpdated() { return lastUpdated; }

	public String getMobileNumber() { return mobileNumber; }

	public String getPaymentType() { return paymentType; }

	@Override
	public Date getPrimaryDate() {
		// Creation is the primary date and expiry the secondary one for anything that orders or
		// shows dated content.
		return dateCreated;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public String getReturnPolicy() { return returnPolicy; }

	@Override
	public Date getSecondaryDate() {
		return dateExpired;
	}

	public String getSevenConnectRefNum() { return sevenConnectRefNum; }

	public Status getStatus() {
		return status;
	}

	@Override
	public String getSubtitle() {
		// Throws NullPointerException when no CliqqShopItem is attached.
		return cliqqShopItem.getSubtitle();
	}

	@Override
	public String getTitle() {
		// Falls back to an empty string when no item is linked, and getDisplayName inherits that
		// fallback.
		return cliqqShopItem != null ? cliqqShopItem.getTitle() : "";
	}

	public String getTrackingNumber() { return trackingNumber; }

	public String getTrackingStatus() {
		return statusMessage;
	}

	public boolean isClaimed() {
		return status == Status.Claimed;
	}

	public boolean isExpired() {
		// Checks run in order: a claimed item is not expired; an item with no expiry date is not
		// expired even if its status is Expired; only then does an Expired status or a past expiry
		// date count. Example: status Available with dateExpired yesterday gives true, and the
		// same item with status Claimed gives false.
		if (isClaimed()) {
			return false;
		} else if (dateExpired == null) {
			return false;
		} else if (status == AccountCliqqShopItem.Status.Expired) {
			return true;
		}
		return Calendar.getInstance().getTime().after(dateExpired);
	}

	public boolean isForPickup() {
		return status == Status.For_Pickup;
	}

	public boolean isReturnable() {
		return returnable;
	}

	public void setClaimDate(Date claimDate) {
		this.claimDate = claimDate;
	}

	public void setCliqqshopitem(CliqqShopItem cliqqShopItem) {
		this.cliqqShopItem = cliqqShopItem;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public void setDateExpired(Date dateExpired) {
		this.dateExpired = dateExpired;
	}

	public void setDeliveryLocationId(String deliveryLocationId) { this.deliveryLocationId = deliveryLocationId; }

	public void setFacilityName(String facilityName) { this.facilityName = facilityName; }

	public void setLastUpdated(Date lastUpdated) { this.lastUpdated = lastUpdated; }

	public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }

	public void setPaymentType(String paymentType) { this.paymentType = paymentType; }

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public void setReturnPolicy(String returnPolicy) { this.returnPolicy = returnPolicy; }

	public void setReturnable(boolean returnable) { this.returnable = returnable; }

	public void setSevenConnectRefNum(String sevenConnectRefNum) { this.sevenConnectRefNum = sevenConnectRefNum; }

	public void setStatus(String status) {
		// The raw text is stored before any mapping, so getTrackingStatus returns it whatever
		// Status is chosen.
		statusMessage = status;

		// Once the expiry date has passed, every text maps to Expired, even "claimed". Date.after
		// does not accept null, so the expiry date must already be set.
		if (Calendar.getInstance().getTime().after(getDateExpired())) {
			this.status = Status.Expired;
		} else {
			// Matching ignores case. For example, "Arrived At Store" lowercases to "arrived at
			// store" and gives For_Pickup.
			switch (status.toLowerCase()) {
				case "confirmed":
				case "delivered to warehouse":
				case "delivered to warehouse_general":
				case "for sorting":
				case "pl gen completed":
				case "reserved":
				case "ordered":
				case "released":
				case "for release":
				case "for reservation":
				case "on vehicle to store":
				case "for confirmation":
				case "for delivery":
				case "created":
				case "in-transit":
				case "in-transit_regional":
					this.status = Status.Available;
					break;

				case "arrived at store":
				case "delivered to store":
					this.status = Status.For_Pickup;
					break;

				// Lost, returned, refunded, cancelled and pulled-out deliveries count as Expired,
				// and isExpired reports them as expired as long as an expiry date is set.
				case "lost":
				case "returned to merchant":
				case "for return to merchant":
				case "for refund":
				case "for cancellation":
				case "for return":
				case "refunded":
				case "returned":
				case "cancelled":
				case "pulled out from store":
				case "for pull out":
				case "unserved":
					this.status = Status.Expired;
					break;

				case "claimed":
					this.status = Status.Claimed;
					break;

				default:
					// Unknown tracking statuses are treated as still available
					this.status = Status.Available;
					break;
			}
		}
	}

	public void setTrackingNumber(String trackingNumber) {
		this.trackingNumber = trackingNumber;
	}
}
