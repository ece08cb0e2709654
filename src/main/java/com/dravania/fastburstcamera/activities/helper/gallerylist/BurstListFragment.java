/*
 * Shows a list with one row per burst from the database. Each row has a photo-count label, a date
 * and a thumbnail kept in an in-memory LRU cache. While the list is scrolling, getView tags rows
 * and updateRow leaves their icon empty; when scrolling stops, onScrollStateChanged fills in the
 * visible tagged rows. onResume creates the database helper and thumbnail manager and builds the
 * adapter, and onPause closes and nulls them again, so list work and row actions depend on running
 * between those two calls. A per-row context menu offers share, delete, range delete, collage and
 * GIF actions, and new-picture callbacks refresh the affected row in place.
 */
package com.dravania.fastburstcamera.activities.helper.gallerylist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.dravania.camera.LO;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.CollageActivity;
import com.dravania.fastburstcamera.activities.GifSetupActivity;
import com.dravania.fastburstcamera.activities.NewPictureListener;
import com.dravania.fastburstcamera.activities.ViewImageActivity;
import com.dravania.fastburstcamera.activities.helper.CleanupHelper;
import com.dravania.fastburstcamera.activities.helper.CleanupProgressCallback;
import com.dravania.fastburstcamera.activities.helper.ShareHelper;
import com.dravania.fastburstcamera.controls.RangeDialogChangeListener;
import com.dravania.fastburstcamera.controls.RangeDialogHelper;
import com.dravania.fastburstcamera.controls.RangeDialogResultListener;
import com.dravania.fastburstcamera.core.ThumbnailManager;
import com.dravania.fastburstcamera.db.dao.Burst;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;
import com.dravania.fastburstcamera.receivers.NewPictureReceiver;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BurstListFragment extends TrackedListFragment implements
		OnScrollListener, NewPictureListener {
	/**
	 * Thumbnails are stored under keys of the form "burst-" plus the burst id, and the cache is
	 * bounded by the byte estimate from sizeOf rather than by entry count.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Set to true during a touch scroll or fling and false when idle; getView reads it to decide
	 * whether to defer loading thumbnails.
	 */
	private boolean mBusy = false;
	private NewPictureReceiver pictureReciever;

	/**
	 * Advanced to the current time whenever a row receives a thumbnail; Math.max keeps the value
	 * from moving backwards.
	 */
	private static long nextStartTime = 0;

	public void loadNext() {
		int start = getListView().getFirstVisiblePosition();
		int max = getListView().getLastVisiblePosition();
		for (int i = start; i < max; i++) {

		}
	}

	/**
	 * With skipThumb true (list scrolling) and no cached thumbnail, nothing is loaded and the icon
	 * stays empty; the row was tagged in getView and is filled in once scrolling goes idle.
	 */
	private void updateRow(final View v, Burst burst, boolean skipThumb,
			BurstDatabaseHelper bdh) {
		// The memory cache is checked first. The thumbnail manager is asked only when nothing is
		// cached and loading is not deferred; after onPause it is null, so no load happens then.
		Bitmap bitmap = getBitmapFromMemCache("burst-" + burst.getId());

		if (bitmap == null && skipThumb == false) {
			if (thumbManager != null) {
				bitmap = thumbManager.getThumbnailForBurst(burst);
				if (bitmap != null)
					addBitmapToMemoryCache("burst-" + burst.getId(), bitmap);
			}
		}
		String label;
		// -1 means the picture count is not known yet. It is queried once and stored on the burst,
		// so later redraws skip the database. For example, a count of 3 gives the plural string
		// for quantity 3, and a count that is still -1 shows "-".
		if (burst.getNumberOfPictures() == -1) {
			burst.setPictures(bdh.getNoOfPicturesInBurst(burst.getId()));
		}
		if (burst.getNumberOfPictures() > -1) {
			int images = (int) (burst.getNumberOfPictures());
			Resources res = getResources();
			label = res.getQuantityString(R.plurals.numphotos,
					images, images);
		} else {
			label = "-";
		}
		String date = dateFormat.format(burst.getTimestamp());

		TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);

		TextView topText = (TextView) v.findViewById(R.id.toptext);

		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		topText.setText(label);

		bottomText.setText(date);

		// A null bitmap clears the thumbnail a recycled row may still be showing from another
		// burst.
		iv.setImageBitmap(bitmap);
		if (bitmap != null)
			nextStartTime = Math.max(System.currentTimeMillis(), nextStartTime);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The helper is closed and dropped here and recreated in onResume, so each resume works
		// with a freshly opened database.
		dbHelper.close();
		dbHelper = null;
		thumbManager = null;
		((FastBurstCameraApplication) getActivity().getApplication())
				.unregisterNewPictureListener(this);

		// The receiver and the listener are registered in onResume and removed here, which keeps
		// each registration paired with exactly one removal.
		getActivity().unregisterReceiver(pictureReciever);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(pictureReciever,
				new IntentFilter("com.dravania.fastburstcamera.newpicture"));
		((FastBurstCameraApplication) getActivity().getApplication())
				.registerNewPictureListener(this);
		dbHelper = new BurstDatabaseHelper(getActivity());
		thumbManager = new ThumbnailManager(dbHelper);

		// The list is built only when external storage is mounted; otherwise a toast is shown and
		// the hosting activity is finished.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			initUi();
		} else {
			Toast.makeText(getActivity(),
					R.string.sdcardnotready, Toast.LENGTH_LONG).show();
			getActivity().finish();
		}

	}

	private BurstDatabaseHelper dbHelper;
	private BurstListAdapter m_adapter;
	private ThumbnailManager thumbManager;
	private DateFormat dateFormat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pictureReciever = new NewPictureReceiver();
		// At three bytes per pixel, a 100x100 thumbnail counts as 30,000 bytes, so about 34 of
		// them fit in the 1,048,576-byte budget before the least recently used entries are
		// evicted.
		int cacheSize = 1024 * 1024;// 1MB
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Estimated at three bytes per pixel
				return (bitmap.getWidth() * bitmap.getHeight() * 3);
			}
		};
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry for the key is kept rather than replaced.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		Log.i("insta", "LRU cache = " + mMemoryCache.toString());
		return mMemoryCache.get(key);
	}

	/**
	 * Rebuilds the adapter from a fresh query. If an adapter already existed, the first visible
	 * position is saved beforehand and restored afterwards, so a refresh after a delete or cleanup
	 * keeps the scroll position roughly where it was.
	 */
	private void initUi() {
		int loc = 0;
		if (m_adapter != null) {
			loc = getListView().getFirstVisiblePosition();
		}
		List<Burst> bursts = dbHelper.getBursts();

		dateFormat = android.text.format.DateFormat
				.getDateFormat(getActivity().getApplicationContext());
		m_adapter = new BurstListAdapter(getActivity(), R.layout.burstrow,
				bursts);
		this.setListAdapter(m_adapter);
		this.getListView().setOnScrollListener(this);
		registerForContextMenu(getListView());
		if (loc > 0) {
			getListView().setSelection(loc);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		// Every item's id is the row position, so onContextItemSelected maps the choice back to
		// the burst through getItem and picks the action by title. For example, a burst of 3
		// photos gets share, delete and GIF; one of 4 or more also gets range delete and collage.
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Burst burst = this.m_adapter.getItem(aInfo.position);
		long photos = dbHelper.getNoOfPicturesInBurst(burst.getId());

		menu.add(Menu.NONE, aInfo.position, 0, R.string.share);
		menu.add(Menu.NONE, aInfo.position, 1, R.string.delete);

		if (photos >= 4) {
			menu.add(Menu.NONE, aInfo.position, 3, R.string.delete_multiple);
			menu.add(Menu.NONE, aInfo.position, 4, R.string.collage);
		}

		boolean betaenabled = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean("betaenabled", false);
		if (photos >= 2) {
			menu.add(Menu.NONE, aInfo.position, 5, R.string.gif_animation);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// Context item selections are offered to each fragment of the activity in turn.
			// Returning false while this fragment is not visible lets another fragment handle the
			// selection.
			if (getUserVisibleHint() == false)
				return false;
			Burst burst = this.m_adapter.getItem(item.getItemId());
			if (item.getTitle().equals(getString(R.string.collage))) {
				Intent i = new Intent(getActivity(), CollageActivity.class);
				i.putExtra("burstid", burst.getId());
				startActivity(i);
			}
			if (item.getTitle().equals(getString(R.string.delete_multiple))) {
				new RangeDialogHelper().createRangeDialog(getActivity(),
						burst.getId(),
						getString(R.string.select_photos_to_delete),
						new RangeDialogChangeListener() {

							@Override
							public void onRangeChange(long min, long max,
									TextView textview) {
								Resources res = getResources();
								// The range is inclusive at both ends, so min 2 and max 5 counts 4
								// photos.
								int photos = (int) (max + 1 - min);
								textview.setText(res.getQuantityString(
										R.plurals.selectedseveral, photos,
										photos));
							}
						}, new RangeDialogResultListener() {
							@Override
							public void onResult(boolean success, long min,
									long max) {
								if (success) {
									// then delete them
									AlertDialog.Builder builder;
									builder = new AlertDialog.Builder(
											getActivity());
									Resources res = getResources();
									int num = (int) (max + 1 - min);
									builder.setTitle(res.getQuantityString(
											R.plurals.deleteseveral, num, num)).setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick( DialogInterface di, int index) {
													CleanupHelper ch = new CleanupHelper(getActivity());
													// min and max are positions in the burst's picture
													// list as returned here. The list is fetched once
													// before any removal, so deleting one picture does
													// not shift the positions of the others. For
													// example, with 6 pictures, min 0 and max 5 remove
													// all of them, the re-query then finds none, and the
													// burst itself is removed.
													List<Picture>pics=dbHelper.getPicturesInBurst(burst.getId());
													for (int i=0;i<pics.size();i++) {
														if(i>=min && i<=max) {//delete
															ch.removePicture(pics.get(i).getId());
														}
													}
													List<Picture>pics2=dbHelper.getPicturesInBurst(burst.getId());
													if(pics2.size()==0) {
														ch.removeBurst(burst.getId());
													}
													// The list is rebuilt so that changed counts and any
													// removed burst are shown.
													initUi();
												}}
											).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface di, int index) {
													//nothing
												}
											}).create().show();
									
								}
							}
						});
			}
			if (item.getTitle().equals(getString(R.string.gif_animation))) {
				Intent intent = new Intent(getActivity(), GifSetupActivity.class);
				intent.putExtra("burstid", burst.getId());
				startActivity(intent);
			}

			if (item.getTitle().equals(getString(R.string.share))) {

				// Only pictures whose files exist are shared, each copied through ShareHelper.
				// fToSend holds the original file of the last picture found. With exactly one,
				// that original file goes to the single-picture share. With two or more, a
				// multi-send chooser is shown. With none, nothing is started.
				ArrayList<Uri> uris = new ArrayList<Uri>();
				File fToSend = null;
				for (Picture pic : dbHelper
						.getPicturesInBurst(burst.getId())) {

					File tmp = new File(pic.getPath());
					if (tmp.exists()) {

						Uri uri = Uri.fromFile(ShareHelper.copyToSafeLocation(
								tmp, getActivity()));
						uris.add(uri);
						fToSend = tmp;
					}
				}
				if (uris.size() == 1) {
					ShareHelper.launchShareSinglePicture(getActivity(), fToSend);
				} else {
					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharemailtitle, uris.size()));
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					if (uris.size() > 0) {
						// Try starting the activity
						String title = getString(R.string.share_photos);
						Intent chooser = Intent.createChooser(intent,title);
						startActivityForResult(chooser, 12345);
					}
				}
			}
			if(item.getTitle().equals(getString(R.string.delete))) {
				CleanupHelper.showDeleteBurstDialog(getActivity(), burst.getId(), new Runnable() {
					@Override
					public void run() {
						initUi();
					}});
			}
			return true;
		} catch (Resources.NotFoundException e) {
			LO.reportException("burstlist contextselect", e);
			return false;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// This method opens its own database helper instead of using dbHelper, then opens the
		// burst's first picture in the viewer and passes pick mode on if it is set. A burst with
		// no pictures does nothing.
		BurstDatabaseHelper dh = new BurstDatabaseHelper(getActivity());

		Burst b = this.m_adapter.getItem(position);
		Intent myIntent = new Intent(getActivity(), ViewImageActivity.class);
		if (getActivity().getIntent().getBooleanExtra("pickmode", false))
			myIntent.putExtra("pickmode", true);

		List<Picture> pics = dh.getPicturesInBurst(b.getId());
		if (pics.size() > 0) {
			myIntent.putExtra("pictureid", pics.get(0).getId());
			startActivity(myIntent);
		}
	}

	protected ListAdapter createAdapter() {
		return new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, new String[] { "Test1",
						"Test2", "Test3" });
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Child i corresponds to adapter position first + i. For example, with first = 10, child 2
		// is burst 12. Only rows tagged by getView are loaded, and their tag is cleared so they
		// are not loaded twice.
		case OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = view.getChildAt(i);
				if (v.getTag() != null) {
					updateRow(v, this.m_adapter.getItem(first + i),
							false, dbHelper);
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.listmenu, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.cleanup:
			final CleanupHelper ch=new CleanupHelper(getActivity());
			// The dialog's progress runs from 0 to the max that the cleanup callback reports.
			final ProgressDialog dialog=ProgressDialog.show(getActivity(), getString(R.string.cleaning_up_bursts),
				    getString(R.string.please_wait), false);
			
			dialog.setIndeterminate(false);
			// Created on the UI thread, so handleMessage runs there and may dismiss the dialog and
			// rebuild the list after the background cleanup.
			final Handler h=new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						dialog.dismiss();
						initUi();
					}catch(Exception e) {
						Log.e("insta","ouch",e);
					}
				}
			};
			// The cleanup runs off the UI thread. onProgress passes the callback's counts to the
			// dialog, so "3 of 10" appears as 3/10. When cleanup returns, the empty message
			// triggers the handler.
			new Thread() {
				@Override
				public void run() {
					ch.cleanup(new CleanupProgressCallback() {
						@Override
						public void onProgress(long now, long max) {
							dialog.setMax((int)max);
							dialog.setProgress((int)now);
						}});
					h.sendEmptyMessage(0);
				}
			}.start();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The index is stored under "num" in the fragment arguments; nothing in this class reads it.
	 */
	public static BurstListFragment newInstance(int index) {
		BurstListFragment f = new BurstListFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", index);
		f.setArguments(args);
		return f;
	}

	/**
	 * items is the same list handed to the ArrayAdapter superclass, so replacing an element here
	 * changes what getItem returns. The adapter keeps its own database helper, which updateRow
	 * uses to count pictures.
	 */
	class BurstListAdapter extends ArrayAdapter<Burst> {
		private List<Burst> items;
		BurstDatabaseHelper bdh;

		public BurstListAdapter(Context context, int textViewResourceId,
				List<Burst> items) {
			super(context, textViewResourceId, items);
			this.items = items;
			this.bdh = new BurstDatabaseHelper(context);
		}

		/**
		 * Reloads the burst by id and puts it back at the same index, which resets its stored
		 * picture count. An id that is unknown to the database or absent from the list leaves the
		 * list unchanged. The caller must call notifyDataSetChanged afterwards to redraw.
		 */
		public void updateBurst(long burstId) {
			Burst tmp = bdh.getBurst(burstId);
			if (tmp != null) {
				int index = -1;
				int search = 0;
				Iterator<Burst> iter = items.iterator();
				while (iter.hasNext()) {
					Burst b = iter.next();
					if (b.getId() == burstId) {
						index = search;
						break;
					}
					search++;
				}
				if (index > -1) {
					items.remove(index);
					items.add(index, tmp);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.burstrow, null);
			}
			Burst b = items.get(position);
			ImageView iv = (ImageView) v.findViewById((R.id.icon));
			// A recycled row may still carry a tag from an earlier scroll. Clearing it when idle
			// stops the idle pass from reloading that row at a stale position.
			if (mBusy != true) {
				v.setTag(null);
			} else {
				// Mark the row so its thumbnail is loaded once scrolling stops
				iv.setImageBitmap(null);
				v.setTag(this);
			}
			if (b != null) {

				updateRow(v, b, mBusy, bdh);

			}
			return v;
		}
	}

	@Override
	public void onNewPicture(long burstId, long pictureId) {
		// Only bursts already in the list are refreshed; a burst not in the list is not added
		// until initUi runs again.
		m_adapter.updateBurst(burstId);
		m_adapter.notifyDataSetChanged();
	}

}
