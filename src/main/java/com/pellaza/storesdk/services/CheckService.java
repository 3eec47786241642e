package com.pellaza.storesdk.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pellaza.storesdk.Constants;
import com.pellaza.storesdk.interfaces.IProductPurchaseCallback;
import com.pellaza.storesdk.models.PurchaseProduct;
import com.pellaza.storesdk.net.NetUtil;
import com.pellaza.storesdk.utils.StoreUtils;

/** Started weekly by the alarm of InitSDKActivity: checks again that the saved user bought this app. */
public class CheckService extends Service implements IProductPurchaseCallback {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String email = StoreUtils.getPreferences(this, Constants.SDK_USER);
		NetUtil.isPurchasedProduct(this, this, StoreUtils.getAppPackageName(this), email);
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletePurchaseProductOK(PurchaseProduct purchaseProduct) {
		if (!purchaseProduct.isIsPurchased()) {
			// The next start confirms the user again
			StoreUtils.setPreferences(this, Constants.TOKEN, "");
		}
		stopSelf();
	}

	@Override
	public void onCompletePurchaseProductWithError(String error) {
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
