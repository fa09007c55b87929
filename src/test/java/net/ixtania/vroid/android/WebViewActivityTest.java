/*
 * Tests WebViewActivity as it is reached through Plugin. open calls
 * Plugin.openUrlWithWebViewActivity from the launcher, takes the intent that Plugin started, and
 * builds WebViewActivity from it. No page really loads, so the tests drive the WebViewClient,
 * history and focus directly through the shadow WebView. They cover the user agent, link hand-off,
 * back and home, state restore, bad intents and cookie clearing.
 */
package net.ixtania.vroid.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PAGE = "https://hub.test/login";
    /**
     * This is the action the activity accepts. The bad-intent test uses it with each required
     * extra left out in turn.
     */
    private static final String OPEN_URL = "net.ixtania.vroid.intent.action.WebViewActivity.OPEN_URL";

    /**
     * Plugin starts its intents from this activity, so the started intents are read back from its
     * shadow.
     */
    private final Activity launcher = VRoidActivityTest.launch(new Intent()).get();

    /** Opens PAGE as the game does and starts the activity that Plugin asked for. */
    private ActivityController<WebViewActivity> open(String extraUserAgent) {
        // With checking on, startActivity fails unless the intent resolves to an activity declared
        // in the manifest, so open also proves that Plugin's intent reaches WebViewActivity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Plugin.openUrlWithWebViewActivity(PAGE, extraUserAgent);
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    private static WebView webView(Activity activity) {
        // The WebView is expected to be the first and only child of the content view. Any change
        // to that layout breaks every test.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void opensThePageWithJavaScriptTheExtraUserAgentAndItsTitle() {
        final Activity activity = open("GameApp/1.0").get();
        final WebView webView = webView(activity);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The extra is appended after one space. For example, a default user agent "UA" becomes
        // "UA GameApp/1.0".
        assertEquals(new WebView(activity).getSettings().getUserAgentString() + " GameApp/1.0",
                webView.getSettings().getUserAgentString());
        // The action bar's custom TextView is filled only when a page finishes loading, so the
        // test calls onPageFinished itself.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(PAGE, ((TextView) activity.getActionBar().getCustomView()).getText().toString());
    }

    @Test
    public void anEmptyExtraKeepsTheUserAgent() {
        // An empty extra must leave the user agent exactly as it was, with no trailing space.
        final WebView webView = webView(open("").get());
        assertEquals(new WebView(webView.getContext()).getSettings().getUserAgentString(),
                webView.getSettings().getUserAgentString());
    }

    @Test
    public void aVroidLinkIsHandedToTheLauncherAndThePageCloses() {
        final Activity activity = open("").get();
        final WebView webView = webView(activity);
        final WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false lets the WebView load https pages itself, and the activity stays open.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://hub.test/next"));
        assertFalse(activity.isFinishing());

        // A "vroid" URL is claimed by returning true and is handed off as an intent that resolves
        // to VRoidActivity. The activity then finishes.
        assertTrue(client.shouldOverrideUrlLoading(webView, "vroid://login?code=1"));
        final Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("vroid://login?code=1"), link.getData());
        assertEquals("com.TalneZo.TalneZo.VRoidActivity",
                activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsBackOnlyWhileThePageHasFocusAndHistory() {
        final Activity activity = open("").get();
        final WebView webView = webView(activity);
        final ShadowWebView page = shadowOf(webView);
        page.setCanGoBack(true);
        // Even with history, back finishes the activity without going back while the WebView lacks
        // focus.
        activity.onBackPressed();
        assertEquals(0, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // The finishing flag is cleared so that the same activity can be pressed again.
        shadowOf(activity).resetIsFinishing();
        // The shadow WebView refuses requestFocus, so focus is given the way View takes it.
        ReflectionHelpers.callInstanceMethod(View.class, webView, "handleFocusGainInternal",
                ClassParameter.from(int.class, View.FOCUS_DOWN), ClassParameter.from(Rect.class, null));
        // With focus and history, back calls goBack once and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        page.setCanGoBack(false);
        // With focus but no history, back finishes the activity, and the goBack count stays at 1.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeCloses() {
        final Activity activity = open("").get();
        // Home is consumed (true) and closes the activity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresHistoryWithoutReloading() {
        final ActivityController<WebViewActivity> first = open("");
        shadowOf(webView(first.get())).pushEntryToHistory(PAGE);
        shadowOf(webView(first.get())).pushEntryToHistory("https://hub.test/next");
        final Bundle saved = new Bundle();
        // Two history entries are saved, so the restore below must bring back both the current
        // page and the page before it.
        first.saveInstanceState(saved);

        final ActivityController<WebViewActivity> second =
                Robolectric.buildActivity(WebViewActivity.class, first.getIntent()).create(saved);
        final WebView webView = webView(second.get());
        // When created from saved state, the activity must not load the URL again, because the
        // restored history replaces it.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        second.start().restoreInstanceState(saved);
        // The current URL is the last saved entry, and the earlier entry is what makes canGoBack
        // true.
        assertEquals("https://hub.test/next", webView.getUrl());
        assertTrue(webView.canGoBack());
    }

    @Test
    public void aMissingUrlOrExtraOrAnUnknownActionFinishesAtOnce() {
        final String key = WebViewActivity.class.getName();
        // Extras are keyed by the activity's class name plus ":url" or ":extra_user_agent". The
        // three intents are, in turn, one missing the URL, one missing the user agent extra, and
        // one with an unknown action.
        final Intent[] intents = {
                new Intent(OPEN_URL).putExtra(key + ":extra_user_agent", ""),
                new Intent(OPEN_URL).putExtra(key + ":url", PAGE),
                new Intent("net.ixtania.vroid.intent.action.WebViewActivity.OTHER"),
        };
        for (Intent intent : intents) {
            // Each bad intent must make the activity finish within onCreate.
            assertTrue(Robolectric.buildActivity(WebViewActivity.class, intent).create().get().isFinishing());
        }
    }

    @Test
    public void clearsAllCookiesWithoutShowingAnything() {
        CookieManager.getInstance().setCookie(PAGE, "session=1");
        Plugin.removeAllCookiesForWebViewActivity();
        // Plugin's cookie request is expected to start WebViewActivity, which clears the cookies,
        // shows no action bar and finishes at once.
        final Activity activity = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        assertNull(CookieManager.getInstance().getCookie(PAGE));
        assertNull(activity.getActionBar());
        assertTrue(activity.isFinishing());
    }
}
