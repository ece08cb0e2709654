/*
 * Writes a fixed set of EXIF tags through a wrapped ExifInterface, naming each tag by its
 * ExifInterface attribute key. setValue only stages text in that object. The file changes only
 * when the wrapper's saveAttributes runs, which JpegHeaders.save does.
 */
package net.sourceforge.jheader;

import android.media.ExifInterface;

import java.util.Locale;

public class App1Header {

    public enum Location {
        IFD0, EXIF
    }

    public enum Tag {
        UNKNOWN(0, Location.IFD0, null),
        IMAGEDESCRIPTION(0x010E, Location.IFD0, ExifInterface.TAG_IMAGE_DESCRIPTION),
        MAKE(0x010F, Location.IFD0, ExifInterface.TAG_MAKE),
        MODEL(0x0110, Location.IFD0, ExifInterface.TAG_MODEL),
        ORIENTATION(0x0112, Location.IFD0, ExifInterface.TAG_ORIENTATION),
        DATETIME(0x0132, Location.IFD0, ExifInterface.TAG_DATETIME),
        DATETIMEORIGINAL(0x9003, Location.EXIF, ExifInterface.TAG_DATETIME_ORIGINAL),
        DATETIMEDIGITIZED(0x9004, Location.EXIF, ExifInterface.TAG_DATETIME_DIGITIZED),
        SUBSECTIMEORIGINAL(0x9291, Location.EXIF, ExifInterface.TAG_SUBSEC_TIME_ORIGINAL),
        SUBSECTIMEDIGITIZED(0x9292, Location.EXIF, ExifInterface.TAG_SUBSEC_TIME_DIGITIZED);

        public final int id;
        public final int offset = 0;
        public final Location location;
        /**
         * The key setValue passes to ExifInterface; id and location are not read there.
         */
        final String attribute;

        Tag(int id, Location location, String attribute) {
            this.id = id;
            this.location = location;
            this.attribute = attribute;
        }
    }

    private final ExifInterface exif;

    App1Header(ExifInterface exif) {
        this.exif = exif;
    }

    public void setValue(TagValue value) {
        // Other tags are written as plain text, so an orientation of 6 becomes "6".
        String text = String.valueOf(value.value);
        // SubSecTime is text read as a decimal fraction, so 5 ms must be "005", not "5" (0.5 s).
        if (value.tag == Tag.SUBSECTIMEORIGINAL || value.tag == Tag.SUBSECTIMEDIGITIZED) {
            // %03d pads to three digits: 5 becomes "005" and 42 "042", while 1234 keeps all four.
            // The value must be an integral type, or format throws.
            text = String.format(Locale.US, "%03d", value.value);
        }
        exif.setAttribute(value.tag.attribute, text);
    }
}
