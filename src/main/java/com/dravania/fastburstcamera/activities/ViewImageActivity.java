/*
 * Keeps the pictures of one burst and the position of the one on screen, starting from the picture
 * whose id the intent carries. The previous and next buttons move that position within bounds.
 * Share, open and keep-one all act on the current picture. Keep-one passes a callback that reads
 * the burst again from the database.
 */
package com.dravania.fastburstcamera.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dravania.camera.Util;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.helper.CleanupHelper;
import com.dravania.fastburstcamera.activities.helper.ShareHelper;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.receivers.PhotoPickedReceiver;

import java.io.File;
import java.util.List;

/**
 * Shows one picture of a burst, given by the "pictureid" extra, with previous/next through the
 * burst. With the "pickmode" extra it also offers the picture to the caller.
 */
public class ViewImageActivity extends TrackedActivity {
	private BurstDatabaseHelper helper;
	private ImageView imageView;
	private List<Picture> pictures;
	private int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewimage);
		helper = new BurstDatabaseHelper(this);
		imageView = (ImageView) findViewById(R.id.image);
		// Runs before any button is wired, so pictures and index are set by the time a click
		// handler reads them.
		loadBurst(helper.getPicture(getIntent().getLongExtra("pictureid", -1)));

		findViewById(R.id.prevbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bounds checks keep index within 0..size-1, so pictures.get(index) in the
				// other handlers stays in range.
				if (index > 0)
					show(index - 1);
			}
		});
		findViewById(R.id.nextbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (index < pictures.size() - 1)
					show(index + 1);
			}
		});
		findViewById(R.id.sharebutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShareHelper.launchShareSinglePicture(ViewImageActivity.this, pictures.get(index));
			}
		});
		findViewById(R.id.openbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShareHelper.launchOpenSinglePicture(ViewImageActivity.this, pictures.get(index));
			}
		});
		findViewById(R.id.keeponebutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Picture picture = pictures.get(index);
				CleanupHelper.showKeepOnePictureDialog(ViewImageActivity.this, picture.getBurstId(), picture.getId(),
						new Runnable() {
							public void run() {
								// Reloads by the kept picture's burst and id, so index is found
								// again in the new list rather than reused from the old one.
								loadBurst(picture);
							}
						});
			}
		});

		View useButton = findViewById(R.id.usebutton);
		if (getIntent().getBooleanExtra("pickmode", false)) {
			useButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ViewImageActivity.this, PhotoPickedReceiver.class);
					// The receiver gets the picture as a file URI string built from its path.
					intent.putExtra("photouri", Uri.fromFile(new File(pictures.get(index).getPath())).toString());
					sendBroadcast(intent);
					finish();
				}
			});
		} else {
			// Outside pick mode the use button takes no space in the layout.
			useButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the burst's pictures again and shows the given one.
	 */
	private void loadBurst(Picture picture) {
		// Each call replaces the whole list; if no entry has the picture's id, show is not called
		// and index keeps its earlier value.
		pictures = helper.getPicturesInBurst(picture.getBurstId());
		for (int i = 0; i < pictures.size(); i++) {
			// The loop does not stop at a match, so if an id appeared twice the last one would be
			// shown.
			if (pictures.get(i).getId() == picture.getId())
				show(i);
		}
	}

	private void show(int i) {
		index = i;
		// Decodes the file again on each move; getRotatedBitmap turns it by its EXIF orientation
		// and returns null for a missing file, which leaves the view empty.
		imageView.setImageBitmap(Util.getRotatedBitmap(pictures.get(i).getPath()));
	}
}
