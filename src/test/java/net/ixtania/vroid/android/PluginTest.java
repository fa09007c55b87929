/*
 * Tests Plugin's sharing and URL-opening calls against a package manager that the tests fill
 * themselves. installBrowser registers a browser activity for http and https VIEW intents, and
 * optionally a Custom Tabs service from the same package. Plugin starts its intents from
 * UnityPlayer.currentActivity, so each test reads them back from that activity's shadow. The
 * custom-tab route needs the service and pins the intent to the browser's package, while the
 * default-browser route needs only the activity.
 */
package net.ixtania.vroid.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private static final String BROWSER = "org.browser";
    private static final String URL = "https://hub.test/login";

    /**
     * JUnit builds a fresh instance for each test, so this launch runs before every test and makes
     * a new VRoidActivity the current activity that Plugin starts intents from.
     */
    private final ShadowActivity activity = shadowOf(VRoidActivityTest.launch(new Intent()).get());

    private static void installBrowser(boolean customTabs) throws Exception {
        final ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        final ComponentName browser = new ComponentName(BROWSER, BROWSER + ".Browser");
        // The browser's activity must exist before an intent filter can be attached to it.
        packageManager.addActivityIfNotPresent(browser);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, filter);
        // The service is found by this action alone, so leaving it out is what makes a browser
        // "without Custom Tabs".
        if (customTabs) {
            final ComponentName service = new ComponentName(BROWSER, BROWSER + ".CustomTabs");
            packageManager.addServiceIfNotPresent(service);
            packageManager.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        }
    }

    @Test
    public void sharesTextAsPlainText() {
        Plugin.shareText("Look at my model");
        final Intent intent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals("Look at my model", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void customTabOpensPinnedToItsBrowserAndCookiesStay() throws Exception {
        installBrowser(true);
        // The package named for Custom Tabs is the one whose service carries the Custom Tabs
        // action.
        assertEquals(BROWSER, Plugin.getPackageNameForCustomTabsIntent());
        assertTrue(Plugin.openUrlWithCustomTab(URL));
        final Intent intent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(URL), intent.getData());
        // The intent is pinned to the browser package, so only that browser can open it.
        assertEquals(BROWSER, intent.getPackage());

        Plugin.removeAllCookiesForWebViewActivity();
        // With a Custom Tabs browser present, removing cookies is expected to start nothing.
        // WebViewActivityTest, which has no browser, expects the same call to start
        // WebViewActivity.
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void browserWithoutCustomTabsOpensOnlyAsDefaultBrowser() throws Exception {
        installBrowser(false);
        // Without the service, the custom-tab call is expected to return false and start nothing,
        // leaving the caller to fall back to the default browser.
        assertFalse(Plugin.openUrlWithCustomTab(URL));
        assertNull(activity.getNextStartedActivity());
        assertTrue(Plugin.openUrlWithDefaultBrowser(URL));
        final Intent intent = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(URL), intent.getData());
    }

    @Test
    public void withNoBrowserNothingOpens() {
        // With nothing installed, each call reports failure with null or false, and no intent is
        // started.
        assertNull(Plugin.getPackageNameForCustomTabsIntent());
        assertFalse(Plugin.openUrlWithCustomTab(URL));
        assertFalse(Plugin.openUrlWithDefaultBrowser(URL));
        assertNull(activity.getNextStartedActivity());
    }
}
