/*
 * Deletes pictures, bursts, collages and GIF animations from the filesystem, from the MediaStore
 * image gallery and from the burst database, and reconciles database rows against files that have
 * gone missing from disk. Each instance method opens its own BurstDatabaseHelper, so no database
 * state is shared between calls, and removeBurst and keepOneFromBurst both route every picture
 * through removePicture so the same cleanup order applies everywhere. The static dialog methods
 * ask the user to confirm, then build a fresh CleanupHelper from the dialog's context, call the
 * matching removal method and finally run the optional whenDone callback so the caller can refresh
 * its views.
 */
package com.dravania.fastburstcamera.activities.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.controls.RangeDialogChangeListener;
import com.dravania.fastburstcamera.controls.RangeDialogHelper;
import com.dravania.fastburstcamera.controls.RangeDialogResultListener;
import com.dravania.fastburstcamera.db.dao.Burst;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Collage;
import com.dravania.fastburstcamera.db.dao.GifAnimation;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.File;
import java.util.List;

/**
 * class includes logic to perform cleanup
 * 
 */
public class CleanupHelper {
	/**
	 * Used for the content resolver, for every BurstDatabaseHelper, and cast to
	 * FastBurstCameraApplication in cleanupBurst, so it must belong to that application.
	 */
	private Context	context;

	public CleanupHelper(Context context) {
		this.context = context;
	}

	/**
	 * Finds every gallery row whose DATA column ends with path, because the LIKE pattern is "%" +
	 * path; for example "/b.jpg" also matches "/storage/a/b.jpg". Each matching row is then
	 * deleted by its _ID, and a failed delete is logged without stopping the loop.
	 */
	public void removeImageInGallery(final String path) {
		// remove matching entries from gallery
		final String[] projection = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID };

