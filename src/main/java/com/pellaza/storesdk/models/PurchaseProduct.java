/*
 * Holds one purchase check's answer: whether the product was bought.
 */
package com.pellaza.storesdk.models;

public class PurchaseProduct {

	private boolean isPurchased;

	public PurchaseProduct(boolean isPurchased) {
		this.isPurchased = isPurchased;
	}

	public boolean isIsPurchased() {
		return isPurchased;
	}
}
