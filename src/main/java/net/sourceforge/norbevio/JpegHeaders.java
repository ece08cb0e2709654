package net.sourceforge.norbevio;

import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
            InputStream in = new FileInputStream(path);
            OutputStream out = new FileOutputStream(path + ".bak");
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        }
        exif.saveAttributes();
    }

    // Loads the header classes ahead of the first save.
    public static void preheat() {
        App1Header.Tag.values();
    }
}
