package com.dravania.fastburstcamera.gif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes an animated GIF89a. Every frame gets its own 256-colour local table from a median cut
 * over every quality-th pixel, and its pixels are LZW-coded.
 */
public class AnimatedGifEncoder {
	private int width, height;
	private int sample = 10;
	private int delay; // hundredths of a second
	private int repeat = -1;
	private OutputStream out;
	private boolean firstFrame = true;
	private int bitAcc, bitCount, blockLen;
	private final byte[] block = new byte[255];

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public void setQuality(int quality) {
		sample = Math.max(1, quality);
	}

	public void setFrameRate(float fps) {
		delay = Math.round(100f / fps);
	}

	public void setDelay(int ms) {
		delay = ms / 10;
	}

	public void setRepeat(int iter) {
		repeat = iter;
	}

	public void start(OutputStream os) throws IOException {
		out = new BufferedOutputStream(os);
		out.write("GIF89a".getBytes("US-ASCII"));
	}

	public void addFrame(Bitmap frame) throws IOException {
		if (frame.getWidth() != width || frame.getHeight() != height) {
			frame = Bitmap.createScaledBitmap(frame, width, height, true);
		}
		int[] px = new int[width * height];
		frame.getPixels(px, 0, width, 0, 0, width, height);
		if (firstFrame) {
			// logical screen descriptor without a global table: every frame brings its own
			writeShort(width);
			writeShort(height);
			out.write(0x70);
			out.write(0);
			out.write(0);
			if (repeat >= 0) {
				out.write(new byte[] {0x21, (byte) 0xFF, 11});
				out.write("NETSCAPE2.0".getBytes("US-ASCII"));
				out.write(new byte[] {3, 1});
				writeShort(repeat);
				out.write(0);
			}
			firstFrame = false;
		}
		int[] palette = palette(px);
		out.write(new byte[] {0x21, (byte) 0xF9, 4, 0});
		writeShort(delay);
		out.write(new byte[] {0, 0, 0x2C});
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		out.write(0x87); // local table of 256 entries
		for (int i = 0; i < 256; i++) {
			int c = i < palette.length ? palette[i] : 0;
			out.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
		}
		writePixels(map(px, palette));
	}

	public void finish() throws IOException {
		out.write(0x3B);
		out.flush();
	}

	// Median cut: splits the box with the widest channel range at its median until 256 boxes
	// exist or none can be split; each colour is its box's average.
	private int[] palette(int[] px) {
		int n = (px.length + sample - 1) / sample;
		int[] s = new int[n];
		for (int i = 0; i < n; i++) {
			s[i] = px[i * sample] & 0xFFFFFF;
		}
		int[] lo = new int[256], hi = new int[256], range = new int[256], chan = new int[256];
		hi[0] = n;
		measure(s, 0, lo, hi, range, chan);
		int boxes = 1;
		while (boxes < 256) {
			int b = 0;
			for (int i = 1; i < boxes; i++) {
				if (range[i] > range[b]) {
					b = i;
				}
			}
			if (range[b] == 0) {
				break;
			}
			// rotating 0xRRGGBB puts the chosen channel on top, so a plain sort orders by it
			rotate(s, lo[b], hi[b], chan[b]);
			Arrays.sort(s, lo[b], hi[b]);
			rotate(s, lo[b], hi[b], (3 - chan[b]) % 3);
			int mid = (lo[b] + hi[b]) / 2;
			lo[boxes] = mid;
			hi[boxes] = hi[b];
			hi[b] = mid;
			measure(s, b, lo, hi, range, chan);
			measure(s, boxes++, lo, hi, range, chan);
		}
		int[] palette = new int[boxes];
		for (int b = 0; b < boxes; b++) {
			long r = 0, g = 0, bl = 0, cnt = hi[b] - lo[b];
			for (int i = lo[b]; i < hi[b]; i++) {
				r += s[i] >> 16;
				g += (s[i] >> 8) & 0xFF;
				bl += s[i] & 0xFF;
			}
			palette[b] = (int) (r / cnt << 16 | g / cnt << 8 | bl / cnt);
		}
		return palette;
	}

