/*
 * Lists GIF animations from the database, one row each with a dash, a date and a thumbnail;
 * tapping opens an animation, a long press offers share or delete, and the options menu runs a
 * cleanup. onResume creates the database helper and thumbnail manager, then initUi builds a new
 * adapter from the stored animations; onPause closes the helper and drops both. Thumbnails are
 * skipped while the list is in motion and loaded for the tagged rows once it settles.
 */
package com.dravania.fastburstcamera.activities.helper.gallerylist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravania.camera.LO;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.GifAnimationActivity;
import com.dravania.fastburstcamera.activities.helper.CleanupHelper;
import com.dravania.fastburstcamera.activities.helper.CleanupProgressCallback;
import com.dravania.fastburstcamera.activities.helper.ShareHelper;
import com.dravania.fastburstcamera.core.ThumbnailManager;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.GifAnimation;

import java.io.File;
import java.text.DateFormat;
import java.util.List;

public class GifAnimationListFragment extends TrackedListFragment implements
		AbsListView.OnScrollListener {
	private BurstDatabaseHelper dbHelper;
	private ThumbnailManager thumbManager;
	private DateFormat dateFormat;
	/**
	 * Set by onScrollStateChanged during drag or fling and cleared when idle; getView checks it to
	 * defer thumbnails.
	 */
	private boolean mBusy;
	private GifListAdapter m_adapter;

	/**
	 * Static and shared across instances; each row that gets a thumbnail moves it up to the
	 * current time if it is behind.
	 */
	private static long nextStartTime;

	public void loadNext() {
		int first = getListView().getFirstVisiblePosition();
		int last = getListView().getLastVisiblePosition();
		for (int i = first; i < last; i++) {
		}
	}

	/**
	 * The thumbnail is fetched only when skipThumb is false and thumbManager exists; otherwise the
	 * icon receives null and is emptied. initUi must have set dateFormat beforehand.
	 */
	private void updateRow(View v, GifAnimation gif, boolean skipThumb, BurstDatabaseHelper dbHelper){
		Bitmap thumb = null;
		if(!skipThumb && thumbManager != null){
			thumb = thumbManager.getThumbnailForGifAnimation(gif);
		}
		String ds = dateFormat.format(gif.getTimestamp());
		TextView tt = (TextView) v.findViewById(R.id.toptext);
		TextView bt = (TextView) v.findViewById(R.id.bottomtext);
		ImageView iv = (ImageView) v.findViewById(R.id.icon);
		tt.setText("-");
		bt.setText(ds);
		iv.setImageBitmap(thumb);
		if(thumb != null){
			nextStartTime = Math.max(System.currentTimeMillis(),
					nextStartTime);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// After this, initUi must wait for onResume, because it loads animations through the
		// helper now set to null.
		dbHelper.close();
		dbHelper = null;
		thumbManager = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Made before the storage check so that onPause, which closes the helper, has one even
		// when the activity finishes below.
		dbHelper = new BurstDatabaseHelper(this.getActivity());
		thumbManager = new ThumbnailManager(dbHelper);
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			Toast.makeText(this.getActivity(), R.string.sdcardnotready,
					Toast.LENGTH_LONG).show();
			getActivity().finish();
			return;
		}
		initUi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * If an adapter exists, its first visible position is read before replacing it and restored
	 * afterwards. Example: with row 3 on top, a delete rebuilds the list and setSelection(3)
	 * scrolls back to it. The first call keeps scrollPos 0 and skips the selection.
	 */
	private void initUi() {
		int scrollPos = 0;
		if (m_adapter != null) {
			scrollPos = getListView().getFirstVisiblePosition();
		}
		List<GifAnimation> gifanims = dbHelper.getGifAnimations();
		dateFormat = android.text.format.DateFormat
				.getDateFormat(getActivity().getApplicationContext());
		m_adapter = new GifListAdapter(this.getActivity(),
				R.layout.burstrow, gifanims);
		setListAdapter(m_adapter);
		getListView().setOnScrollListener(this);
		registerForContextMenu(getListView());
		if (scrollPos > 0) {
			getListView().setSelection(scrollPos);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		GifAnimation gif = m_adapter.getItem(info.position);

		// The row position is stored as the item id of both entries and read back in
		// onContextItemSelected.
		menu.add(Menu.NONE, info.position, 0, R.string.share);
		menu.add(Menu.NONE, info.position, 1, R.string.delete);
	}

	/**
	 * Titles decide the action, compared with the share and delete strings. A fragment not visible
	 * to the user returns false and does nothing, leaving the event for another fragment.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try{
			if(!getUserVisibleHint()){
				return false;
			}
			final GifAnimation gif = m_adapter.getItem(item.getItemId());
			if (item.getTitle().equals(getString(R.string.share))) {
				ShareHelper.launchShareSinglePicture(getActivity(),new File(gif.getPath()));
			}
			if (item.getTitle().equals(getString(R.string.delete))) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						this.getActivity());
				builder.setMessage("Delete this animation?")
						.setCancelable(false)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Removal runs on the UI thread; initUi then reloads the
										// animations from the database.
										new CleanupHelper(getActivity()).removeGif(gif.getId());
										dialog.cancel();
										initUi();
									}
								})
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
			return true;
		} catch(Exception e){
			// Any exception, including a stale position, is reported and the item is treated as
			// unhandled.
			LO.reportException("gifanim context", e);
			return false;
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		GifAnimation gif = m_adapter.getItem(position);
		Intent intent = new Intent(this.getActivity(),
				GifAnimationActivity.class);
		intent.putExtra("gifid", gif.getId());
		startActivity(intent);
	}

	protected ListAdapter createAdapter() {
		String[] items = { "Test1", "Test2", "Test3" };
		return new ArrayAdapter<String>(this.getActivity(),
				android.R.layout.simple_list_item_1, items);
	}

	/**
	 * The i-th child on screen holds adapter position first + i. Example: first is 5 with children
	 * 0 and 2 tagged, so positions 5 and 7 get thumbnails; their tags are cleared so a later idle
	 * pass skips them.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			mBusy = false;
			int first = view.getFirstVisiblePosition();
			int count = view.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = view.getChildAt(i);
				if (v.getTag() != null) {
					GifAnimation gif = m_adapter.getItem(first + i);
					updateRow(v, gif, false, dbHelper);
					v.setTag(null);
				}

			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			mBusy = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			mBusy = true;
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	class GifListAdapter extends ArrayAdapter<GifAnimation> {
		private List<GifAnimation> items;
		BurstDatabaseHelper bdh;

		public GifListAdapter(Context context, int textViewResourceId,
				List<GifAnimation> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
			bdh = new BurstDatabaseHelper(context);
		}

		/**
		 * Rows come from convertView or a fresh inflate of the row layout. During motion the icon
		 * is emptied and the row tagged with this adapter for the idle pass; otherwise the tag is
		 * dropped and updateRow loads the thumbnail directly.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.burstrow, null);

			}
			GifAnimation gif = items.get(position);
			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			if (!mBusy) {
				v.setTag(null);
			} else {
				iv.setImageBitmap(null);
				v.setTag(this);
			}
			if (gif != null) {
				updateRow(v, gif, mBusy, bdh);

			}
			return v;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.listmenu, menu);
	}

	/**
	 * Cleanup runs on a separate thread while a progress dialog shows; when cleanup returns, the
	 * handler dismisses it and rebuilds the list. Any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.cleanup) {
			final CleanupHelper cleanupHelper = new CleanupHelper(getActivity());
			final ProgressDialog dialog = ProgressDialog.show(getActivity(),
					getString(R.string.cleaning_up_bursts),
					getString(R.string.please_wait), false);
			dialog.setIndeterminate(false);
			// Created on the UI thread, so handleMessage dismisses the dialog and rebuilds the
			// list there after cleanup.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					try {
						dialog.dismiss();
						initUi();
					} catch (Exception e) {
						// A failure while dismissing or rebuilding is only logged. Paused, the list has no
						// helper to rebuild from, and onResume rebuilds it.
						Log.e("insta", "ouch", e);
					}
				}
			};
			new Thread() {
				public void run() {
					cleanupHelper.cleanup(new CleanupProgressCallback() {
						public void onProgress(long progress, long max) {
							// Progress arrives as long and is cast to int; progress 30 of max 60
							// fills half the bar.
							dialog.setMax((int) max);
							dialog.setProgress((int) progress);
						}
					});
					handler.sendEmptyMessage(0);
				}
			}.start();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static GifAnimationListFragment newInstance(int num) {
		GifAnimationListFragment f = new GifAnimationListFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		// Kept in the arguments bundle, which the framework restores when it recreates the
		// fragment.
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}
}
