/*
 * Tests the app's content provider. Reads go through the content resolver, which returns the bytes
 * and the openable columns for user_guide.pdf from the files directory. Refused requests are made
 * directly on a provider instance built by Robolectric, and each kind of refusal throws its own
 * exception type.
 */
package net.soldetix.dart.content;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import net.soldetix.dart.AppTest;
import net.soldetix.dart.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class FileProviderTest extends AppTest {
    @Test
    public void theUserGuideIsServedToAViewer() throws Exception {
        // The content "%PDF-1.4" is 8 bytes, which is the SIZE expected below.
        Util.writeAllText(new File(app.getFilesDir(), "user_guide.pdf"), "%PDF-1.4");
        Uri uri = Uri.parse(FileProvider.CONTENT_URI + "user_guide.pdf");
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("%PDF-1.4", new String(in.readAllBytes()));
        }
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("user_guide.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(8, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void otherFilesPathsOutsideAndBadModesAreRefused() throws Exception {
        Util.writeAllText(new File(app.getFilesDir(), "user_guide.pdf"), "%PDF-1.4");
        Util.writeAllText(new File(app.getFilesDir(), "other.pdf"), "%PDF-1.4");
        FileProvider provider = Robolectric.setupContentProvider(FileProvider.class);
        // other.pdf exists in the same directory yet is still refused with FileNotFoundException,
        // so only user_guide.pdf is served.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(Uri.parse(FileProvider.CONTENT_URI + "other.pdf"), "r"));
        // A "../" path gets a SecurityException rather than a not-found error.
        assertThrows(SecurityException.class, () -> provider.openFile(Uri.parse(FileProvider.CONTENT_URI + "../user_guide.pdf"), "r"));
        // The unknown mode "x" is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> provider.openFile(Uri.parse(FileProvider.CONTENT_URI + "user_guide.pdf"), "x"));
        // Deletion through the provider is unsupported.
        assertThrows(UnsupportedOperationException.class, () -> provider.delete(FileProvider.CONTENT_URI, null, null));
    }
}
