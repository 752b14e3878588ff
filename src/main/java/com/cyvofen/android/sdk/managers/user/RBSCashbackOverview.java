package com.cyvofen.android.sdk.managers.user;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Cashback totals nested in RBSAccount under "cashback". It must stay Serializable because
 * RBSAccount holds it.
 */
public class RBSCashbackOverview implements Serializable {
	/**
	 * The total amount of cashback of the user.
	 */
	@JsonProperty
	public void setTotal(BigDecimal total) {
		this.total = total;
	}
	public BigDecimal getTotal() {
		return total;
	}
	private BigDecimal total;

	/**
	 * The pending amount of cashback rewards.
	 */
	@JsonProperty
	public void setPending(BigDecimal pending) {
		this.pending = pending;
	}
	public BigDecimal getPending() {
		return pending;
	}
	private BigDecimal pending;

	/**
	 * The amount of cashback paid.
	 */
	@JsonProperty
	public void setPaid(BigDecimal paid) {
		this.paid = paid;
	}
	public BigDecimal getPaid() {
		return paid;
	}
	private BigDecimal paid;

	/**
	 * The date the next payment is scheduled.
	 */
	@JsonProperty("next_payment_date")
	public void setNextPaymentDate(Calendar nextPaymentDate) {
		this.nextPaymentDate = nextPaymentDate;
	}
	public Calendar getNextPaymentDate() {
		return nextPaymentDate;
	}
	private Calendar nextPaymentDate;

	/**
	 * The amount of the next scheduled payment.
	 */
	@JsonProperty("next_payment_amount")
	public void setNextPaymentAmount(BigDecimal nextPaymentAmount) {
		this.nextPaymentAmount = nextPaymentAmount;
	}
	public BigDecimal getNextPaymentAmount() {
		return nextPaymentAmount;
	}
	private BigDecimal nextPaymentAmount;

	/**
	 * Unknown JSON keys are dropped so that extra server fields are ignored.
	 */
	@JsonAnySetter
	public void handleUnknown(String key, Object value) {}
}
