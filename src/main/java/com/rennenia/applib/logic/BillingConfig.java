package com.rennenia.applib.logic;

/**
 * Billing related configuration is defined in this interface.
 */
public interface BillingConfig {
	
	/**
	 * Public Licensing key to verify signed purchase.
	 */
	public abstract String getPublicKey();
	
	/**
	 * Application Premium version SKU code
	 */
	public abstract String getPremiumVersionSKU();
	
	/**
	 * Application Premium version SKU for premium promotion messages.
	 */
	public abstract String getPremiumVersionPromoSKU();

	/**
	 * Application Ad block SKU code
	 */
	public abstract String getAdBlockSKU();

	
}
