/*
 * Shows the terms and conditions page in a WebView. The URL comes from ConnectivityConfigs when
 * isConfigurable reports true, and from the terms_conditions_url string resource otherwise. Every
 * link the user follows is loaded in the same WebView.
 */
package com.welrerel.mobileit;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.easyapi.utils.LogUtils;
import com.welrerel.mobileit.utils.Navigation;
import com.welrerel.omadm.localization.ConnectivityConfigs;

public class WebActivity extends BaseLayoutActivity {

    String termsURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        termsURL = getString(R.string.terms_conditions_url);
        LogUtils.info("TNC url", termsURL, this);

        setContentView(R.layout.activity_web);
        WebView myWebView = findViewById(R.id.webview_compontent);
        // The client is installed before loadUrl so that redirects of the first page are already
        // handled in this view.
        myWebView.setWebViewClient(new MyWebViewClient());
        String url = ConnectivityConfigs.isConfigurable(this)?
                (new ConnectivityConfigs(this)).terms_conditions_url
                :termsURL;
        myWebView.loadUrl(url);
        myWebView.requestFocus();
        if (getSupportActionBar() != null) {
            Navigation.enableActionBarHomeButton(this, android.R.color.white);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The action bar home arrow goes through onBackPressed, so it behaves like the Back
            // key; super is still called afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
