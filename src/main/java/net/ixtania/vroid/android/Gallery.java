/*
 * Saves image bytes from the Unity side into a VRoid folder under the shared DCIM directory, and
 * lets Unity ask for the permission that needs. saveImage picks the storage path by OS level:
 * above API 28 it inserts a pending MediaStore row and writes through its URI, and at or below it
 * creates a file in the public DCIM directory and asks the media scanner to index it. Both paths
 * use fileName as a format pattern with one slot, filled with an empty string or a retry index.
 * Each call reads the current Unity activity and returns false when there is none.
 */
package net.ixtania.vroid.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Gallery {
    private static final String TAG = Gallery.class.getCanonicalName();

    /**
     * Delegates to the activity so that the answer comes back through its callbacks. The cast
     * requires the current Unity activity to be a VRoidActivity, and nothing happens when there is
     * none.
     */
    public static void requestSaveImagePermission() {
        VRoidActivity activity = (VRoidActivity) UnityPlayer.currentActivity;
        if (activity != null) {
            activity.requestSaveImagePermission();
        }
    }

    public static boolean saveImage(String fileName, String mimeType, byte[] data) {
        Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            return false;
        }

        // This is the same API 28 boundary that VRoidActivity.requestSaveImagePermission uses, so
        // both decide alike whether a permission is needed.
        if (Build.VERSION_CODES.P < Build.VERSION.SDK_INT) {
            return saveImageToMediaStore(currentActivity, fileName, mimeType, data);
        }

        return saveImageToExternalStoragePublicDirectory(currentActivity, fileName, mimeType, data);
    }

    private static boolean saveImageToMediaStore(Context context, String fileName, String mimeType, byte[] data) {
        // Filling the format slot with an empty string gives the bare name, e.g. photo%s.png
        // becomes photo.png; unlike the legacy path, no retry loop is used here.
        final String displayName = String.format(fileName, "");

        final ContentResolver contentResolver = context.getContentResolver();

        final ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/VRoid");
        // IS_PENDING 1 hides the new row from other apps while the bytes are written, and it is
        // cleared to 0 only after the write succeeds.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        final Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUri == null) {
            return false;
        }

        // Write bytes
        try (OutputStream outputStream = contentResolver.openOutputStream(imageUri)) {
            outputStream.write(data);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open image", e);
            // Deleting the row on failure keeps an empty pending entry from staying behind.
            contentResolver.delete(imageUri, null, null);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save image", e);
            contentResolver.delete(imageUri, null, null);
            return false;
        }

        // Update metadata
        contentValues.clear();
        // The values were cleared just above, so this update sends IS_PENDING alone and leaves the
        // name, type and path as inserted.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
        if (contentResolver.update(imageUri, contentValues, null, null) == 0) {
            Log.e(TAG, "Failed to update image metadata");
            return false;
        }

        return true;
    }

    @SuppressWarnings("deprecation")
    private static boolean saveImageToExternalStoragePublicDirectory(Context context, String fileName, String mimeType, byte[] data) {
        final String directory = (
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "VRoid");

        /// ファイル名が重複する可能性があるので、上限を付けてループさせる
        final int MAX_RETRY_COUNT = 10;
        // i runs from 0 through 10, so up to eleven names are tried: the bare name, then suffixes
        // 1 to 10, e.g. photo.png, photo1.png, photo2.png.
        for (int i = 0; i <= MAX_RETRY_COUNT; ++i) {
            final String path = directory + File.separator + String.format(fileName, i == 0 ? "" : i);
            File imageFile = new File(path);
            imageFile.getParentFile().mkdirs();
            boolean isSuccessCreatingFile = true;
            try {
                isSuccessCreatingFile = imageFile.createNewFile();
            } catch (IOException e) {
                // An I/O error on one name moves on to the next candidate, just as a name clash
                // does.
                continue;
            }
            if (!isSuccessCreatingFile) {
                // ファイル名重複なのでループを続ける
                continue;
            }

            // Write image file
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                outputStream.write(data);
            } catch (IOException e) {
                Log.e(TAG, "Failed to save image to '" + imageFile + "'", e);
                return false;
            }

            // Notify 'Photos' app to refresh its cache.
            MediaScannerConnection.scanFile(context, new String[]{imageFile.toString()}, new String[]{mimeType}, null);
            // The scan runs asynchronously with no callback, so true means the file is written,
            // not that it is indexed yet.
            return true;
        }

        Log.e(TAG, "Failed to create photo file");
        return false;
    }
}
