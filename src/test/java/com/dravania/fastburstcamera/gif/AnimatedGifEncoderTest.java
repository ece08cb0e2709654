/*
 * Encodes three 20x10 frames into memory and decodes them again with the Java image I/O GIF
 * reader. It then checks the header and trailer, the looping block, the frame count, the first
 * frame's delay and every frame's pixels.
 */
package com.dravania.fastburstcamera.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

@RunWith(RobolectricTestRunner.class)
public class AnimatedGifEncoderTest {

    @Test
    public void writesLoopingGifThatDecodesToTheFrames() throws Exception {
        int[] colours = {0xFFC81E3C, 0xFF1EB450, 0xFF3250DC};
        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
        encoder.setSize(20, 10);
        encoder.setQuality(10);
        encoder.setFrameRate(30L);
        encoder.setDelay(250); // called after the frame rate, as the activity does, so it wins
        encoder.setRepeat(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.start(out);
        // frame i is colour i on the left half and the next colour on the right, so every
        // palette needs a split and every row two codes
        int[][] frames = new int[3][200];
        for (int i = 0; i < 3; i++) {
            for (int p = 0; p < 200; p++) {
                // p % 20 / 10 is 0 for columns 0-9 and 1 for columns 10-19; for frame 1, column 12
                // takes colours[(1 + 1) % 3], the third colour.
                frames[i][p] = colours[(i + p % 20 / 10) % 3];
            }
            encoder.addFrame(Bitmap.createBitmap(frames[i], 20, 10, Bitmap.Config.ARGB_8888));
        }
        encoder.finish();

        byte[] gif = out.toByteArray();
        // ISO-8859-1 maps each byte to one char, so the string checks below match raw bytes.
        String text = new String(gif, "ISO-8859-1");
        assertTrue(text.startsWith("GIF89a") && text.endsWith(";"));
        // After the application name come a sub-block length of 3, a sub-block id of 1, and a
        // two-byte little-endian loop count of 0 from setRepeat(0), which means loop forever.
        assertTrue(text.contains("NETSCAPE2.0\3\1\0\0"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        assertEquals(3, reader.getNumImages(true));
        IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
        // GIF delays are in hundredths of a second, so 250 ms is stored as 25.
        assertEquals("25", ((IIOMetadataNode) meta.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime"));
        for (int i = 0; i < 3; i++) {
            BufferedImage frame = reader.read(i);
            assertEquals(20, frame.getWidth());
            // Exact equality needs each two-colour frame to come back with no colour shift from
            // palette reduction.
            assertArrayEquals(frames[i], frame.getRGB(0, 0, 20, 10, null, 0, 20));
        }
    }
}
