/*
 * Tests VRoidActivity as the manifest's launcher and link handler, and tests Gallery's
 * save-permission flow, by reading what reaches Unity. UnityPlayer.UnitySendMessage logs each
 * message under tag "Unity" as "object.method(message)", and unityMessages collects those log
 * lines in the order they were sent. launch is shared with the other test classes, which need a
 * created and resumed VRoidActivity as UnityPlayer.currentActivity. SDK_INT is restored after each
 * test because one test lowers it.
 */
package net.ixtania.vroid.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.TalneZo.TalneZo.VRoidActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VRoidActivityTest {
    /**
     * The grant message is expected more than once in a single run, so it is named once here.
     */
    private static final String GRANTED = "UIRoot.OnAndroidSaveImagePermissionGrantedFromNative()";
    private final Context context = RuntimeEnvironment.getApplication();

    /** What Unity has received, as the stand-in player logs it. */
    static List<String> unityMessages() {
        final List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * setup() drives the activity through create, start and resume, so callers get a resumed
     * activity whose onCreate has already set UnityPlayer.currentActivity.
     */
    static ActivityController<VRoidActivity> launch(Intent intent) {
        return Robolectric.buildActivity(VRoidActivity.class, intent).setup();
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void launcherNamedByManifestStartsAsUnitysActivity() {
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent built from the manifest must name VRoidActivity, otherwise the app
        // would start somewhere else.
        assertEquals(VRoidActivity.class.getName(), intent.getComponent().getClassName());
        final VRoidActivity activity = launch(intent).get();
        assertTrue(activity.isResumed());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void linksAtLaunchAndLaterReachUnity() {
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vroid://open?id=1"));
        // The manifest's intent filter must route a "vroid" VIEW link to VRoidActivity.
        assertEquals(VRoidActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The first link arrives in the launch intent and the second through onNewIntent on the
        // running activity. Both must be forwarded in arrival order.
        launch(link).newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vroid://open?id=2")));
        assertEquals(List.of("UIRoot.OnSendMessageFromNative(vroid://open?id=1)",
                "UIRoot.OnSendMessageFromNative(vroid://open?id=2)"), unityMessages());
    }

    @Test
    public void autoRotateChangesReachUnityOnlyWhileResumed() {
        final ActivityController<VRoidActivity> controller = launch(new Intent());
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        // The settings observer is notified through the main looper, so it has to be idled before
        // the message can appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("UIRoot.OnAndroidAccelerometerRotationChangedFromNative()"), unityMessages());

        controller.pause();
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // After pause, the second settings change must add nothing, so the count stays at the 1
        // from before the pause.
        assertEquals(1, unityMessages().size());
    }

    @Test
    public void savePermissionIsGrantedAtOnceFromApi29() {
        launch(new Intent());
        // At the default SDK_INT of 35 no runtime request is made, and the grant is reported at
        // once.
        Gallery.requestSaveImagePermission();
        assertEquals(List.of(GRANTED), unityMessages());
    }

    @Test
    public void savePermissionBeforeApi29IsAskedUnlessHeld() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        final VRoidActivity activity = launch(new Intent()).get();
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When the permission is already held, nothing is requested, and GRANTED is reported
        // straight away as the first message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        Gallery.requestSaveImagePermission();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        Gallery.requestSaveImagePermission();
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The denied and granted results for request code 1 must map to the denied and granted
        // messages, in that order, after the earlier GRANTED.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(GRANTED, "UIRoot.OnAndroidSaveImagePermissionDeniedFromNative()", GRANTED), unityMessages());
    }
}
