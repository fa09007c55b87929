/*
 * In-app browser activity driven by two intent actions that its static helpers build. OPEN_URL
 * shows a WebView for a given URL, with extra text appended to its user agent. REMOVE_ALL_COOKIES
 * shows a blank translucent screen, clears the WebView cookies and finishes. onCreate dispatches
 * on the action and finishes for a null intent or any other action. While browsing, a vroid-scheme
 * link is handed to the system as a VIEW intent and the activity closes. The back, save and
 * restore handlers act on the WebView only when it is set.
 */
package net.ixtania.vroid.android;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class WebViewActivity extends Activity {
    private static final String INTENT_ACTION_OPEN_URL = "net.ixtania.vroid.intent.action.WebViewActivity.OPEN_URL";
    private static final String INTENT_ACTION_REMOVE_ALL_COOKIES = "net.ixtania.vroid.intent.action.WebViewActivity.REMOVE_ALL_COOKIES";

    private static final String INTENT_EXTRAS_KEY_URL = WebViewActivity.class.getName() + ":url";
    private static final String INTENT_EXTRAS_KEY_EXTRA_USER_AGENT = WebViewActivity.class.getName() + ":extra_user_agent";

    private WebView mWebView;

    /**
     * Both extras are required, because initializeWebViewAndOpenUrl finishes if either is missing;
     * pass an empty string, not null, when there is no extra user agent.
     */
    public static void openUrl(Context context, String url, String extraUserAgent) {
        final Intent intent = new Intent(INTENT_ACTION_OPEN_URL, null, context, WebViewActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putString(INTENT_EXTRAS_KEY_URL, url);
        bundle.putString(INTENT_EXTRAS_KEY_EXTRA_USER_AGENT, extraUserAgent);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Cookies are cleared inside the started activity, so this returns before they are gone.
     */
    public static void removeAllCookies(Context context) {
        final Intent intent = new Intent(INTENT_ACTION_REMOVE_ALL_COOKIES, null, context, WebViewActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        final String action = intent.getAction();
        if (INTENT_ACTION_OPEN_URL.equals(action)) {
            initializeWebViewAndOpenUrl(savedInstanceState);
        } else if (INTENT_ACTION_REMOVE_ALL_COOKIES.equals(action)) {
            removeAllCookiesAndFinish();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history, and only while the WebView has focus; otherwise the
        // activity closes as usual.
        if ((mWebView != null) && mWebView.isFocused() && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button carries a close icon, so pressing it finishes the activity rather than
        // navigating up.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Saves the page history into the bundle. On recreation, onCreate skips loadUrl, and
            // onRestoreInstanceState, which runs after onCreate has built the new WebView,
            // restores that history.
            mWebView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (mWebView != null) {
            mWebView.restoreState(state);
        }
    }

    private void initializeWebViewAndOpenUrl(Bundle savedInstanceState) {
        // The theme is set before setContentView so that it applies to the action bar and the
        // views created below.
        setTheme(android.R.style.Theme_Holo_Light);

        mWebView = new WebView(this);

        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        final String url = extras.getString(INTENT_EXTRAS_KEY_URL);
        if (url == null) {
            finish();
            return;
        }

        final String extraUserAgent = extras.getString(INTENT_EXTRAS_KEY_EXTRA_USER_AGENT);
        if (extraUserAgent == null) {
            finish();
            return;
        }

        // With no action bar, the title view stays null and page titles are not shown.
        final ActionBar actionBar = getActionBar();
        TextView actionBarTitleView = null;
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBarTitleView = new TextView(this);
            actionBarTitleView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            actionBarTitleView.setGravity(Gravity.CENTER_VERTICAL);
            actionBarTitleView.setTextAppearance(android.R.style.TextAppearance_Holo_Widget_ActionBar_Title);
            actionBar.setCustomView(actionBarTitleView);
        }

        mWebView.setWebChromeClient(new WebChromeClient());

        final TextView finalActionBarTitleView = actionBarTitleView;
        mWebView.setWebViewClient(new WebViewClient() {
            // The String overload serves older platforms and the WebResourceRequest overload
            // serves API 21 and later; both route to handleUri, so vroid links are caught either
            // way.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            /**
             * WebView内でvroid://のURLが開かれようとした時に、そのURIをIntentで開いてWebViewを閉じる。
             *
             * @param uri URI.
             * @return uri が特定のハンドル条件に合致した場合は true
             */
            private boolean handleUri(Uri uri) {
                // Returning false lets the WebView load any non-vroid URL itself.
                if (!"vroid".equals(uri.getScheme())) {
                    return false;
                }
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                // Flushing before finish writes out the cookies set during the session so they
                // outlast this activity.
                CookieManager.getInstance().flush();
                finish();
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (finalActionBarTitleView != null) {
                    finalActionBarTitleView.setText(view.getTitle());
                }
            }
        });

        // WebView内のJavaScriptを有効化
        mWebView.getSettings().setJavaScriptEnabled(true);

        // WebViewのUser Agentに追加情報を付加する
        if (!extraUserAgent.isEmpty()) {
            // A space separates the two parts, e.g. default agent D with extra X becomes "D X"; an
            // empty extra leaves the default untouched.
            mWebView.getSettings().setUserAgentString(
                mWebView.getSettings().getUserAgentString() + " " + extraUserAgent
            );
        }

        setContentView(mWebView);

        if (savedInstanceState == null) {
            mWebView.loadUrl(url);
        }
    }

    private void removeAllCookiesAndFinish() {
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // Clearing the field keeps the back, save and restore handlers away from any WebView.
        mWebView = null;

        final View view = new View(this);
        setContentView(view);

        // The first flush writes out pending cookie changes before removal. The callback flushes
        // again to store the removal, then finishes whatever the Boolean result is.
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.flush();
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                cookieManager.flush();
                finish();
            }
        });
    }
}
