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
 * Draws one preshot thumbnail, cropped and scaled into the clip bounds.
 */
public class ThumbImageView extends ImageView {

	private NewByteArrayManager bam;
	Paint paint = new Paint();

	public ThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// We hacked our way through! Thumbimage should not even be drawn if we
		// skip out like this
		if (bam == null) {
			return;
		}

		List<int[]> pThumbs = bam.getPreshotThumbs();
		if (pThumbs.size() == 0) {
			return;
		}

		int[] thumbData;
		// When isFirst is true the last list entry is used; when false, which is the default, the
		// first entry is used.
		if (!isFirst) {
			thumbData = pThumbs.get(0); // depends whether we're using live
		} else {
			thumbData = pThumbs.get(pThumbs.size() - 1); // view or kept images
		}

		// thumbData must hold at least thumbWidth * thumbHeight pixels.
		Bitmap bMap = Bitmap.createBitmap(thumbData, bam.getThumbWidth(),
				bam.getThumbHeight(), Bitmap.Config.ARGB_8888);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			bMap = EffectLayer.RotateBitmap(bMap, 90);
		}

		// nHeight works out to the bitmap height, so cutPixel is (width - height) / 2. A 160x120
		// thumb gives 20, and source x 20..140 crops a centred 120x120 square; a turned 120x160
		// thumb gives -20, and source y 20..140 crops it.
		float ratio = bMap.getWidth() / (float) bMap.getHeight();
		float nWidth = bMap.getWidth();
		float nHeight = nWidth / ratio;
		float cutPixel = (bMap.getWidth() - nHeight) / 2;
		int cutX = Math.max(0, (int) cutPixel);
		int cutY = Math.max(0, (int) -cutPixel);

		canvas.drawBitmap(bMap, new Rect(cutX, cutY,
				bMap.getWidth() - cutX, bMap.getHeight() - cutY),
				canvas.getClipBounds(), paint);
	}

	public void setNewByteArrayManager(NewByteArrayManager bam) {
		this.bam = bam;
	}

	public void setIsFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}

	private boolean isFirst;
}
