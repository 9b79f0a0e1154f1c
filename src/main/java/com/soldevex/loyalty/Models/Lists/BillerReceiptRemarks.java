/*
 * Caches receipt remarks for one merchant in an ORMLite table keyed by the merchant code, which
 * arrives under the JSON key code. The merchant_id and receiptremarks JSON keys fill the other two
 * fields, which are plain values read back through the getters.
 */
package com.soldevex.loyalty.Models.Lists;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "biller_receipt_remarks")
public class BillerReceiptRemarks implements Serializable {

	@SerializedName("code")
	@DatabaseField(id = true)
	private String merchantCode;

	@SerializedName("merchant_id")
	@DatabaseField
	private String merchantId;

	@SerializedName("receiptremarks")
	@DatabaseField
	private String receiptRemarks;


	public String getMerchantCode() { return merchantCode; }

	public String getMerchantId() { return merchantId; }

	public String getReceiptRemarks() { return receiptRemarks; }


	public void setMerchantCode(String merchantCode) { this.merchantCode = merchantCode; }

	public void setMerchantId(String merchantId) { this.merchantId = merchantId; }

	public void setReceiptRemarks(String receiptRemarks) { this.receiptRemarks = receiptRemarks; }
}
