/*
 * Holds one payment request. MPProcessWorkerTask copies each getter into a JSON key: description
 * becomes reason, currency becomes currency_id, and payment method, card token, email and
 * reference become payment_method_id, card_token_id, payer_email and external_reference. The
 * access token goes into the request URL instead of the body. Unset fields keep Java defaults: 0
 * for amount and installments, and null for the strings.
 */
package com.garriria.mp.imaphotos;

public class MPProcessContainer {
	private float amount;
	private String description;
	private String currency;
	private int installments;
	private String payment_method;
	private String access_token;
	private String card_token;
	private String email;
	private String reference;

	public void setAmount(float amount) {
		this.amount = amount;
	}
	
	public float getAmount() {
		return this.amount;
	}	
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return this.description;
	}	
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public String getCurrency() {
		return this.currency;
	}	
	
	public void setInstallments(int installments) {
		this.installments = installments;
	}
	
	public int getInstallments() {
		return this.installments;
	}	
	
	public void setPaymentMethod(String paymentMethod) {
		this.payment_method = paymentMethod;
	}
	
	public String getPaymentMethod() {
		return this.payment_method;
	}
	
	public void setAccessToken(String at) {
		this.access_token = at;
	}
	
	public String getAccessToken() {
		return this.access_token;
	}	
	
	public void setCardToken(String cardToken) {
		this.card_token = cardToken;
	}
	
	public String getCardToken() {
		return this.card_token;
	}	
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return this.email;
	}
	
	public void setReference(String reference) {
		this.reference = reference;
	}
	
	public String getReference() {
		return this.reference;
	}	
}
