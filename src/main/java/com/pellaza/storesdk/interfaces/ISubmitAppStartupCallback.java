/*
 * Receives whether a startup submission succeeded; a failure carries no detail.
 */
package com.pellaza.storesdk.interfaces;

public interface ISubmitAppStartupCallback {

	public void onCompleteSubmitAppStartupOK();

	public void onCompleteSubmitAppStartupWithError();
}