		final Cursor cursor = context.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.ImageColumns.DATA + " like ? ", new String[] { "%" + path }, null);
		while (cursor.moveToNext()) {
			try {
				// Index 1 is _ID because of the order of the projection array above.
				context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns._ID + " like ?", new String[] { cursor.getString(1) });
			} catch (final Exception ex) {
				Log.e("insta", "failed to delete " + path, ex);
			}
		}
		cursor.close();
	}

	/**
	 * cleanup the burst with given id by checking if files exists on disk
	 * 
	 * @param burstId id of burst to cleanup
	 * @return true if burst was deleted
	 */
	public boolean cleanupBurst(long burstId) {
		// Without mounted external storage every File.exists check would fail, so every picture
		// and burst would be deleted; returning false leaves the database untouched.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		// Records whether any picture row was dropped, so the list is re-read only when it could
		// have changed.
		boolean modified = false;

		BurstDatabaseHelper helper = new BurstDatabaseHelper(context);
		List<Picture> pictures = helper.getPicturesInBurst(burstId);
		for (Picture picture : pictures) {
			if (!new File(picture.getPath()).exists()) {
				// remove from database
				helper.deletePicture(picture.getId());
				modified = true;
				Log.i("insta", "deleting picture#" + picture.getId());

				// cleanup from filesystem
				final FastBurstCameraApplication app = (FastBurstCameraApplication) context.getApplicationContext();
				app.checkIfDeleted(picture.getPath());
			}
		}

		if (modified) {
			// Re-reading makes the size check below count only the pictures that are still in the
			// database.
			pictures = helper.getPicturesInBurst(burstId);
		}

		// Any burst left with no pictures is deleted, whether it emptied just now or was already
		// empty. For example, a burst of 3 pictures whose 3 files are all missing reloads as 0
		// pictures, and the method returns true.
		if (pictures.size() == 0) {
			// delete entire burst
			helper.deleteBurst(burstId);
			Log.i("insta", "deleting burst#" + burstId);
			return true;
		}
		return false;
	}

	/**
	 * cleanup all bursts whose pictures no longer exist
	 */
	public void cleanup(CleanupProgressCallback callback) {
		// The return value of cleanupBurst is ignored, and the callback runs after each burst with
		// a 1-based step. For 4 bursts it reports (1,4), (2,4), (3,4), (4,4). An empty burst list
		// never calls the callback.
		BurstDatabaseHelper helper = new BurstDatabaseHelper(context);
		List<Burst> bursts = helper.getBursts();
		long index = 0;
		for (Burst burst : bursts) {
			cleanupBurst(burst.getId());
			index++;
			callback.onProgress(index, bursts.size());
		}
	}

	/**
	 * The picture row is read first because its path drives the gallery query and the file
	 * deletes. After that the order is gallery, image file, thumbnail (path plus ".tmb", e.g.
	 * "p.jpg.tmb"), then the database row. An unknown id does nothing.
	 */
	public void removePicture(long pictureId) {
		BurstDatabaseHelper helper = new BurstDatabaseHelper(context);
		// get picture
		final Picture picture = helper.getPicture(pictureId);

		if (picture != null) {
			// remove from gallery
			removeImageInGallery(picture.getPath());

			// delete file
			final File pictureFile = new File(picture.getPath());
			if (pictureFile.exists()) {
				// The result of delete is ignored, so the database row is removed even if the file
				// stays on disk.
				pictureFile.delete();
			}

			// delete tmb
			final File tmbPictureFile = new File(picture.getPath() + ".tmb");
			if (tmbPictureFile.exists()) {
				tmbPictureFile.delete();
			}

			// remove from database
			helper.deletePicture(pictureId);
		}
	}

	/**
	 * delete all pictures but the one with given id
	 * 
	 * @param burstId
	 * @param keepPictureId
	 */
	protected void keepOneFromBurst(long burstId, long keepPictureId) {
		// Only runs if the burst row exists, and it keeps the burst row. If keepPictureId is not
		// in this burst, every picture is removed and the burst row is left with no pictures.
		BurstDatabaseHelper helper = new BurstDatabaseHelper(context);
		// get burst
		final Burst burst = helper.getBurst(burstId);

		if (burst != null) {
			for (Picture picture : helper.getPicturesInBurst(burstId)) {
				if (picture.getId() == keepPictureId) {
					continue;
				}
				removePicture(picture.getId());
			}
		}
	}

	/**
	 * deletes a burst from the database and filesystem
	 * 
	 * @param burstId
	 */
	public void removeBurst(long burstId) {
		// The burst row is deleted even when getBurst returns null; pictures are removed only when
		// the burst row was found.
		BurstDatabaseHelper helper = new BurstDatabaseHelper(context);
		// get burst
		final Burst burst = helper.getBurst(burstId);

		if (burst != null) {
			for (Picture picture : helper.getPicturesInBurst(burstId)) {
				removePicture(picture.getId());
			}
		}

		// from database
		helper.deleteBurst(burstId);
	}

	/**
	 * deletes a collage
	 * 
	 * @param collageId
	 */
	public void removeCollage(long collageId) {
		// Deletes the collage file and its ".tmb" thumbnail when the row exists, then drops the
		// row by id in every case.
		BurstDatabaseHelper helper = new BurstDatabaseHelper(context);
		// get collage
		final Collage collage = helper.getCollage(collageId);

		if (collage != null) {
			// delete file
			final File collageFile = new File(collage.getPath());
			if (collageFile.exists()) {
				collageFile.delete();
			}

			// delete tmb
			final File tmbCollageFile = new File(collage.getPath() + ".tmb");
			if (tmbCollageFile.exists()) {
				tmbCollageFile.delete();
			}
		}

		// drop db entry
		helper.deleteCollage(collageId);
	}

	/**
	 * deletes a gif
	 * 
	 * @param gifId
	 */
	public void removeGif(long gifId) {
		// Same steps as removeCollage, applied to a GIF animation row and its files.
		BurstDatabaseHelper helper = new BurstDatabaseHelper(context);
		// get gif
		final GifAnimation gif = helper.getGifAnimation(gifId);

		if (gif != null) {
			// delete file
			final File gifFile = new File(gif.getPath());
			if (gifFile.exists()) {
				gifFile.delete();
			}

			// delete tmb
			final File tmbGifFile = new File(gif.getPath() + ".tmb");
			if (tmbGifFile.exists()) {
				tmbGifFile.delete();
			}
		}

		// drop db entry
		helper.deleteGif(gifId);
	}

	/**
	 * The count is cast to int both to choose the plural form and to fill in the message. The
	 * dialog is not cancelable, so only Yes or No can close it.
	 */
	public static void showDeleteBurstDialog(final Context ctx, final long burstId, final Runnable whenDone) {
		// get number of photos in burst
		final BurstDatabaseHelper helper = new BurstDatabaseHelper(ctx);
		final long count = helper.getNoOfPicturesInBurst(burstId);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(ctx.getResources().getQuantityString(R.plurals.deleteburst, (int) count, (int) count)).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				CleanupHelper helper = new CleanupHelper(ctx);
				helper.removeBurst(burstId);
				dialog.cancel();
				if (whenDone != null) {
					whenDone.run();
				}
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Asks for a range of photos, then asks again before deleting. The change listener shows max -
	 * min + 1 as the number selected, so min 2 and max 5 give 4.
	 */
	public static void showRangeDeleteDialog(final Context ctx, final long burstId, final Runnable whenDone) {

		RangeDialogHelper helper = new RangeDialogHelper();
		helper.createRangeDialog(ctx, burstId, ctx.getString(R.string.select_photos_to_delete), new RangeDialogChangeListener() {
			@Override
			public void onRangeChange(long min, long max, TextView textView) {
				long count = max - min + 1;
				textView.setText(ctx.getResources().getQuantityString(R.plurals.selectedseveral, (int) count, (int) count));
			}
		}, new RangeDialogResultListener() {
			@Override
			public void onResult(boolean ok, final long min, final long max) {
				if (ok) {
					// delete range
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					// Cancel does nothing, and only OK deletes.
					builder.setTitle(ctx.getResources().getQuantityString(R.plurals.deleteseveral, (int) (max - min + 1), (int) (max - min + 1)))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									CleanupHelper helper = new CleanupHelper(ctx);
									BurstDatabaseHelper burstDbHelper = new BurstDatabaseHelper(ctx);
									List<Picture> pictures = burstDbHelper.getPicturesInBurst(burstId);
									// The list is read once before any removal, so min and max are
									// zero-based positions in getPicturesInBurst order, not
									// picture ids, and they refer to positions as they were before
									// the deletes.
									for (int n = 0; n < pictures.size(); n++) {
										if (n >= min && n <= max) {
											helper.removePicture(pictures.get(n).getId());
										}
									}
									// check if burst should be deleted
									if (burstDbHelper.getPicturesInBurst(burstId).size() == 0) {
										helper.removeBurst(burstId);
									}
									if (whenDone != null) {
										whenDone.run();
									}
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create().show();
				}
			}
		});
	}

	/**
	 * Returns without showing anything when the burst holds exactly one picture. Otherwise the
	 * message uses count - 1, the number of pictures that will be deleted; for example 5 pictures
	 * give 4.
	 */
	public static void showKeepOnePictureDialog(final Context ctx, final long burstId, final long pictureId, final Runnable whenDone) {
		// get number of photos in burst
		final BurstDatabaseHelper helper = new BurstDatabaseHelper(ctx);
		final long count = helper.getNoOfPicturesInBurst(burstId);

		if (count == 1) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(ctx.getResources().getQuantityString(R.plurals.keeponefromburst, (int) count - 1, (int) count - 1)).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						CleanupHelper helper = new CleanupHelper(ctx);
						helper.keepOneFromBurst(burstId, pictureId);
						dialog.cancel();
						if (whenDone != null) {
							whenDone.run();
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
