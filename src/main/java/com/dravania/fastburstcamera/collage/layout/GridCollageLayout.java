/*
 * Arranges same-sized pictures in a grid with fixed spacing, where either dimension may be -1 and
 * derived from the picture count. cols and rows are set by prepareForPictures, which must follow
 * initLayout and precede nextPicturePosition or getFullImageSize. Cells are handed out row by row
 * from a cursor that initLayout resets.
 */
package com.dravania.fastburstcamera.collage.layout;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravania.camera.Util;

public class GridCollageLayout implements CollageLayout {

	private int icols;
	private int irows;

	private int cols;
	private int rows;

	private int pictureHeight;
	private int pictureWidth;

	private int scale;
	private int cRow;
	private int cCol;
	private int spacing;

	public GridCollageLayout(int cols, int rows, int spacing) {
		super();
		this.icols = cols;
		this.irows = rows;

		cRow = 0;
		cCol = 0;

		this.spacing = spacing;

	}

	@Override
	public void initLayout(int pictureWidth, int pictureHeight, int scale) {
		this.pictureHeight = pictureHeight;
		this.pictureWidth = pictureWidth;
		this.scale = scale;

		cRow = 0;
		cCol = 0;
	}

	@Override
	public PicturePosition nextPicturePosition() {

		// Cell rect before scaling: with 100 px pictures and 10 px spacing, column 0 spans 10 to
		// 110 and column 1 spans 120 to 220.
		Rect r = new Rect(cCol * pictureWidth + (cCol + 1) * spacing, cRow
				* pictureHeight + (cRow + 1) * spacing, (cCol + 1)
				* pictureWidth + (cCol + 1) * spacing, (cRow + 1)
				* pictureHeight + (cRow + 1) * spacing);

		r = Util.scaleRect(r, scale);

		PicturePosition pp = new PicturePosition(r);

		

		cCol++;
		if (cCol >= cols) {
			cCol = 0;
			cRow++;

		}
		return pp;

	}

	@Override
	public ImageSize getFullImageSize() {
		ImageSize ret = new ImageSize(pictureWidth * cols + (cols + 1) * spacing, pictureHeight * rows + (rows + 1) * spacing);
		// Scaled as a percentage in integer math: 2 columns of 100 px with 10 px spacing give 230,
		// or 115 at scale 50.
		return new ImageSize(ret.getX() * scale / 100, ret.getY() * scale / 100);
	}

	@Override
	public int prepareForPictures(int pictureNum) {

		if (icols > -1 && irows > -1) {
			cols = icols;
			rows = irows;
			if(pictureNum < cols * rows)
				return -1;
		}

		if(icols == -1) {
			if(pictureNum < irows)
				return -1;
			rows = irows;
			// Open columns take whole multiples only: 7 pictures in 3 rows give 2 columns, placing
			// 6.
			cols = pictureNum / irows;
		}
		
		if(irows == -1) {
			if(pictureNum < icols)
				return -1;
			cols = icols;
			rows = pictureNum / icols;
		}

		return cols * rows;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only constructor arguments are written, so an unparcelled layout needs initLayout and
		// prepareForPictures again.
		dest.writeInt(icols);
		dest.writeInt(irows);
		dest.writeInt(spacing);
	}

	public static final Parcelable.Creator<GridCollageLayout> CREATOR = new Parcelable.Creator<GridCollageLayout>() {
		public GridCollageLayout createFromParcel(Parcel in) {
			return new GridCollageLayout(in);
		}

		public GridCollageLayout[] newArray(int size) {
			return new GridCollageLayout[size];
		}
	};

	private GridCollageLayout(Parcel in) {
		icols = in.readInt();
		irows = in.readInt();
		spacing = in.readInt();
	}

	@Override
	public int calcPicturesNeeded(int pictureNum) {
		if(irows == -1) {
			return pictureNum - (pictureNum % icols);
		} else if(icols == -1) {
			return pictureNum - (pictureNum % irows);
		} else {
			return icols * irows;
		}
	}

	@Override
	public String getStringDescription() {
		if(icols == -1) {
			return irows + " rows";
		} else if(irows == -1) {
			return icols + " cols";
		} else {
			return icols + "x" + irows;
		}
	}

}
