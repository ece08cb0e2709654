/*
 * Lists the stored bursts with a photo count, a date and a thumbnail per row. The database helper
 * and the thumbnail manager live only from onResume to onPause, and initUi rebuilds the adapter on
 * each resume when external storage is mounted, keeping the scroll position. During touch
 * scrolling or a fling, rows are drawn without thumbnails and tagged, and when scrolling goes idle
 * the tagged visible rows are redrawn with them. A long press offers share, delete, range delete,
 * collage and GIF actions, depending on the picture count, and the options menu runs a cleanup on
 * a worker thread behind a progress dialog.
 */
package com.dravania.fastburstcamera.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.helper.CleanupHelper;
import com.dravania.fastburstcamera.activities.helper.CleanupProgressCallback;
import com.dravania.fastburstcamera.activities.helper.ShareHelper;
import com.dravania.fastburstcamera.core.EndAnimationListener;
import com.dravania.fastburstcamera.core.ThumbnailManager;
import com.dravania.fastburstcamera.db.dao.Burst;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class BurstListActivity extends TrackedListActivity implements OnScrollListener {

	/**
	 * Replaced by each initUi call; once it is non-null, a list has been shown and its scroll
	 * position can be carried over.
	 */
	private BurstListAdapter m_adapter;

	/**
	 * Set only between onResume and onPause; null otherwise.
	 */
	private BurstDatabaseHelper dbHelper;
	private ThumbnailManager thumbManager;

	/**
	 * Static, so it is shared by every instance; it holds the latest start time given to a
	 * thumbnail animation, and later animations never start earlier than it.
	 */
	private static long nextStartTime;

	private DateFormat fd;

	/**
	 * True while the list is touch-scrolled or flung; set by onScrollStateChanged.
	 */
	private boolean mBusy;

	/**
	 * Each adapter opens its own BurstDatabaseHelper, apart from the activity's, and uses it to
	 * look up picture counts that are not yet known.
	 */
	class BurstListAdapter extends ArrayAdapter<Burst> {
		private List<Burst> items;

		BurstDatabaseHelper burstDbHelper;

		public BurstListAdapter(Context context, int textViewResourceId, List<Burst> objects) {
			super(context, textViewResourceId, objects);
			items = objects;

			burstDbHelper = new BurstDatabaseHelper(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.burstrow, null);

			}

			Burst b = items.get(position);

			ImageView iv = (ImageView) v.findViewById(R.id.icon);

			// while scrolling, rows are tagged and their thumbnails loaded once scrolling stops
			if (mBusy) {
				// Clearing the bitmap keeps a recycled row from briefly showing another burst's
				// thumbnail; the tag is only checked for non-null later.
				iv.setImageBitmap(null);
				v.setTag(this);
			} else {
				v.setTag(null);
			}

			if (b != null) {
				updateRow(v, b, mBusy, burstDbHelper);
			}
			return v;
		}
	}

	/**
	 * When fast is true, or after onPause has cleared thumbManager, the row gets no thumbnail; the
	 * count and the date are filled in either way.
	 */
	private void updateRow(View v, Burst b, boolean fast, BurstDatabaseHelper burstDbHelper) {
		Bitmap bp = null;
		if (!fast && thumbManager != null) {

			bp = thumbManager.getThumbnailForBurst(b);
		}
		// A count of -1 means it has not been loaded yet; it is fetched once and stored on the
		// Burst, so later rows for it skip the query.
		if (b.getNumberOfPictures() == (-1L)) {

			b.setPictures(burstDbHelper.getNoOfPicturesInBurst(b.getId()));
		}
		String no = "-";
		long burstNumberOfPhotos = b.getNumberOfPictures();

		// If the count is still -1 the row shows "-"; otherwise a count of 1 picks the singular
		// plural form and, for example, 5 picks the plural one.
		if (burstNumberOfPhotos > -1) {

			no = getResources().getQuantityString(R.plurals.numphotos, (int) burstNumberOfPhotos,
					(int) burstNumberOfPhotos);
		}

		String dateString = fd.format(b.getTimestamp());

		TextView tt = (TextView) v.findViewById(R.id.toptext);
		TextView bt = (TextView) v.findViewById(R.id.bottomtext);
		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		tt.setText(no);
		bt.setText(dateString);
		iv.setImageBitmap(bp);

		if (bp != null) {

			// With the clock at 1000 and nextStartTime at 1500, the animation starts at 1500, so
			// start times only move forward.
			long start = Math.max(System.currentTimeMillis(), nextStartTime);
			nextStartTime = start;
			System.out.println("start : " + start);
			Animation a = AnimationUtils.loadAnimation(this, R.anim.listitemappear);
			a.setStartTime(start);
			a.setAnimationListener(new EndAnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			iv.setAnimation(a);
			a.start();
		}
	}

	protected void onPause() {
		super.onPause();
		dbHelper.close();
		dbHelper = null;

		thumbManager = null;
	}

	/**
	 * The helpers are created before initUi because initUi reads dbHelper; if storage is not
	 * mounted, a toast is shown and the activity finishes.
	 */
	protected void onResume() {
		super.onResume();
		dbHelper = new BurstDatabaseHelper(this);
		thumbManager = new ThumbnailManager(dbHelper);
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			initUi();
		} else {
			Toast.makeText(this, R.string.sdcardnotready, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	private void initUi() {
		int scrollPos = 0;
		// The old position is read before the adapter is replaced; on the first call it stays 0,
		// and the list starts at the top.
		if (m_adapter != null) {
			scrollPos = getListView().getFirstVisiblePosition();
		}
		List<Burst> bc = dbHelper.getBursts();

		fd = android.text.format.DateFormat.getDateFormat(getApplicationContext());

		m_adapter = new BurstListAdapter(this, R.layout.burstrow, bc);
		setListAdapter(m_adapter);
		getListView().setOnScrollListener(this);
		registerForContextMenu(getListView());

		if (scrollPos > 0) {
			getListView().setSelection(scrollPos);
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Each item's id is the list position, so onContextItemSelected can find the burst again.
		// With 3 pictures, the menu shows share, delete and GIF; from 4 pictures up, range delete
		// and collage are added.
		AdapterContextMenuInfo cmi = (AdapterContextMenuInfo) menuInfo;
		Burst burst = m_adapter.getItem(cmi.position);
		long noOfPicturesInBurst = dbHelper.getNoOfPicturesInBurst(burst.getId());
		menu.add(Menu.NONE, cmi.position, 0, R.string.share);
		menu.add(Menu.NONE, cmi.position, 1, R.string.delete);
		if (noOfPicturesInBurst >= 4) {
			menu.add(Menu.NONE, cmi.position, 3, R.string.delete_multiple);
			menu.add(Menu.NONE, cmi.position, 4, R.string.collage);
		}
		boolean betaEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"betaenabled", false);

		if (noOfPicturesInBurst >= 2) {
			menu.add(Menu.NONE, cmi.position, 5, R.string.gif_animation);
		}
	}

	/**
	 * All items share the position as their id, so the action is chosen by comparing the title
	 * with the localized strings; the branches are independent, and true is returned for every
	 * item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		Burst b = m_adapter.getItem(item.getItemId());

		if (item.getTitle().equals(getString(R.string.collage))) {
			Intent i = new Intent(this, CollageActivity.class);
			i.putExtra("burstid", b.getId());
			startActivity(i);
		}

		if (item.getTitle().equals(getString(R.string.delete_multiple))) {
			CleanupHelper.showRangeDeleteDialog(this, b.getId(), new Runnable() {

				@Override
				public void run() {
					// The callback rebuilds the list once the range delete has finished.
					initUi();
				}
			});
		}

		if (item.getTitle().equals(getString(R.string.gif_animation))) {
			Intent i = new Intent(this, GifSetupActivity.class);
			i.putExtra("burstid", b.getId());
			startActivity(i);
		}

		if (item.getTitle().equals(getString(R.string.share))) {

			// Only pictures whose files exist are shared, each through a copy from
			// ShareHelper.copyToSafeLocation; if exactly one remains, the original file is handed
			// to the single-picture share, and if none remain, nothing is launched.
			ArrayList<Uri> uri = new ArrayList<Uri>();
			File sendFile = null;
			for (Picture p : dbHelper.getPicturesInBurst(b.getId())) {
				File file = new File(p.getPath());
				if (file.exists()) {
					sendFile = file;
					uri.add(Uri.fromFile(ShareHelper.copyToSafeLocation(file, this)));
				}
			}
			if (uri.size() == 1) {
				ShareHelper.launchShareSinglePicture(this, sendFile);
			} else {
				Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				sendIntent.setType("image/jpeg");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.sharemailtitle, uri.size()));
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
				if (uri.size() > 0) {
					startActivityForResult(
							Intent.createChooser(sendIntent, getString(R.string.share_photos)), 12345);

				}
			}
		}

		if (item.getTitle().equals(getString(R.string.delete))) {

			// The count is read again so the confirmation text can use the matching plural form.
			long noOfPicturesInBurst = dbHelper.getNoOfPicturesInBurst(b.getId());

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BurstListActivity.this);
			alertDialogBuilder.setMessage(getResources().getQuantityString(R.plurals.deleteburst,
					(int) noOfPicturesInBurst, (int) noOfPicturesInBurst));
			alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The burst is removed first, and the list is then rebuilt so the
							// deleted row disappears.
							new CleanupHelper(BurstListActivity.this).removeBurst(b.getId());
							dialog.cancel();
							initUi();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

		}
		return true;
	}

	/**
	 * Opens the viewer at the burst's first picture, using a fresh database helper; a burst with
	 * no pictures does nothing.
	 */
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		BurstDatabaseHelper burstDbHelper = new BurstDatabaseHelper(BurstListActivity.this);
		Burst b = m_adapter.getItem(position);
		Intent i = new Intent(this, ViewImageActivity.class);
		List<Picture> pictures = burstDbHelper.getPicturesInBurst(b.getId());
		if (pictures.size() > 0) {
			i.putExtra("pictureid", pictures.get(0).getId());
			startActivity(i);
		}
	}

	/**
	 * Builds a simple one-line adapter over three fixed strings.
	 */
	protected ListAdapter createAdapter() {
		String[] values = new String[] { "Test1", "Test2", "Test3" };

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, values);
		return adapter;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			// Child i of the list view is adapter position first + i; with first at 10, child 2 is
			// redrawn from item 12, and its tag is cleared so it is not reloaded again.
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = view.getChildAt(i);
				if (v.getTag() != null) {
					updateRow(v, m_adapter.getItem(first + i), false, dbHelper);
					v.setTag(null);
				}
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.cleanup:
			// The dialog is shown before the worker starts; the callback resizes it to the total
			// and moves it with each progress report.
			final CleanupHelper cleanupHelper = new CleanupHelper(BurstListActivity.this);

			final ProgressDialog dialog = ProgressDialog.show(BurstListActivity.this,
					getString(R.string.cleaning_up_bursts), getString(R.string.please_wait), false);
			dialog.setIndeterminate(false);

			// Created on the UI thread, so dismiss and initUi run there once the worker thread
			// finishes.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						dialog.dismiss();
						initUi();
					} catch (Exception e) {
						Log.e("insta", "ouch", e);
					}
				}
			};

			Thread t = new Thread() {
				public void run() {

					cleanupHelper.cleanup(new CleanupProgressCallback() {

						@Override
						public void onProgress(long progress, long total) {
							dialog.setMax((int) total);
							dialog.setProgress((int) progress);
						}
					});
					// Sent once cleanup returns, so the handler on the UI thread dismisses the
					// dialog and reloads the list.
					handler.sendEmptyMessage(0);
				}
			};
			t.start();

			return true;
		}
		return true;
	}

}
