/*
 * Unity host activity that forwards three Android events to the UIRoot object in Unity through
 * UnitySendMessage: a data URI on the launching or a new intent, the outcome of the storage
 * permission needed to save images, and changes to the system auto-rotate setting. The rotation
 * observer lives only while the activity is resumed: it is registered in onResume and removed in
 * onPause. requestSaveImagePermission is reached from Gallery and answers either at once or later
 * through onRequestPermissionsResult.
 */
package net.ixtania.vroid.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

public class VRoidActivity extends MessagingUnityPlayerActivity {
    private static final String TAG = VRoidActivity.class.getSimpleName();
    private static final int VROID_PERMISSION_REQUEST_CODE = 1;

    /**
     * Non-null exactly while an observer is registered; the register and unregister methods check
     * it, so repeated resume or pause calls add or remove nothing.
     */
    private ContentObserver accelerometerRotationObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        unitySendUriMessage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerAccelerometerRotationObserver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterAccelerometerRotationObserver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because unitySendUriMessage reads getIntent(), which would
        // otherwise still return the launching intent.
        setIntent(intent);
        unitySendUriMessage();
    }

    private void unitySendUriMessage() {
        final Uri uri = getIntent().getData();
        if (uri != null) {
            UnityPlayer.UnitySendMessage("UIRoot", "OnSendMessageFromNative", uri.toString());
        }
    }

    private void unitySendSaveImagePermissionSuccessMessage() {
        UnityPlayer.UnitySendMessage("UIRoot", "OnAndroidSaveImagePermissionGrantedFromNative", "");
    }

    private void unitySendSaveImagePermissionFailureMessage() {
        UnityPlayer.UnitySendMessage("UIRoot", "OnAndroidSaveImagePermissionDeniedFromNative", "");
    }

    private void unitySendAccelerometerRotationChangedMessage() {
        UnityPlayer.UnitySendMessage("UIRoot", "OnAndroidAccelerometerRotationChangedFromNative", "");
    }

    @SuppressWarnings("deprecation")
    public void requestSaveImagePermission() {
        if (Build.VERSION_CODES.P < Build.VERSION.SDK_INT) {
            // 保存するのに追加の権限は必要ないので、成功扱いする
            unitySendSaveImagePermissionSuccessMessage();
            return;
        }

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            unitySendSaveImagePermissionSuccessMessage();
        } else {
            // No message is sent here; the answer arrives in onRequestPermissionsResult once the
            // user responds.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, VROID_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // requestCode is not checked. Each WRITE_EXTERNAL_STORAGE entry sends one message, other
        // permissions are ignored, and empty arrays send nothing.
        for (int i = 0; i < permissions.length; ++i) {
            String permission = permissions[i];
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        unitySendSaveImagePermissionSuccessMessage();
                    } else {
                        unitySendSaveImagePermissionFailureMessage();
                    }
                    break;
            }
        }
    }

    private void registerAccelerometerRotationObserver() {
        if (accelerometerRotationObserver != null) {
            return;
        }

        /// 端末の自動回転設定の変更を検知する
        accelerometerRotationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // The one-argument form forwards to the two-argument one, so each change sends a
                // single message whichever callback the platform invokes.
                this.onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                unitySendAccelerometerRotationChangedMessage();
            }
        };

        final Uri accelerometerRotationUri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        // With false, only the auto-rotate setting URI itself is watched, not the paths beneath
        // it.
        final boolean notifyForDescendants = false;
        getContentResolver().registerContentObserver(accelerometerRotationUri, notifyForDescendants, accelerometerRotationObserver);
    }

    private void unregisterAccelerometerRotationObserver() {
        if (accelerometerRotationObserver == null) {
            return;
        }

        getContentResolver().unregisterContentObserver(accelerometerRotationObserver);
        accelerometerRotationObserver = null;
    }
}
