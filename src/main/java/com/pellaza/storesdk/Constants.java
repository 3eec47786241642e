/*
 * Holds the SDK's shared static final values: action URLs made by appending an action name to one
 * base call string, intent actions built from a package prefix, preference and extra keys, dialog
 * tags, timing values in milliseconds and user-facing messages. The class keeps no mutable state
 * and is never instantiated in the shown code.
 */
package com.pellaza.storesdk;

public class Constants {
	
	public static final String SDK_USER = "SDKUSER";
	
	public static final boolean DEBUG = false;
	
	public static final String SCHEME = "http://";
	public static final String DOMAIN_WITHOUT_WWW = "appshop.example";
	public static final String DOMAIN_WITHOUT_PREFIX = "www.appshop.example";
	/**
	 * Joins SCHEME and DOMAIN_WITHOUT_PREFIX; PurchaseWebViewFragment uses the result as its
	 * initial urlRedirect value.
	 */
	public static final String DOMAIN = SCHEME + DOMAIN_WITHOUT_PREFIX;
	/**
	 * Each URL constant below is this string with an action name appended as the value of the
	 * action query parameter.
	 */
	public static final String BASE_DEV_URL = "http://www.appshop.example/web/app_dev.php/api/Call?action=";
	
	public static final String GET_TOKEN_URL = BASE_DEV_URL + "GetAppToken";
	public static final String GET_USER_ORDERS = BASE_DEV_URL + "GetUserVideos";
	
	public static final String DIRECT_PAYMENT_URL = BASE_DEV_URL + "makeUserDirectPay";
	public static final String SUBMIT_APP_STARTUP = BASE_DEV_URL + "SubmitAppStartup";
	/**
	 * A bundle key, not a URL: PurchaseWebViewFragment reads its argument into packItemid.
	 */
	public static final String PACK_ID = "packId";
	public static final String LISTPRODITEMS = BASE_DEV_URL + "getProductItems";
	public static final String LISTPACKITEMS_URL = BASE_DEV_URL + "GetPackItems";
	public static final String PACK_ITEMS_PURCHASE = BASE_DEV_URL + "PurchasePackItems";
	public static final String GET_ITEM_URL = BASE_DEV_URL + "GetItem";
	public static final String ISPACKITEMSBUYED =  BASE_DEV_URL + "IsPackItemsPurchased";
	
	public static final String ISPRODPURCHASE = BASE_DEV_URL + "IsPurchased";
	public static final String ISITEMSBUYED = BASE_DEV_URL + "IsItemPurchased";
	public static final String LISTPRODITEMSBUYED = BASE_DEV_URL + "getUserProductItems";
	
	public static final String SUBMIT_APP_CLOSE = BASE_DEV_URL + "SubmitAppCloses";
	public static final String ITEM_PURCHASE = BASE_DEV_URL + "PurchaseItem";
	/**
	 * Milliseconds InitSDKActivity waits after showing its progress dialog before it checks
	 * whether the store is installed.
	 */
	public static final int CHECK_DELAY = 1500;
	
	public static final String STARTUPS = "storemvr_startups";
	public static final String CLOSES = "storemvr_closes";
	
	/**
	 * Serves both as the extra name in the token reply broadcast and as the preference key under
	 * which the last accepted token is stored.
	 */
	public static final String TOKEN = "token";
	public static final String ID = "id";
	public static final String ITEM_ID = "itemId";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String URL = "url";
	
	public static final String MESSAGE = "message";
	/**
	 * Argument key for the game-object callback name, which PurchaseWebViewFragment passes back
	 * unchanged in both result callbacks.
	 */
	public static final String GAMEOBJECT_CALLBACK = "gameobjectCallback";
	public static final String SUBSCRIPTIONS = "subscription";
	
	public static final String MUST_STORE_LOG = "You must to login in the store";
	public static final String SERVER_ERROR = "Server error";
	
	public static final String INSTALL_STORE_ERROR = "You must install the store";
	public static final String NO_CONNECTION_ERROR = "No connection";
	public static final String APP_ID_ERROR = "Couldn't get the  id's app";
	public static final String LAUNCH_ACTIVITY_ERROR = "Couldn't get the launch activity";
	public static final String PRODUCT_NOT_BUYED_ERROR = "Product not buyed";
	public static final String EMAIL_INVALID_ERROR = "Please enter valid email";
	public static final String WAIT_A_MOMENT_MSG = "Wait a moment please";
	public static final String CHECK_STORE_INSTALLED = "Checking if store is installed";
	public static final String CHECK_PAYMENTS = "Checking payments";
	public static final String BASE_URL = "http://www.appshop.example/web/app_dev.php/api/Call?action=";
	
	public static final String PACKAGE_NAME = "com.storemvr.sdk";
	/**
	 * InitSDKActivity broadcasts the request action and registers its receiver for the receive
	 * action, so both must stay in step with the store app.
	 */
	public static final String ACTION_TOKEN_REQUEST_BROADCAST = PACKAGE_NAME + ".ACTION_REQUEST_TOKEN";
	public static final String ACTION_TOKEN_RECEIVE_BROADCAST = PACKAGE_NAME + ".ACTION_RECEIVE_TOKEN";
	public static final String STORE_PACKAGE = "com.storemvr.app";
    public static final String USER = STORE_PACKAGE + ".USER";
    public static final String LAUNCH_ACTIVITY = "sdk.LAUNCH_ACTIVITY";
    /**
     * Preference key for the alarm flag; once it holds any non-empty value, InitSDKActivity stops
     * scheduling the weekly alarm.
     */
    public static final String SERVICE = "service";
    public static final int SERVICE_SECONDS = 10;
    /**
     * 60 * 60 * 24 * 7 * 1000 = 604,800,000 ms, one week, which fits in an int (maximum about
     * 2.147 billion); it is used both as the first-trigger offset and as the repeat interval.
     */
    public static final int CHECK_TIME = 60 * 60 * 24 * 7 * 1000;
    public static final String DIALOG_FRAGMENT_WEB_TAG = "web_fragment";
    public static final String PROGRESS_DIALOG_TAG = "progress_dialog";
    public static final String CONFIRM_DIALOG_TAG = "confirm_dialog";
	
	public static final String currency = "EUR";
	/**
	 * U and P are handed, as user name and password, to every HTTP auth request raised in the
	 * purchase web view.
	 */
	public static final String P = "PASSWORD_PLACEHOLDER";
	public static final String U = "USERNAME_PLACEHOLDER";
}
