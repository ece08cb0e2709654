/*
 * Shows the gallery as a three-page ViewPager with bursts, collages and animations, each page
 * being a fragment made by MyAdapter. If the application reports a recently picked photo, the
 * activity finishes at once without building the pager. While it is alive it registers itself with
 * the application instance, and onDestroy clears that. The cleanup menu item runs CleanupHelper on
 * a new thread behind a determinate progress dialog. Afterwards a Handler dismisses the dialog and
 * the adapter is notified and set on the pager again on the UI thread.
 */
package com.dravania.fastburstcamera.activities;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.helper.CleanupHelper;
import com.dravania.fastburstcamera.activities.helper.CleanupProgressCallback;
import com.dravania.fastburstcamera.activities.helper.gallerylist.BurstListFragment;
import com.dravania.fastburstcamera.activities.helper.gallerylist.CollageListFragment;
import com.dravania.fastburstcamera.activities.helper.gallerylist.GifAnimationListFragment;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class GalleryListActivity extends FragmentActivity {

	private Context cxt;
	/**
	 * The page count must match the positions 0 to 2 handled in getPageTitle and getItem.
	 */
	private static int NUM_AWESOME_VIEWS = 3;
	private MyAdapter adapter;
	private ViewPager awesomePager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		cxt = this;

		Log.i("insta", "create GalleryList");
		// When this is true the pager, action bar and registration are skipped, but onDestroy
		// still clears the registration.
		if (!FastBurstCameraApplication.instance.recentlyPickedPhoto()) {

			adapter = new MyAdapter(getSupportFragmentManager(), this);

			awesomePager = (ViewPager) findViewById(R.id.awesomepager);
			awesomePager.setAdapter(adapter);
			ActionBar ab = this.getActionBar();
			ab.setDisplayHomeAsUpEnabled(false);
			FastBurstCameraApplication.instance.setGalleryListActivity(this);
		} else {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		FastBurstCameraApplication.instance.setGalleryListActivity(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.listmenu, menu);
		return true;
	}

	/**
	 * Static, so it holds no activity reference apart from the context it is given.
	 */
	public static class MyAdapter extends FragmentPagerAdapter {

		private Context ctx;

		public MyAdapter(FragmentManager fm, Context ctx) {
			super(fm);
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			return NUM_AWESOME_VIEWS;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A position outside 0 to 2 gets an empty title.
			CharSequence title = "";
			switch (position) {

			case 0:
				title = ctx.getText(R.string.gallery);
				break;
			case 1:
				title = ctx.getText(R.string.collages);
				break;
			case 2:
				title = ctx.getText(R.string.animations);
				break;

			}
			return title;
		}

		@Override
		public Fragment getItem(int position) {
			// A position outside 0 to 2 returns null.
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = BurstListFragment.newInstance(position);
				break;
			case 1:
				fragment = CollageListFragment.newInstance(position);
				break;
			case 2:
				fragment = GifAnimationListFragment.newInstance(position);
				break;

			}
			return fragment;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		case R.id.cleanup:
			final CleanupHelper cleanupHelper = new CleanupHelper(this);
			final android.app.ProgressDialog dialog = android.app.ProgressDialog
					.show(this, getString(R.string.cleaning_up_bursts),
							getString(R.string.please_wait), false);
			// Determinate mode is needed so the counts passed to setMax and setProgress are shown.
			dialog.setIndeterminate(false);

			// Created on the UI thread, so handleMessage dismisses the dialog there. Errors from
			// dismiss are only logged.
			final Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					try {
						dialog.dismiss();
					} catch (Exception e) {
						Log.e("insta", "ouch", e);
					}

				}
			};

			(new Thread() {

				@Override
				public void run() {
					cleanupHelper.cleanup(new CleanupProgressCallback() {

						
						public void onProgress(final long current, final long total) {
							// The long counts are cast to int, so values above Integer.MAX_VALUE
							// wrap.
							dialog.setMax((int) total);
							dialog.setProgress((int) current);
						}
					});
					// Sent only after cleanup returns, so the dialog stays open for the whole run.
					handler.sendEmptyMessage(0);
					GalleryListActivity.this.runOnUiThread(new Runnable() {
						
						public void run() {
							// The adapter is notified and then set on the pager again so the pages
							// reflect the cleaned-up data.
							adapter.notifyDataSetChanged();
							awesomePager.setAdapter(adapter);

						}
					});

				}

			}).start();

			return true;

		}

		// Items other than cleanup are also reported as handled.
		return true;
	}

}
