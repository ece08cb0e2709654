/*
 * Builds one composite image from every picture in a burst and shows it in a pinch-zoom view. The
 * first picture is the base. Each picture is aligned to it by finding where a 60-pixel block taken
 * at 20,20 of the base best matches, and is then merged pixel by pixel into a result bitmap. A
 * pixel is written when the aligned picture differs from the base more than the current result
 * does, so changes against the base build up. All decoding and merging happens inside onCreate.
 */
package com.dravania.fastburstcamera.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dravania.camera.Util;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.controls.PinchZoomImageView;
import com.dravania.fastburstcamera.core.PictureCorrection;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;

import java.util.List;

public class MultiExposureActivity extends Activity {
	private long burstId = -1;
	private PinchZoomImageView imageView = null;
	/**
	 * Side of the square block compared by getDiff; 60 means 3600 pixels per comparison.
	 */
	static int blockSize = 60;
	
	/**
	 * Sums absolute red, green and blue differences and ignores alpha: identical blocks give 0,
	 * and the maximum is 3600 * 765 = 2,754,000. Both blocks must lie inside their bitmaps, or
	 * getPixel throws IllegalArgumentException.
	 */
	private static long getDiff(Bitmap a, Bitmap b, int xaoff, int yaoff, int xboff, int yboff) {
		long diff = 0;
		for (int y=0;y<blockSize;y++) {
			for (int x=0;x<blockSize;x++) {
				int pa = a.getPixel(xaoff+x, yaoff+y);
				int pb = b.getPixel(xboff+x, yboff+y);
				int ra = (pa&0x00FF0000)>>16;
				int rb = (pb&0x00FF0000)>>16;
				int ga = (pa&0x0000FF00)>>8;
				int gb = (pb&0x0000FF00)>>8;
				int ba = (pa&0x000000FF);
				int bb = (pb&0x000000FF);
				diff += Math.abs(ra-rb)+Math.abs(ga-gb)+Math.abs(ba-bb);
			}
		}
		return diff;
	}
		
	/**
	 * Tries 400 nudges from -10 to 9 on each axis for b's block. Strict < keeps the unnudged
	 * origin on ties. x and y are the block's top-left in b, so they range from 10 to 29, and b
	 * must be at least 89 pixels on each side. For example, a best nudge of (3,-2) gives x 23 and
	 * y 18.
	 */
	private static PictureCorrection findCorrection(Bitmap a, Bitmap b) {
		long originoffset = getDiff(a, b, 20, 20, 20, 20);
		long min = originoffset;
		PictureCorrection result = new PictureCorrection();
		result.x = 20;
		result.y = 20;
		result.diff = min;
		for (int blockNudgeX = -10; blockNudgeX < 10; blockNudgeX++) {
			for (int blockNudgeY = -10; blockNudgeY < 10; blockNudgeY++) {
				int aoffX = 20;
				int aoffY=20;
				int boffX=20+blockNudgeX;
				int boffY=20+blockNudgeY;
				long diff = getDiff(a,b,aoffX, aoffY, boffX, boffY);
				if (diff<min) {
					min = diff;
					result = new PictureCorrection();
					result.x = boffX;
					result.y = boffY;
					result.diff = diff;
				}
			}
		}
		return result;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        
        
        // Set highest possible UI brightness
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(attrs);

        BurstDatabaseHelper dbHelper = new BurstDatabaseHelper(this);
		setContentView(R.layout.viewcollage);    
		imageView = (PinchZoomImageView) findViewById(R.id.zoomimage);
		
		Intent intent = getIntent();
		burstId = intent.getLongExtra("burstid", -1);
	
		List<Picture> pictures = dbHelper.getPicturesInBurst(burstId);
		int count=1;
		Bitmap previousBitmap = null;
		Bitmap result = null;
		Bitmap baseImage = null;
		// previousBitmap is null only on the first pass, so only the first picture creates the
		// mutable, same-size result and the base image.
		for(Picture p : pictures) {
			Log.i("insta", "Multiexposure " +count + " of " + pictures.size());
			count++;
			Bitmap bitmap = Util.getRotatedBitmap(p.getPath());
			if (previousBitmap==null) {
				result = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				baseImage = Util.getRotatedBitmap(p.getPath());
			}
			
			previousBitmap = bitmap;
		}
		
		count=1;
		boolean first = true;
		// The first picture is also merged here: its block matches itself at nudge 0 with diff 0,
		// so it is copied in place.
		for(Picture p : pictures) {
			Log.i("insta", "Multiexposure phase2 " +count + " of " + pictures.size());
			count++;
			Bitmap bitmap = Util.getRotatedBitmap(p.getPath());
				PictureCorrection correction = findCorrection(baseImage, bitmap);
				
				// Loops over this picture's size while reading baseImage and result at the same
				// x,y, so each picture is expected to be no larger than the first.
				for (int y=0;y<bitmap.getHeight();y++) {
					for (int x=0;x<bitmap.getWidth();x++) {
						int sourcePixel = baseImage.getPixel(x, y);
						int destPixel = result.getPixel(x, y);
						// The correction is the block's position in this picture, found against
						// the base block at 20,20, so with no movement (20,20) pixels are read in
						// place; positions outside the picture are skipped.
						int srcx = x+correction.x-20;
						int srcy = y+correction.y-20;
						// With correction 23,18, srcx = x+3 and srcy = y-2, so rows 0 and 1 are
						// skipped.
						if (srcx>=0&&srcx<bitmap.getWidth()&&srcy>=0&&srcy<bitmap.getHeight()) {
							int p2 = bitmap.getPixel(srcx, srcy);
							int r1 = (p2&0x00FF0000)>>16;
							int g1 = (p2&0x0000FF00)>>8;
							int b1 = p2&0x000000FF;
							int r0 = (sourcePixel&0x00FF0000)>>16;
							int g0 = (sourcePixel&0x0000FF00)>>8;
							int b0 = sourcePixel&0x000000FF;
							int r2 = (destPixel&0x00FF0000)>>16;
							int g2 = (destPixel&0x0000FF00)>>8;
							int b2 = destPixel&0x000000FF;
							// diffOld is the new picture against the base; diffNew is the current
							// result against the base.
							int diffOld = Math.abs(r0-r1)+Math.abs(g0-g1)+Math.abs(b0-b1);
							int diffNew = Math.abs(r0-r2)+Math.abs(g0-g2)+Math.abs(b0-b2);
							// Example: base red 100, result 100, new 200 gives 100 > 0, so the
							// pixel becomes (200+100)/2 = 150. A later red of 100 gives 0 > 50, so
							// 150 stays.
							if (first || diffOld>diffNew) {
								// Averages with the current result; the first picture is written as
								// it is, since the new bitmap holds nothing yet.
								int outr = first ? r1 : ((r1*1+r2)/2);
								int outg = first ? g1 : ((g1*1+g2)/2);
								int outb = first ? b1 : ((b1*1+b2)/2);
								int aval = 0xFF;
								// Packs the colour as opaque ARGB.
								result.setPixel(x, y, outb + (outg<<8) + (outr<<16) + ((aval)<<24));
							}
						}
					}
				}
				
			first=false;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        imageView.setImage(result, dm.widthPixels, dm.heightPixels);

    }    
}
