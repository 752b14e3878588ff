package com.cyvofen.android.sdk.managers.user;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One cashback transaction, as listed by RBSUserManager.cashback. It is Serializable, so its
 * Calendar and BigDecimal fields are written with it.
 */
public class RBSCashback implements Serializable {
	/**
	 * The unique id of the cashback reward
	 */
	@JsonProperty
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	private String id;

	/**
	 * The name of the merchant where the cashback transaction occurred
	 */
	@JsonProperty("merchant_name")
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public String getMerchantName() {
		return merchantName;
	}
	private String merchantName;

	/**
	 * Date on which the user made the purchase
	 */
	@JsonProperty("purchase_date")
	public void setPurchaseDate(Calendar purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
	public Calendar getPurchaseDate() {
		return purchaseDate;
	}
	private Calendar purchaseDate;

	/**
	 * The amount of cashback the user received on the transaction
	 */
	@JsonProperty("cashback_amount")
	public void setCashbackAmount(BigDecimal cashbackAmount) {
		this.cashbackAmount = cashbackAmount;
	}
	public BigDecimal getCashbackAmount() {
		return cashbackAmount;
	}
	private BigDecimal cashbackAmount;

	/**
	 * The total amount that was purchased
	 */
	@JsonProperty("purchase_amount")
	public void setPurchaseAmount(BigDecimal purchaseAmount) {
		this.purchaseAmount = purchaseAmount;
	}
	public BigDecimal getPurchaseAmount() {
		return purchaseAmount;
	}
	private BigDecimal purchaseAmount;

	/**
	 * The date the cashback became available
	 */
	@JsonProperty("available_date")
	public void setAvailableDate(Calendar availableDate) {
		this.availableDate = availableDate;
	}
	public Calendar getAvailableDate() {
		return availableDate;
	}
	private Calendar availableDate;

	/**
	 * The date the cashback was paid
	 */
	@JsonProperty("payment_date")
	public void setPaymentDate(Calendar paymentDate) {
		this.paymentDate = paymentDate;
	}
	public Calendar getPaymentDate() {
		return paymentDate;
	}
	private Calendar paymentDate;

	/**
	 * The amount of cashback that was paid on this transaction
	 */
	@JsonProperty("payment_amount")
	public void setPaymentAmount(BigDecimal paymentAmount) {
		this.paymentAmount = paymentAmount;
	}
	public BigDecimal getPaymentAmount() {
		return paymentAmount;
	}
	private BigDecimal paymentAmount;

	/**
	 * The status of the cashback payment. “paid”, “earned” or ”pending”
	 */
	@JsonProperty
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatus() {
		return status;
	}
	private String status;

	/**
	 * The settlement type of the cashback transaction.
	 */
	@JsonProperty("settlement_type")
	public void setSettlementType(String settlementType) {
		this.settlementType = settlementType;
	}
	public String getSettlementType() {
		return settlementType;
	}
	private String settlementType;

	/**
	 * Unknown JSON keys are dropped here instead of failing deserialization.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {}
}
