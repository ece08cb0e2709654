/*
 * Shows one collage in a pinch-zoom view, in one of two modes. With a "collageid" extra it loads a
 * stored collage from its file, hides the layout and effect buttons and offers an info dialog.
 * Otherwise it builds a new collage from the pictures of the "burstid" burst, and each layout or
 * effect choice starts a CollageWorker that renders it again. usedBitmap is the rendered bitmap,
 * which the worker replaces on the UI thread and saveCurrentCollage writes out. Saving sets
 * currentSaved and savedFilename, every new render clears currentSaved, and both the back prompt
 * and sharing check that flag.
 */
package com.dravania.fastburstcamera.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dravania.camera.LO;
import com.dravania.camera.Util;
import com.dravania.fastburstcamera.BuildConfig;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.helper.ShareHelper;
import com.dravania.fastburstcamera.collage.CollageCreator;
import com.dravania.fastburstcamera.collage.effects.Effect;
import com.dravania.fastburstcamera.collage.effects.Effects;
import com.dravania.fastburstcamera.collage.effects.NoneEffect;
import com.dravania.fastburstcamera.collage.layout.CollageLayout;
import com.dravania.fastburstcamera.collage.layout.GridCollageLayout;
import com.dravania.fastburstcamera.controls.IconTextActionItem;
import com.dravania.fastburstcamera.controls.PinchZoomImageView;
import com.dravania.fastburstcamera.controls.QuickAction;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Collage;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CollageActivity extends TrackedActivity {
	protected static final int REQ_CODE_COLLAGE_EDIT = 44;
	protected static final String LOG_TAG = "insta";
	protected String aviaryDestination, aviarySessionId, aviarySrc;

	@Override
	public void onBackPressed() {
		// Only an unsaved new collage prompts. A stored collage (createdCollage set) or an already
		// saved one goes straight back, and cancelling the dialog keeps the activity open.
		if (!currentSaved && createdCollage == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.current_collage_is_not_saved))
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// If the save throws, for example because nothing has been
									// rendered yet, the error is only printed and the activity
									// still finishes.
									try {
										saveCurrentCollage();
									} catch (IOException e) {
										e.printStackTrace();
									}
									finish();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Throws an IOException while no collage is shown. Writes usedBitmap as a JPEG at quality 100,
	 * records it in the database and marks the collage saved. Returns the file path.
	 */
	private String saveCurrentCollage() throws IOException {
		if (usedBitmap == null)
			throw new IOException("no collage is shown");

		BurstDatabaseHelper helper = new BurstDatabaseHelper(this);
		FastBurstCameraApplication app = (FastBurstCameraApplication) this
				.getApplication();
		// Adds a trailing separator when it is missing, so "dir" and "dir/" both give
		// "dir/collages/".
		String location = app.getSaveLocation();
		if (!location.endsWith(File.separator))
			location += File.separator;
		// The same millisecond value names the file ("collage-<time>.jpg") and is stored with the
		// database row.
		long time = System.currentTimeMillis();
		(new File(location + "collages")).mkdirs();
		String filename = location + "collages" + File.separator + "collage-" + time + ".jpg";
		
		// The finally block closes the stream even if compress throws, and the database row is
		// only added after the file has been written.
		FileOutputStream out = new FileOutputStream(new File(filename));
		try {
			usedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			out.close();
		}

		helper.addCollage(time, filename);
		
		Toast.makeText(CollageActivity.this, R.string.collage_saved,
				Toast.LENGTH_SHORT).show();
		currentSaved = true;
		savedFilename = filename;
		return filename;

	}

	/**
	 * Stays null until the first render finishes. CollageWorker clears the view and recycles the
	 * old bitmap before it sets a new one.
	 */
	private Bitmap usedBitmap = null;

	private PinchZoomImageView imageView;
	/**
	 * Stays null until the user picks a layout or one is restored. The worker then falls back to
	 * GridCollageLayout(4, -1, 10).
	 */
	private CollageLayout selectedLayout;
	private Effect selectedEffect = new NoneEffect();
	/**
	 * Every CollageWorker run sets this to false and saveCurrentCollage sets it to true. It
	 * decides whether back prompts and whether share writes a new file.
	 */
	private boolean currentSaved = false;
	/** The file of the last save, shared again while currentSaved holds. */
	private String savedFilename;
	/**
	 * When non-null, the activity is in read-only mode: there is no rendering, no save button and
	 * no back prompt.
	 */
	private Collage createdCollage;

	/**
	 * Is -1 when the intent carries no "burstid" extra.
	 */
	private long burstId;

	/**
	 * Created on the UI thread by CollageWorker and dismissed through its dismissProgress
	 * runnable.
	 */
	ProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen at full brightness while this window is shown.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(lp);
		// Restores only the layout. A missing entry leaves selectedLayout null, so the default
		// grid is used.
		if (savedInstanceState != null) {
			CollageLayout layout = savedInstanceState
					.getParcelable("layout");
			if (layout != null)
				selectedLayout = layout;
		}
		BurstDatabaseHelper helper = new BurstDatabaseHelper(this);
		// Any Throwable during setup, including an out-of-memory error from decoding, goes to
		// handleMemoryError and is not rethrown.
		try {
			setContentView(R.layout.viewcollage);
			imageView = (PinchZoomImageView) this
					.findViewById(R.id.zoomimage);

			this.burstId = getIntent().getLongExtra("burstid", -1);
			long collageId = getIntent().getLongExtra("collageid", -1);

			// -1 means no stored collage was asked for, so a new one is built from the burst.
			if (collageId != -1) {
				createdCollage = helper.getCollage(collageId);
			}

			ImageButton layoutButton = (ImageButton) this
					.findViewById(R.id.layoutbutton);
			ImageButton effectButton = (ImageButton) this
					.findViewById(R.id.effectbutton);
			ImageButton infoButton = (ImageButton) this
					.findViewById(R.id.infobutton);
			if (createdCollage != null) {
				layoutButton.setVisibility(View.GONE);
				effectButton.setVisibility(View.GONE);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A sample size of 2 halves each dimension, so a 2000x1500 file is shown as
				// 1000x750 with a quarter of the pixels.
				opts.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(createdCollage.getPath(),
						opts);
				imageView.setImageBitmap(bm);
				infoButton.setVisibility(View.VISIBLE);
				infoButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						File file = new File(createdCollage.getPath());
						AlertDialog.Builder builder = new AlertDialog.Builder(CollageActivity.this);
						builder.setMessage(getString(R.string.location) + " : " + createdCollage.getPath() + "\n" + getString(R.string.size) +  " : " + Util.readableFileSize(file.length()))
								.setCancelable(false)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			} else {
				// The first render starts here with the restored layout, or with the default grid
				// if there is none.
				List<Picture> pictures = helper.getPicturesInBurst(burstId);
				cc = new CollageCreator(pictures);

				new CollageWorker().execute(null, null, null);
				effectButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						final QuickAction qa = new QuickAction(v);
						// Picking an effect keeps the current layout and renders again with that
						// effect.
						for (final Effect ef : Effects.getAvailableEffects()) {
							Drawable d = getResources().getDrawable(
									ef.getIconId());
							IconTextActionItem a = new IconTextActionItem(d,
									ef.getName(), ef);
							a.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									selectedEffect = ef;
									qa.dismiss();
									new CollageWorker().execute(null, null,
											null);
								}
							});
							qa.addActionItem(a);
						}
						qa.setAnimStyle(4);
						qa.show();
					}
				});

				layoutButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Drawable d = getResources().getDrawable(
								R.drawable.ic_menu_collage);
						final QuickAction qa = new QuickAction(v);
						// The layouts come from the creator, and picking one keeps the current
						// effect.
						for (final CollageLayout layout : cc.getLayouts()) {
							IconTextActionItem a = new IconTextActionItem(d,
									layout.getStringDescription(), layout);
							a.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									applyLayout(layout);
									qa.dismiss();
									new CollageWorker().execute(null, null,
											null);
								}
							});
							qa.addActionItem(a);
						}
						qa.setAnimStyle(4);
						qa.show();
					}
				});
				ImageButton b = (ImageButton) CollageActivity.this
						.findViewById(R.id.savebutton);
				b.setVisibility(View.VISIBLE);
				// Each press writes a new timestamped file and database row. Failures go to
				// LO.reportException and are not shown to the user.
				b.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						try {
							saveCurrentCollage();
						} catch (Exception e) {
							LO.reportException("collage", e);
						}
					}
				});
			}
				// This sits outside both branches, so the edit button's visibility is set in both
				// modes.
				ImageButton aviaryButton = (ImageButton) this
						.findViewById(R.id.editbutton);
				if(!BuildConfig.aviary) { // hide the edit button unless this is an aviary build
					aviaryButton.setVisibility(View.GONE);
				}
		

		ImageButton shareButton = (ImageButton) this
				.findViewById(R.id.sharebutton);
		shareButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				try {
					File file;
					// A new collage is written first unless it is already saved, so sharing it
					// again adds no other file or database entry.
					if (createdCollage != null) {
						file = new File(createdCollage.getPath());
					}
					else {
						String filename = currentSaved ? savedFilename : saveCurrentCollage();
						file = new File(filename);
					}
					
					ShareHelper.launchShareSinglePicture(CollageActivity.this, file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		} catch (Throwable t) {
			FastBurstCameraApplication.handleMemoryError(t);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the layout is kept, so after recreation the effect goes back to NoneEffect.
		outState.putParcelable("layout", selectedLayout);
		
	}

	
	
	/**
	 * Only records the choice. The caller starts the CollageWorker that uses it.
	 */
	private void applyLayout(CollageLayout layout) {
		this.selectedLayout = layout;

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private CollageCreator cc;

	/**
	 * Renders the collage off the UI thread. It posts the progress dialog, posts release of the
	 * old bitmap, builds the new one in the background, posts it to the view, and posts a
	 * dismissal on success or on failure.
	 */
	private class CollageWorker extends AsyncTask<Void, Void, Void> {

		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Cleared before rendering, so leaving during or after a render prompts to save
				// again.
				currentSaved = false;
				// The posted UI runnables store their exception here, and it is read once after
				// the last post.
				final AtomicReference<Throwable> failed = new AtomicReference<Throwable>();
				CollageActivity.this.runOnUiThread(new Runnable() {
					
					public void run() {
						progressDialog = ProgressDialog.show(CollageActivity.this, " ", " " + getString(R.string.creating_collage) + " ", true);
					}
				});
				
				CollageActivity.this.runOnUiThread(new Runnable() {
					
					public void run() {
						try {
						
							if (usedBitmap != null) {
								// The view lets go of the bitmap before it is recycled, so it
								// never draws a recycled bitmap.
								imageView.setImageBitmap(null);
								usedBitmap.recycle();
								usedBitmap = null;
							}
						}
						catch (Exception t) {
							failed.set(t);
						}
					}
				});
				// Asks for a collection before the full-size collage is allocated.
				System.gc();
				
				CollageLayout used = selectedLayout != null ? selectedLayout
						: new GridCollageLayout(4, -1, 10);
			
				// Built on the background thread with the chosen layout and effect.
				final Bitmap bm = cc.createFull(getResources(), used,
						selectedEffect, CollageActivity.this);
				
				
				CollageActivity.this.runOnUiThread(new Runnable() {
					
					public void run() {
						try {
						DisplayMetrics dm = new DisplayMetrics();
						CollageActivity.this.getWindowManager().getDefaultDisplay()
								.getMetrics(dm);
					
						// The new image is fitted to the current display size in pixels.
						imageView.setImage(bm, dm.widthPixels,
								dm.heightPixels);
						usedBitmap = bm;
						
						} catch (Exception t) {
							failed.set(t);
						}
					}
				});
				if (failed.get() != null) {
					throw failed.get();
				}
			} catch (Throwable e) {
				// Shows an error dialog whose OK button finishes the activity. The finally block
				// still posts the progress dismissal if posting the dialog fails.
				try {
					e.printStackTrace();
					CollageActivity.this.runOnUiThread(new Runnable() {
						
						public void run() {
							new AlertDialog.Builder(CollageActivity.this)
									.setTitle(R.string.error)
									.setMessage(R.string.collagefail)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();

												}
											}).show();
						}
					});
				}
				finally {
					CollageActivity.this.runOnUiThread(dismissProgress);
				}
				return null;
			}
			CollageActivity.this.runOnUiThread(dismissProgress);
			return null;
		}

		/** Posted after the show, so it runs after it. */
		private final Runnable dismissProgress = new Runnable() {

			public void run() {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		};

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
