/*
 * Receives the outcome of a purchase check: the parsed result, or an error text.
 */
package com.pellaza.storesdk.interfaces;

import com.pellaza.storesdk.models.PurchaseProduct;

public interface IProductPurchaseCallback {

	public void onCompletePurchaseProductOK(PurchaseProduct purchaseProduct);

	public void onCompletePurchaseProductWithError(String error);
}
