/*
 * Shows the page named by the intent's weblink extra with "?mobile=1" appended. HTTP auth
 * challenges from that link's host are answered with the username and password extras. The page
 * can call informUsername through the "Android" JavaScript object. Each back press returns the
 * last reported name to the caller as the "webUsername" result before going back in history or
 * closing.
 */
package com.lanmelia.androidapp.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;

public class WebActivity extends Activity {

    private WebView webView = null;
    private WebViewAuthClient authClient = null;
    private String username = "";

    @JavascriptInterface
    public void informUsername(String username) {
        DebugLog.log("WEBUSER", "WebActivity informUsername from Android app:" + username);
        // Overwritten on each call; onBackPressed returns the latest value.
        this.username = username;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("webUsername", this.username);
        // The result is set on every back press, including presses that only go back one page.
        setResult(RESULT_OK, intent);
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        this.webView = findViewById(R.id.webView);
        webView.addJavascriptInterface(this, "Android");
        webView.getSettings().setJavaScriptEnabled(true);
        // getExtras must be non-null here; the weblink, username and password extras are read from
        // it.
        Bundle b = getIntent().getExtras();
        String weblink = b.getString("weblink");
        String username = b.getString("username");
        String password = b.getString("password");
        this.authClient = new WebViewAuthClient();
        this.authClient.username = username;
        this.authClient.password = password;
        this.webView.setWebViewClient(this.authClient);
        if (weblink != null) {
            // Without a weblink, authHost stays null and every auth challenge gets default
            // handling.
            this.authClient.authHost = hostOf(weblink);
            webView.loadUrl(weblink + "?mobile=1");
        }
    }

    private static String hostOf(String link) {
        String host = Uri.parse(link).getHost();
        if (host == null) {
            // A link without a scheme, such as "example.com/login", has no host, so it is reparsed
            // with https to give "example.com".
            host = Uri.parse("https://" + link).getHost();
        }
        return host;
    }

    private class WebViewAuthClient extends WebViewClient {
        public String username = "";
        public String password = "";
        public String authHost = null;

        @Override
        public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
            // Credentials go only to the host of the loaded link, compared case-insensitively; any
            // other host gets default handling.
            if (authHost != null && host != null && authHost.equalsIgnoreCase(host)) {
                handler.proceed(username, password);
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }
    }
}
