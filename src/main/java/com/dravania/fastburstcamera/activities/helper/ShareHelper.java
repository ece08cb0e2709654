package com.dravania.fastburstcamera.activities.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import com.dravania.camera.Util;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * helper class that will handle common sharing functions
 * 
 */
public class ShareHelper {

	/**
	 * copies a photo to the external cache directory
	 * 
	 * @param source
	 * @param context
	 * @return the copied file, or null if copying failed
	 */
	public static File copyToSafeLocation(File source, Context context) {
		// The copy keeps the source name, so a later file with the same name overwrites the
		// earlier copy. An IOException gives null.
		File dest = new File(context.getExternalCacheDir(), source.getName());
		try {
			Util.copyFile(source, dest);
			return dest;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * cleans contents of safe-location.
	 */
	public static void cleanSafelocation(Context ctx) {
		try {
			File dir = ctx.getExternalCacheDir();
			// Every entry is deleted regardless of age. File.delete only removes a directory that
			// is empty. A null directory or listing throws and is caught below.
			for (File fl : dir.listFiles()) {
				if (fl.isFile()) {
					long diff = System.currentTimeMillis() - fl.lastModified();
				}
				fl.delete();
			}
		} catch (Exception e) {
			Log.i("insta", e.toString());
		}
	}


	/**
	 * launches a dialog to share the picture image to be shared to 3rd party
	 * activity
	 * 
	 * @param picture
	 */
	public static void launchShareSinglePicture(Activity activity, Picture picture) {
		try {
			// A failed copy passes null on. The resulting exception is caught and logged inside
			// the called method.
			File cpFile = copyToSafeLocation(new File(picture.getPath()), activity);

			launchShareSinglePicture(activity, cpFile);
		} catch (Exception ex) {
			Log.i("insta", ex.getMessage());
		}

	}
	

	/**
	 * shows a chooser for viewing a photo in a dialog
	 */
	public static void launchOpenSinglePicture(Context context, Picture picture) {
		// The event is tracked before the chooser opens, even if opening then fails.
		FastBurstCameraApplication.trackEvent("open picture");
		try {
			launchOpenSinglePicture(context, Uri.fromFile(new File(picture.getPath())));
		} catch (Exception ex) {
			Log.i("insta", ex.getMessage());
		}
	}
	

	/**
	 * shows a chooser for viewing a photo in a dialog
	 */
	public static void launchOpenSinglePicture(Context context, Uri uri) {

		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "image/jpeg");

			String options = context.getString(R.string.edit_view_photo);
			
			context.startActivity(Intent.createChooser(intent, options));
		} catch (Exception ex) {
			Log.i("insta", ex.getMessage());
		}
	}
	
	/**
	 * helper method
	 * @param blackListFilter
	 * @param uri
	 * @param context
	 * @param intentString
	 */
	private static void share(String blackListFilter, Uri uri, Context context, String intentString) {
		// custom intents to include
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		// list of all potential shareable photo-apps on android
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// filter on photos
		sendIntent.setType("image/jpeg");

		// add apps to generic list
		List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(sendIntent, 0);
		// With no app able to take image/jpeg, nothing is shown.
		if (!resolveInfos.isEmpty()) {
			for (ResolveInfo resolveInfo : resolveInfos) {
				Log.i("insta", resolveInfo.toString());
				// create target solutions
				final Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
				// filter on images
				targetedShareIntent.setType("image/*");
				// The filter is compared against the lowercased package name, so it only matches
				// when given in lower case.
				if (blackListFilter == null || !resolveInfo.activityInfo.packageName.toLowerCase().contains(blackListFilter)) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, intentString);
					targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					targetedShareIntent.setPackage(resolveInfo.activityInfo.packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}
			// The first kept intent becomes the chooser's main entry. The rest are added as extra
			// initial entries.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
			context.startActivity(chooserIntent);
		}
	}
	
	/**
	 * launches a dialog to share the image to be shared to 3rd party activity
	 * 
	 * @param file file to share
	 */
	public static void launchShareSinglePicture(Activity activity, File file) {

		try {
			// GIFs are shared as a file uri to each app separately, leaving out packages whose
			// name contains the filter.
			if (file.getName().endsWith(".gif")) {
				try {
					String removeFilter = "com.google.android.apps.plus";
					
					// list of app into which your image will be exported
					share(removeFilter, Uri.fromFile(file), activity, activity.getString(R.string.photobyfbc));
				} catch (Exception ex) {
					Log.i("insta", ex.getMessage());
				}
			}
			else {
				Log.i("insta", "about to share file " + file);
				
				// Looks up a gallery row by the exact absolute path to get a content uri for
				// sharing.
				Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						null, MediaStore.Images.Media.DATA + "=?", new String[] { file.getAbsolutePath() },
						null);
	
				String path = null;
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					long id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					// The content uri is the images collection uri with the row's _ID appended.
					Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+id);
	
					cursor.close();
					Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri).setType("image/*");
					activity.startActivity(Intent.createChooser(share, ""));
				} else {
					cursor.close();
					// not in the media store yet, insert it to get a shareable uri
					path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), file.getName(), null);
					// insertImage adds a new gallery entry and returns its uri as a string, which
					// is then shared.
					Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse(path)).setType("image/*");
					activity.startActivity(Intent.createChooser(share, ""));
				}
			}
		} catch (Exception ex) {
			Log.i("insta", ex.getMessage());
		}
	}


}
