/*
 * Displays one of five fixed weather web pages in a WebView, chosen by the OPCION extra that
 * Main.masinfo2 sends as the index of the tapped list entry. onCreate builds the view and its
 * clients, and onStart applies settings and loads the page each time the activity becomes visible.
 * The chrome client shows load progress in the window's progress bar, and Back steps through the
 * view's history before closing.
 */
package com.blogspot.melvarex;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MasInfo extends Activity {
   
    private WebView mWebView;
    private WebViewClient webViewClient;
    
    private String url0 = "http://www.aemet.es/es/eltiempo/observacion/radar";
    private String url1 = "http://www.aemet.es/es/eltiempo/observacion/rayos";
    private String url2 = "http://www.aemet.es/es/eltiempo/prediccion/precipitacion";
    private String url3 = "http://www.aemet.es/es/eltiempo/observacion/satelite/infra";
    private String url4 = "http://www.aemet.es/es/eltiempo/observacion/satelite/visible";

    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the platform throws; it enables the progress bar
        // that MyChromeClient drives.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webview);
              
        mWebView =(WebView) findViewById(R.id.wv1);
        setWebView(mWebView);
        setWebViewClient(new WebViewClient());

        getWebView().setWebViewClient(getWebViewClient());
        getWebView().setWebChromeClient(new MyChromeClient());
    }
           
	@Override
    public void onStart() {
        super.onStart();
       
        getWebView().setHorizontalScrollBarEnabled(true);
        getWebView().getSettings().setLoadsImagesAutomatically(true);
        // Pages are fetched from the network every time and never from the cache.
        getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getWebView().getSettings().setJavaScriptEnabled(true);
        
        // The long is cast back to int; values outside 0 to 4 hit the default and load nothing.
        int opcion = (int)getIntent().getExtras().getLong("OPCION");
        
        switch (opcion)
        {
        case 0: getWebView().loadUrl(url0);break;
        case 1: getWebView().loadUrl(url1);break;
        case 2: getWebView().loadUrl(url2);break;
        case 3: getWebView().loadUrl(url3);break;
        case 4: getWebView().loadUrl(url4);break;
        default: break;
        }
    }
 
    public void setWebView(WebView m_webView) {
        this.mWebView = m_webView;
    }
 
    public WebView getWebView() {
        return mWebView;
    }

    public void setWebViewClient(WebViewClient m_webViewClient) {
        this.webViewClient = m_webViewClient;
    }
 
    public WebViewClient getWebViewClient() {
        return webViewClient;
    }
   
    public void onPageFinished(WebView view, String url) {
        view.clearCache(true);
        view.clearHistory();
        view.destroy();
    }
    
    /**
     * provides a hardware BACK key handler to treat the internal browser
     * history properly
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed either way: it goes back in the page history, or finishes the activity
        // once there is none.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                        if (mWebView.canGoBack() == true) {
                                mWebView.goBack();
                        } else {
                                finish();
                        }
                        return true;
                }

        }
        return super.onKeyDown(keyCode, event);
    }
  
	public class MyChromeClient extends WebChromeClient {
    	   /**
    	    * WebView reports 0 to 100 while setProgress takes 0 to 10000, so 45 becomes 4500.
    	    */
    	   public void onProgressChanged(WebView view, int progress) {
    	     // activity is the calling activity
    	     MasInfo.this.setProgress(progress * 100);
    	   }
    	 }
	    
}
