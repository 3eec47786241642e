/*
 * Shows a payment page full-screen in a frameless dialog and reports the outcome to the host
 * activity, which must implement OnFinishPayment. Arguments supply the page URL and the
 * game-object callback name; onCreateView builds the web view with a close button over it, and
 * onActivityCreated configures it and loads the page. Every result goes through
 * dismissAllowingStateLoss, which picks the cancelled or OK callback from isCancelled. The close
 * button and a back press with no history set that flag; reaching a store-domain URL clears it;
 * load and SSL errors close with the flag as it stands.
 */
package com.pellaza.storesdk.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pellaza.storesdk.Constants;

@SuppressLint("SetJavaScriptEnabled")
public class PurchaseWebViewFragment extends DialogFragment  {
	
	private static String TAG = PurchaseWebViewFragment.class.getSimpleName();
	
	private WebView webview;
	private ProgressBar progressBar;
	private ImageView closeButton;
    private String urlRedirect = Constants.DOMAIN;
    private String itemId = "";
    private String packItemid = "";
    private String paymentUrl = "";
    private String gameObjectCallback = "";
    /**
     * Chooses which callback dismissAllowingStateLoss sends; it starts false, so closing without
     * an explicit cancel reports OK.
     */
    private boolean isCancelled = false;
    
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    try {
	        // The host must implement OnFinishPayment; otherwise the cast fails and is rethrown
	        // with a message naming the activity.
	        callback = (OnFinishPayment) activity;

	    } catch (final ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement OnFinishPayment");
	    }
	}
	
	public WebView getWebview() {
		return webview;
	}
	@Override
	public void onResume() {
	  // Widens the dialog window to fill the screen in both directions before the fragment
	  // resumes.
	  WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
	  params.width = ViewGroup.LayoutParams.MATCH_PARENT;
	  params.height = ViewGroup.LayoutParams.MATCH_PARENT;
	  this.getDialog().getWindow().setAttributes(params);
	  super.onResume();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		// Theme 0 leaves the theme to the default for STYLE_NO_FRAME.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A transparent window background lets the area around the 10 dp web view margins show
		// what lies behind the dialog.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		// Read the data given to the fragment
		if (args != null) {
			if (args.containsKey(Constants.ITEM_ID)) {
				this.itemId = args.getString(Constants.ITEM_ID);
			}
			
			if (args.containsKey(Constants.PACK_ID)) {
				this.packItemid = args.getString(Constants.PACK_ID);
			}
			
			if (args.containsKey(Constants.URL)) {
				this.paymentUrl = args.getString(Constants.URL);
			}
			
			if (args.containsKey(Constants.GAMEOBJECT_CALLBACK)) {
				this.gameObjectCallback = args.getString(Constants.GAMEOBJECT_CALLBACK);
			}
		}
		// Parent
		RelativeLayout rl_parent = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams parentLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl_parent.setLayoutParams(parentLayoutParams);

		// Child
		RelativeLayout rl_child = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams childLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl_child.setLayoutParams(childLayoutParams);
		
		webview = new WebView(getActivity());
		RelativeLayout.LayoutParams webLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Converts 10 dp to pixels for the current screen; at a density of 1.5 that gives 15 px,
		// and the cast truncates any fraction.
		int marginSizeWebButtonInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
		webLayoutParams.setMargins(marginSizeWebButtonInDp, marginSizeWebButtonInDp, marginSizeWebButtonInDp, marginSizeWebButtonInDp);
		webview.setLayoutParams(webLayoutParams);
		// The web view is added first and the child layout last, so the child layout and its close
		// button are drawn on top of the page.
		rl_parent.addView(webview);
		
		ProgressBar progressBar = new ProgressBar(getActivity());
		progressBar.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams progressLayoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBar.setLayoutParams(progressLayoutParams);
		rl_child.addView(progressBar);
		
		ImageView closeButton = new ImageView(getActivity());
		closeButton.setClickable(true);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag must be set before dismissing so that the cancelled callback is the one
				// sent.
				isCancelled = true;
				dismissAllowingStateLoss();
			}
		});
		closeButton.setImageResource(android.R.drawable.ic_notification_clear_all);
		// Makes the close button a 40 dp square, pinned to the top-right corner of the child
		// layout.
		int sizeCloseButtonInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getActivity().getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams closeLayoutParams=new RelativeLayout.LayoutParams(sizeCloseButtonInDp, sizeCloseButtonInDp);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButton.setLayoutParams(closeLayoutParams);
		rl_child.addView(closeButton);
		
		rl_parent.addView(rl_child);
		return rl_parent;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// CookieManager is a process-wide singleton, so this accepts cookies for every WebView in
		// the app, not only this one.
		CookieManager.getInstance().setAcceptCookie(true);
        WebSettings setting = webview.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        // The client is installed before loadUrl so that the first page already has its auth,
        // error and URL handling.
        webview.setWebViewClient(new PaymentWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setSavePassword(false);
        webview.getSettings().setSaveFormData(false);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Together with the wide viewport, the page is laid out at its own viewport width and
        // zoomed out to fit the screen.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        
        webview.loadUrl(paymentUrl);
	}
	 
	@Override
	public void dismissAllowingStateLoss() {
	    // The dialog is closed first, and the result is reported afterwards with the stored
	    // game-object callback name.
	    super.dismissAllowingStateLoss();
	    if (callback != null) {
	        if (isCancelled) {
	        	callback.returnResultWebCancelled(gameObjectCallback);
	        } else {
	        	callback.returnResultWebOK(gameObjectCallback);
	        }
	    }
	}
	
	/**
	 * Set in onAttach to the host activity; receives exactly one of the two results per dismissal
	 * call.
	 */
	OnFinishPayment callback;
	
	public interface OnFinishPayment {
		public void returnResultWebOK(String gameCallback);
	    public void returnResultWebCancelled(String gameCallback);
	}

    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A custom dialog is used so that the back key can be intercepted before the default close
        // behaviour.
        return new CustomDialog(getActivity());
    }
    
    class CustomDialog extends Dialog {

        protected CustomDialog(Context context) {
            super(context);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
        	boolean handled = true;
        	if (keyCode == KeyEvent.KEYCODE_BACK) {
        		// Back steps through the web history while there is any. Only with no history left
        		// does it cancel, report, and then fall through to the default Dialog handling.
        		if (getWebview() != null && getWebview().canGoBack()) {
        			getWebview().goBack();
        		} else {
        			isCancelled = true;
        			dismissAllowingStateLoss();
        			handled = super.onKeyDown(keyCode, event);
        		}
        	} else {
        		handled = super.onKeyDown(keyCode, event);
        	}
        	return handled ;
        }        
    }
    
    
    private class PaymentWebViewClient extends WebViewClient {
    	
    	@Override
    	public void onReceivedHttpAuthRequest(WebView view,  HttpAuthHandler handler,  String host, 
    			                               String realm) {
    	    // Answers every HTTP auth challenge with the U and P constants, whatever the host or
    	    // realm.
    	    handler.proceed(Constants.U, Constants.P); //enter the username and password for auth
    	};
    	
    	@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Closes before the default handling runs, and reports OK unless a cancel already set
            // the flag.
            dismissAllowingStateLoss();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // After closing, the default WebViewClient handling cancels the load that raised the
            // SSL error.
            dismissAllowingStateLoss();
            super.onReceivedSslError(view, handler, error);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	boolean handled = false;
        	// This is a substring test, so a URL on the www host matches too. A match means the
        	// payment finished: the result is marked OK, the dialog closes, and false is returned.
        	// Any other URL is loaded in this same view, and true is returned.
        	if (url.contains(Constants.DOMAIN_WITHOUT_WWW)) {
                isCancelled = false;
                dismissAllowingStateLoss();
        	} else {
	        	view.loadUrl(url);
	        	handled = true;
            }
            return handled;
        }
    }
}
