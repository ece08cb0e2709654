package net.sourceforge.jheader;

import android.media.ExifInterface;

import com.dravania.camera.Util;

import java.io.File;
import java.io.IOException;

public class JpegHeaders {
    private final String path;
    private final ExifInterface exif;
    private App1Header app1Header;

    public JpegHeaders(String path) throws IOException {
        this.path = path;
        exif = new ExifInterface(path);
    }

    // ExifInterface writes an APP1 (EXIF) segment on save whether the file had one or only a
    // JFIF APP0, so the conversion only needs the header to edit.
    public void convertToExif() {
        app1Header = new App1Header(exif);
    }

    public App1Header getApp1Header() {
        return app1Header;
    }

    public void save(boolean keepBackup) throws IOException {
        if (keepBackup) {
            Util.copyFile(new File(path), new File(path + ".bak"));
        }
        exif.saveAttributes();
    }

    // Loads the header classes ahead of the first save.
    public static void preheat() {
        App1Header.Tag.values();
    }
}
