package com.dravania.fastburstcamera.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dravania.camera.controls.EffectLayer;
import com.dravania.camera.memory.NewByteArrayManager;

import java.util.List;

/**
 * Shows all thumbs right aligned in resize mode
 */
public class ThumbListImageView extends ImageView {

	private NewByteArrayManager bam;
	Paint paint = new Paint();

	public ThumbListImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// bam must be set before the first draw, because unlike ThumbImageView this view has no
		// null check.
		List<int[]> pThumbs = bam.getPreshotThumbs();
		if (pThumbs.size() == 0) {
			return;
		}

		int[] thumbData;

		// resize about 10 images
		final int RESIZED_IMAGES = 10;
		// Each thumb adds 10/n to nextVal and is drawn once nextVal reaches 1. With 40 thumbs add
		// is 0.25, so every fourth thumb is drawn; with 10 or fewer, every thumb is drawn.
		float add = RESIZED_IMAGES/(float)pThumbs.size();
		float nextVal = 0;
		
		// In portrait the thumbs are turned, so each is as wide as a thumb is high.
		int thumbWidth = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? bam.getThumbHeight() : bam.getThumbWidth();
		
		// Draw preshot thumbs, right aligned
		for (int i = pThumbs.size() - 1; i >= 0; i--) {
			thumbData = pThumbs.get(i);
			// Display only about RESIZED_IMAGES of the thumb-images
			nextVal += add;
			if (nextVal < 1) {
				continue;
			} else {
				nextVal -= 1;
			}
			Bitmap bMap = Bitmap.createBitmap(thumbData, bam.getThumbWidth(),
					bam.getThumbHeight(), Bitmap.Config.ARGB_8888);

			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				bMap = EffectLayer.RotateBitmap(bMap, 90);
			}

			// NO resize
			final Rect src = null;
			// Thumbs are laid right to left at their own size, and thumbWidth grows by each drawn
			// width. For 160x120 landscape thumbs the first covers right-160..right and the next
			// right-320..right-160.
			final Rect dst = new Rect(canvas.getClipBounds().right-thumbWidth, 0,
					canvas.getClipBounds().right-thumbWidth+bMap.getWidth(), bMap.getHeight());
									
			canvas.drawBitmap(bMap, src, dst, paint);
			
			thumbWidth += bMap.getWidth();
		}

	}

	public void setNewByteArrayManager(NewByteArrayManager bam) {
		this.bam = bam;
	}

}
