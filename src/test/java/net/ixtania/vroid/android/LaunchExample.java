package net.ixtania.vroid.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part under Robolectric. The launcher named by the manifest is started,
 * or the activity that the manifest routes -Dlink=... to, and what Unity receives is printed.
 * Not a test (surefire's default includes skip it): mvn -q test -Dtest=LaunchExample -Dlink=vroid://...
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String link = System.getProperty("link");
        final Intent intent = (link == null)
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        final String launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        final Activity activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), intent).setup().get();
        System.out.println("Started " + activity.getClass().getName());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity receives " + item.msg);
        }
    }
}
