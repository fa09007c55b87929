/*
 * Static helpers that share text and open URLs through the activity UnityPlayer currently holds.
 * Whether a Custom Tabs capable browser is found decides the URL paths: without one,
 * openUrlWithCustomTab launches nothing and returns false, and only then does cookie clearing for
 * the in-app WebView run.
 */
package net.ixtania.vroid.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

// Unityから呼ばれるJavaプラグイン
public class Plugin {
    // 文字列の共有先を選択する
    public static void shareText(String str) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, str);
        UnityPlayer.currentActivity.startActivity(sendIntent);
    }

    // Custom Tabs を使ってURLを開く
    public static boolean openUrlWithCustomTab(String url) {
        final Activity activity = UnityPlayer.currentActivity;

        // A false result means no Custom Tabs browser was found and nothing was launched.
        if (shouldUseWebViewForLogin()) {
            return false;
        }

        final String CUSTOM_TAB_PACKAGE_NAME = getPackageNameForCustomTabsIntent();
        final CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        // Pinning the intent to the found package sends the URL straight to that browser instead
        // of offering a chooser.
        intent.intent.setPackage(CUSTOM_TAB_PACKAGE_NAME);
        intent.launchUrl(activity, Uri.parse(url));
        return true;
    }

    // デフォルトブラウザを使ってURLを開く
    public static boolean openUrlWithDefaultBrowser(String url) {
        final Context context = UnityPlayer.currentActivity;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // URLを開けるアプリが無ければfalseを返す
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    // アプリ内WebViewを使ってURLを開く
    public static void openUrlWithWebViewActivity(String url, String extraUserAgent) {
        final Activity activity = UnityPlayer.currentActivity;
        WebViewActivity.openUrl(activity, url, extraUserAgent);
    }

    // アプリ内WebViewに残っているCookieを削除する
    public static void removeAllCookiesForWebViewActivity() {
        // Cookies are cleared only under the same condition in which openUrlWithCustomTab declines
        // to open a tab.
        if (!shouldUseWebViewForLogin()) {
            return;
        }

        final Activity activity = UnityPlayer.currentActivity;
        WebViewActivity.removeAllCookies(activity);
    }

    // Custom Tabs に対応したブラウザのパッケージ名を返す（無ければnull）
    public static String getPackageNameForCustomTabsIntent() {
        final Activity activity = UnityPlayer.currentActivity;
        // With a null package list the library chooses among installed browsers itself, preferring
        // the default handler, and yields null when none supports Custom Tabs.
        return CustomTabsClient.getPackageName(activity, null);
    }

    private static boolean shouldUseWebViewForLogin() {
        return getPackageNameForCustomTabsIntent() == null;
    }
}
