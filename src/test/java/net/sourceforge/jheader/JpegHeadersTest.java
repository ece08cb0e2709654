/*
 * Writes four EXIF tags into a fresh 16x8 JPEG through JpegHeaders and saves it in place. It reads
 * the tags back with Android's ExifInterface, then checks that the image still decodes and that
 * the folder holds only the original file.
 */
package net.sourceforge.jheader;

import static com.dravania.fastburstcamera.Fixtures.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JpegHeadersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedTagsReadBackWithoutBackup() throws Exception {
        String path = jpeg(tmp.newFile("p.jpg"), 16, 8, 0);
        JpegHeaders headers = new JpegHeaders(path);
        // convertToExif comes before getApp1Header, so the tags below have an APP1 header to go
        // into.
        headers.convertToExif();
        App1Header app1 = headers.getApp1Header();
        app1.setValue(new TagValue(App1Header.Tag.DATETIME, "2020:01:02 03:04:05"));
        app1.setValue(new TagValue(App1Header.Tag.ORIENTATION, Integer.valueOf(ExifInterface.ORIENTATION_ROTATE_90)));
        app1.setValue(new TagValue(App1Header.Tag.MAKE, "maker"));
        // 5 ms must be the fraction "005", not "5" (half a second)
        app1.setValue(new TagValue(App1Header.Tag.SUBSECTIMEORIGINAL, Long.valueOf(5)));
        headers.save(false);

        ExifInterface exif = new ExifInterface(path);
        assertEquals("2020:01:02 03:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("maker", exif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("005", exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL));
        // Decoding the file checks that rewriting the headers left the image data readable.
        assertNotNull(BitmapFactory.decodeFile(path));
        // Listing the temporary folder checks that save(false) left no second file beside p.jpg.
        assertArrayEquals(new String[] {"p.jpg"}, tmp.getRoot().list());
    }
}
