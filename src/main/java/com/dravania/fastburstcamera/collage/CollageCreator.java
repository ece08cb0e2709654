/*
 * Lists the grid layouts a set of pictures can fill and renders one into a single collage bitmap.
 * createFull takes an evenly spread subset, reads the cell size from the first picture that
 * decodes, draws matching pictures into successive layout cells with the chosen effect, and adds a
 * watermark. Any failure retries the whole pass at a smaller scale.
 */
package com.dravania.fastburstcamera.collage;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.dravania.camera.Util;
import com.dravania.fastburstcamera.collage.effects.Effect;
import com.dravania.fastburstcamera.collage.layout.CollageLayout;
import com.dravania.fastburstcamera.collage.layout.GridCollageLayout;
import com.dravania.fastburstcamera.collage.layout.ImageSize;
import com.dravania.fastburstcamera.collage.layout.PicturePosition;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CollageCreator {

	private List<Picture> pictures;
	private List<Effect> effects;

	public CollageCreator(List<Picture> pictures) {
		super();
		this.pictures = pictures;
		
		effects = new ArrayList<Effect>();
		layouts = new ArrayList<CollageLayout>();
		
		// Adds every grid from 1x1 to 6x6 whose cells the picture count can fill; with 6 pictures
		// that includes 2x3 and 3x2 but not 3x3.
		for (int i = 1; i < 7; i++) {
			for (int j = 1; j < 7; j++) {
				if(pictures.size() >= i * j)
					layouts.add(new GridCollageLayout(i, j, 10));
			}
		}
		
		// Next come layouts with fixed columns and open rows, for 1 to 10 columns but never more
		// than the picture count; the loop below does the same for rows.
		for (int i = 1; i < 11; i++) {
			if(pictures.size() >= i)
				layouts.add(new GridCollageLayout(i, -1, 10));
		}
			
		for (int i = 1; i < 11; i++) {
			if(pictures.size() >= i)
				layouts.add(new GridCollageLayout(-1, i, 10));
		}
			
	}
	
	private List<CollageLayout> layouts;

	
	public List<CollageLayout> getLayouts() {
		return layouts;
	}
	
	/**
	 * Steps a float cursor by size/count and takes the element just before it: 10 pictures and
	 * size 4 give step 2.5 and indices 1, 4, 6 and 9.
	 */
	public static List<Picture> getSubset(List<Picture> pictures, int size) {
		float step = (float)pictures.size() / (float)size;
		List<Picture> res = new ArrayList<Picture>();
		
		float next = 0;
		for(int i=0; i<size; i++) {
			next += step;
			res.add(pictures.get((int)Math.floor(next) - 1));
		}
		
		return res;
	}
	
	
	public Bitmap createFull(Resources res, CollageLayout collageLayout, Effect effect, Activity act) {
		
		int picNumber = collageLayout.calcPicturesNeeded(pictures.size());
		List<Picture> picturesSubset = getSubset(pictures, picNumber);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS");
		
		// Percentage passed to the layout; each failure lowers it by 10, so tries run at 50, 40
		// and 30.
		int scale = 50;
		Bitmap resultBitmap = null;
		
		System.gc();
		
		// The size comes from the first picture that decodes; those that don't are skipped below.
		Bitmap checkBitmap = null;
		for (int i = 0; checkBitmap == null && i < picturesSubset.size(); i++)
			checkBitmap = Util.getRotatedBitmap(picturesSubset.get(i).getPath());
		
		int w = checkBitmap.getWidth();
		int h = checkBitmap.getHeight();
		
		checkBitmap.recycle();
		
		
		
		while(scale >= 30) {
			try {
				collageLayout.initLayout(w, h, scale);
				collageLayout.prepareForPictures(picturesSubset.size());
				
				ImageSize imageSize = collageLayout.getFullImageSize();
				
				resultBitmap = Bitmap.createBitmap(imageSize.getX(), imageSize.getY(), Bitmap.Config.ARGB_8888);
	
				Canvas c = new Canvas(resultBitmap);
				
				effects.clear();
				effect.initEffect(res);
				effects.add(effect);
				
				for(Picture p: picturesSubset) {
					Bitmap b = Util.getRotatedBitmap(p.getPath());
					
					// Only pictures the same size as the first take a cell, so a skipped one
					// leaves its cell to the next; each decoded bitmap is recycled either way.
					if(b != null && b.getHeight() == h && b.getWidth() == w) {
						PicturePosition pp = collageLayout.nextPicturePosition();
						c.drawBitmap(b, null, pp.getPosition(), null);
						
						for(Effect e: effects) {
							e.applyEffect(c, pp.getPosition(), sdf.format(p.getTimestamp()));
						}
					}
					
					if(b != null) {
						b.recycle();
					}
				}
				
				Util.applyWatermark(act, c, imageSize.getX(), imageSize.getY(), ((FastBurstCameraApplication)act.getApplication()).isLiteVersion());
				
				return resultBitmap;
				
			} catch (Throwable e) {
				// Throwable is caught so an OutOfMemoryError from a large bitmap also leads to a
				// smaller retry.
				Log.i("insta", "could not create bitmap --scaling down");
				scale -= 10;
				System.gc();
			}
		}
		
		return null;
		
	}
	
	public Bitmap createPreview() {
		
		
		return null;
	}
}