	private static void measure(int[] s, int b, int[] lo, int[] hi, int[] range, int[] chan) {
		int[] min = {255, 255, 255}, max = {0, 0, 0};
		for (int i = lo[b]; i < hi[b]; i++) {
			for (int c = 0; c < 3; c++) {
				int v = (s[i] >> (16 - 8 * c)) & 0xFF;
				min[c] = Math.min(min[c], v);
				max[c] = Math.max(max[c], v);
			}
		}
		range[b] = 0;
		for (int c = 0; c < 3; c++) {
			if (max[c] - min[c] > range[b]) {
				range[b] = max[c] - min[c];
				chan[b] = c;
			}
		}
	}

	private static void rotate(int[] s, int from, int to, int times) {
		for (int t = 0; t < times; t++) {
			for (int i = from; i < to; i++) {
				s[i] = (s[i] << 8 | s[i] >>> 16) & 0xFFFFFF;
			}
		}
	}

	// Nearest palette colour, cached per 6-bit-per-channel cell and found for the cell's centre.
	private static byte[] map(int[] px, int[] palette) {
		byte[] idx = new byte[px.length];
		int[] cache = new int[1 << 18];
		for (int i = 0; i < px.length; i++) {
			int key = (px[i] >> 6 & 0x3F000) | (px[i] >> 4 & 0xFC0) | (px[i] >> 2 & 0x3F);
			if (cache[key] == 0) {
				int r = (key >> 10 & 0xFC) | 2, g = (key >> 4 & 0xFC) | 2, b = (key << 2 & 0xFC) | 2;
				int best = 0, bestD = Integer.MAX_VALUE;
				for (int p = 0; p < palette.length; p++) {
					int dr = r - (palette[p] >> 16), dg = g - (palette[p] >> 8 & 0xFF), db = b - (palette[p] & 0xFF);
					int d = dr * dr + dg * dg + db * db;
					if (d < bestD) {
						bestD = d;
						best = p;
					}
				}
				cache[key] = best + 1;
			}
			idx[i] = (byte) (cache[key] - 1);
		}
		return idx;
	}

	// GIF LZW: 8-bit minimum code size, codes grow from 9 to 12 bits, a clear code restarts the
	// table once it holds 4096 codes, output in sub-blocks of up to 255 bytes.
	private void writePixels(byte[] idx) throws IOException {
		out.write(8);
		int[] keys = new int[8192], codes = new int[8192];
		Arrays.fill(keys, -1);
		int next = 258, bits = 9;
		emit(256, bits);
		int prefix = idx[0] & 0xFF;
		for (int i = 1; i < idx.length; i++) {
			int c = idx[i] & 0xFF, key = prefix << 8 | c, h = (key * 0x9E3779B1) >>> 19;
			while (keys[h] != -1 && keys[h] != key) {
				h = (h + 1) & 8191;
			}
			if (keys[h] == key) {
				prefix = codes[h];
				continue;
			}
			emit(prefix, bits);
			if (next < 4096) {
				keys[h] = key;
				codes[h] = next++;
				if (next > 1 << bits) {
					bits++;
				}
			} else {
				emit(256, bits);
				Arrays.fill(keys, -1);
				next = 258;
				bits = 9;
			}
			prefix = c;
		}
		emit(prefix, bits);
		// the decoder adds its entry for the last code too, which may widen the end code
		if (next == 1 << bits && bits < 12) {
			bits++;
		}
		emit(257, bits);
		if (bitCount > 0) {
			writeByte(bitAcc);
		}
		if (blockLen > 0) {
			out.write(blockLen);
			out.write(block, 0, blockLen);
		}
		out.write(0);
		bitAcc = bitCount = blockLen = 0;
	}

	private void emit(int code, int bits) throws IOException {
		bitAcc |= code << bitCount;
		bitCount += bits;
		while (bitCount >= 8) {
			writeByte(bitAcc & 0xFF);
			bitAcc >>>= 8;
			bitCount -= 8;
		}
	}

	private void writeByte(int b) throws IOException {
		block[blockLen++] = (byte) b;
		if (blockLen == 255) {
			out.write(255);
			out.write(block, 0, 255);
			blockLen = 0;
		}
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xFF);
		out.write(v >> 8 & 0xFF);
	}
}
