/*
 * Frames each collage cell with a film-strip drawable and writes the picture's caption along its
 * bottom edge.
 */
package com.dravania.fastburstcamera.collage.effects;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.dravania.fastburstcamera.R;

public class FilmStripEffect implements Effect {
	private Drawable filmstrip;
	Drawable filmstripTall;
	private Resources res;
	
	@Override
	public void initEffect(Resources res) {
		this.res = res;
		filmstrip = res.getDrawable(R.drawable.filmstrip_1000);
		filmstripTall = res.getDrawable(R.drawable.filmstrip_1000_tall);
	}


	@Override
	public void applyEffect(Canvas c, Rect position, String caption) {
		
		// Cells wider than tall get the landscape strip; square and tall cells get the tall one.
		if(position.width() > position.height()) {
			filmstrip.setBounds(position);
			filmstrip.draw(c);
		} else {
			filmstripTall.setBounds(position);
			filmstripTall.draw(c);
		}
		
		Paint p = new Paint();
		// Integer division: a 500 px tall cell gets 20 px text, and cells under 25 px get size 0.
		p.setTextSize(position.height() / 25);
		p.setColor(Color.DKGRAY);
		p.setTypeface(Typeface.SERIF);
		// The cell's bottom is the text baseline, 10 px in from its left edge.
		c.drawText(caption, position.left + 10, position.bottom, p);
	}

	@Override
	public void destroyEffect() {
		
	}


	@Override
	public int getIconId() {
		return R.drawable.ic_menu_filmstrip;
	}


	@Override
	public String getName() {
		return "Film strip";
	}

}
