/*
 * Tests Gallery.saveImage under Robolectric on both of its storage routes and on its failure case.
 * From API 29 up it should insert a MediaStore row marked pending, write the bytes to that row's
 * output stream, and then clear the pending flag. Below API 29 it should write a file under
 * DCIM/VRoid, choosing a free name, and pass that path to the media scanner. Two tests change the
 * static SDK_INT, so it is restored after each one.
 */
package net.ixtania.vroid.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Four arbitrary bytes. The tests compare them byte for byte with what was written and never
     * parse them as an image.
     */
    private final byte[] png = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * SDK_INT is a static field, so a test that lowers it to 28 would leak into later tests in the
     * same run unless it is put back here.
     */
    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void savesAPendingMediaStoreRowThenItsBytes() {
        final ContentResolver resolver = VRoidActivityTest.launch(new Intent()).get().getContentResolver();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Row id 1 is the row the insert is expected to return, so the bytes only reach `written`
        // if saveImage writes to the row it just inserted.
        shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, 1), written);

        // With no clash, the "%s" in the pattern is expected to vanish, which gives the display
        // name "shot.png".
        assertTrue(Gallery.saveImage("shot%s.png", "image/png", png));
        final ContentValues inserted = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("shot.png", inserted.get(MediaColumns.DISPLAY_NAME));
        assertEquals("image/png", inserted.get(MediaColumns.MIME_TYPE));
        assertEquals("DCIM/VRoid", inserted.get(MediaColumns.RELATIVE_PATH));
        // The row is inserted with IS_PENDING 1 and only set to 0 by the later update, after the
        // bytes are written, so the gallery never lists a half-written image.
        assertEquals(1, inserted.get(MediaColumns.IS_PENDING));
        assertArrayEquals(png, written.toByteArray());
        assertEquals(0, shadowOf(resolver).getUpdateStatements().get(0).getContentValues().get(MediaColumns.IS_PENDING));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void beforeApi29ATakenNameMovesOnAndTheFileIsScanned() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        VRoidActivityTest.launch(new Intent());
        final File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "VRoid");
        directory.mkdirs();
        // An existing empty shot.png takes the first name, so the pattern should move on to
        // "shot1.png".
        new File(directory, "shot.png").createNewFile();

        assertTrue(Gallery.saveImage("shot%s.png", "image/png", png));
        final File saved = new File(directory, "shot1.png");
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        // The existing file must keep length 0, which proves that it was skipped and not
        // overwritten.
        assertEquals(0, new File(directory, "shot.png").length());
        // Exactly one path, the new file's, is expected to be scanned.
        assertEquals(Set.of(saved.toString()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void nothingIsSavedWithoutACurrentActivity() {
        // Without a current activity there is no context to save through, so saveImage is expected
        // to return false.
        UnityPlayer.currentActivity = null;
        assertFalse(Gallery.saveImage("shot%s.png", "image/png", png));
    }
}
