/*
 * Shows an animated GIF in a WebView, either a stored animation looked up by id or one built from
 * a burst's pictures. When building, onCreate reads the options from the intent, opens the
 * progress dialog and starts GifWorker. The worker decodes each picture in the chosen index range,
 * scales it and blends crossfade frames from the previous picture. It watermarks and encodes the
 * frames into a temporary file, then hands that file to showGif on the UI thread. usedFilePath is
 * shared state: the worker writes it, showGif and the share button read it, and saveCurrentGif
 * moves the file and repoints it. onBackPressed asks before leaving an unsaved built animation.
 */
package com.dravania.fastburstcamera.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dravania.camera.LO;
import com.dravania.camera.Util;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.helper.ShareHelper;
import com.dravania.fastburstcamera.core.ThumbnailManager;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.GifAnimation;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.gif.AnimatedGifEncoder;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class GifAnimationActivity extends TrackedActivity {
	
	private WebView webView;

	private long burstId;
	/**
	 * Non-null only when the activity was opened with a "gifid" extra; onBackPressed then leaves
	 * without asking to save.
	 */
	private GifAnimation selectedGif;
	private List<Picture> pictures;
	private Bitmap usedBitmap = null;
	
	private String firstPath = null;
	/**
	 * Holds the worker's temporary output path until saveCurrentGif succeeds, and the final saved
	 * path after that.
	 */
	private String usedFilePath;

	private boolean currentSaved = false;

	/**
	 * Created by createPD before the worker starts, and dismissed by onPostExecute, by the
	 * worker's finally block or by onDestroy, whichever comes first.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * The worker's finally block resets this to null once a run ends.
	 */
	private GifWorker worker = null;
	
	@Override
	   public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LO.i("CREATE GIF ACTIVITY! "+(worker == null ? "worker is null" : "worker is ok"));
		
		// Full screen brightness is forced for as long as the animation is shown.
		WindowManager.LayoutParams p = getWindow().getAttributes();
        p.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(p);
		
		BurstDatabaseHelper helper = new BurstDatabaseHelper(this);
		try
		{
			setContentView(R.layout.viewgifanim);
			webView = ((WebView) findViewById(R.id.webView1));
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			
			// -1 marks a missing extra for both ids.
			burstId = getIntent().getLongExtra("burstid", -1);
			long gifId = getIntent().getLongExtra("gifid", -1);
			
			if(gifId != -1)
			{
				selectedGif = helper.getGifAnimation(gifId);
				File gif = new File(selectedGif.getPath());
				usedFilePath = selectedGif.getPath();
				// Width -1 makes showGif print only the file size, since a stored GIF's dimensions
				// are not read here.
				showGif(-1, -1, selectedGif.getPath(), gif.length());
				// A stored animation is already saved, so the save button is hidden.
				findViewById(R.id.savebutton).setVisibility(View.GONE);
			}
			else
			{
				String quality = getIntent().getStringExtra("quality");
				String size = getIntent().getStringExtra("size");
				// min and max are inclusive indices into the burst's pictures; a min of -1 makes
				// the worker use the whole burst.
				long min = getIntent().getLongExtra("min", -1);
				long max = getIntent().getLongExtra("max", -1);
				String framerateText = getIntent().getStringExtra("framerate");
				// The "timestretch" text becomes the crossfade alpha step; a non-numeric value
				// fails the parse in the worker and ends in the error dialog.
				String alphastepText = getIntent().getStringExtra("timestretch");
				
				pictures = helper.getPicturesInBurst(burstId);
				webView.setKeepScreenOn(true);
				
				if(progressDialog != null && progressDialog.isShowing())
				{
					progressDialog.dismiss();
				}
				
				if(worker == null)
				{
					worker = new GifWorker();
				}
				// The dialog must exist before execute, because the worker updates and dismisses
				// progressDialog from its loop.
				progressDialog = worker.createPD();
				worker.execute(min, max, quality, size, framerateText, alphastepText);

				findViewById(R.id.savebutton).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveCurrentGif();
					}
				});
			}

			findViewById(R.id.sharebutton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					File itemAsFile = new File(usedFilePath);
					ShareHelper.launchShareSinglePicture(GifAnimationActivity.this, itemAsFile);
				}
			});


		}
		catch (Throwable t) {
			// Any failure during setup, including running out of memory, goes to the application's
			// memory error handler.
			FastBurstCameraApplication.handleMemoryError(t);
		}
	}

	/**
	 * Moves the temporary GIF to <saveLocation>/animations/animation-<millis>.gif, stores a
	 * thumbnail and record for it, and marks it saved. On IOException the failure is only
	 * reported: usedFilePath and currentSaved stay unchanged, so Back still asks to save.
	 */
	private void saveCurrentGif()
	{
		BurstDatabaseHelper helper = new BurstDatabaseHelper(this);
		String saveLocation = ((FastBurstCameraApplication)getApplication()).getSaveLocation();
		long now = System.currentTimeMillis();

		// Without the separator, a base of "X" would produce "Xanimations" instead of a subfolder.
		if (!saveLocation.endsWith(File.separator))
			saveLocation += File.separator;
		File dir = new File(saveLocation+"animations");
		dir.mkdirs();
		String actualPath = saveLocation+"animations"+File.separator+"animation-"+now+".gif";
		try {
			Util.moveFile(new File(usedFilePath), new File(actualPath));
			byte[] bytes = ThumbnailManager.createThumbnailAsByteArray(actualPath, false, 200);
			
			helper.addGif(System.currentTimeMillis(), actualPath, bytes);
			usedFilePath = actualPath;
			Toast.makeText(this, R.string.animation_saved, Toast.LENGTH_SHORT).show();
			currentSaved = true;
			// A second save would move the file again and leave this record without its file.
			findViewById(R.id.savebutton).setVisibility(View.GONE);
		} catch (IOException e) {
			LO.reportException("could not save gif", e);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Leaves directly when the built animation was saved or a stored one is shown.
		if(currentSaved || selectedGif != null)
		{
			super.onBackPressed();
		} else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.the_current_animation_is_not_saved))
			.setCancelable(true)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Finishes even if the save failed, because saveCurrentGif only reports its
					// errors.
					saveCurrentGif();
					finish();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
	   protected void onSaveInstanceState(Bundle outState) {
	      super.onSaveInstanceState(outState);
	   }

	   @Override
	   public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);

	      if (progressDialog != null) {
	      int delayMillis = 500;

	      new Handler().postDelayed(new Runnable() {
	          public void run() {
		          }
		      }, delayMillis);
	      }
	   }	
	   
	   @Override
	   protected void onDestroy()
	   {
		   super.onDestroy();
		   // Dismissing here keeps the dialog from outliving its window; cancel(true) makes the
		   // worker's loop stop at its next picture check and delete its partial file.
		   if(progressDialog != null)
		   {
			   progressDialog.dismiss();
		   }
		   if(worker != null)
		   {
			   worker.cancel(true);
		   }
	   }

	   
	   private void showGif(final int w, final int h, final String tmpPath, final long size)
	   {
		   runOnUiThread(new Runnable() {
			   @Override
			   public void run()
			   {
				   String html = new String();
				   html = "<html ><body bgcolor=\"#000000\"><div style=\"text-align:center\"><img width=\"90%\" src=\""+usedFilePath+"\" /></div></body></html>";
				   webView.loadDataWithBaseURL("file://"+tmpPath+"/", html, "text/html", "utf-8", "");
				   TextView statusText = (TextView) findViewById(R.id.statustext);
				   if(w > -1)
				   {
					   statusText.setText(w+"x"+h+"\n"+Util.filesizeToMb(size));
				   } else
				   {
					   statusText.setText(Util.filesizeToMb(size));
				   }
			   }
		   });
	   }
	   
	   /**
	    * The execute parameters are, in order: min, max, quality, size, framerate and timestretch.
	    */
	   private class GifWorker extends AsyncTask<Object, Void, Void> {
		   
		   @Override
		   protected void onPostExecute(Void v) {
			   // Not called after the task is cancelled; the finally block in doInBackground
			   // handles the dialog in that case.
			   if(progressDialog.isShowing())
			   {
				   progressDialog.dismiss();
			   }
		   }
		   
		   /**
		    * Cancelling the dialog cancels the task with interrupt, which the encoding loop
		    * detects through isCancelled.
		    */
		   public ProgressDialog createPD()
		   {
			   ProgressDialog pd = ProgressDialog.show(GifAnimationActivity.this, " ",
						" " + getString(R.string.creating_gif_animation) + " ", false);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					 public void onCancel(DialogInterface dialog) {
						 cancel(true);
		         }
		     });
			   pd.setCancelable(true);
			   return pd;
		   }
		   
		@SuppressWarnings("resource")
		@Override
		protected Void doInBackground(Object... params) {
			  AtomicReference<Throwable> cardMoveError;
			  OutputStream bos = null;

			   try
			   {
			   cardMoveError = new AtomicReference<Throwable>();
			   final AtomicLong minimum = new AtomicLong((Long)params[0]);
			   final AtomicLong maximum = new AtomicLong((Long)params[1]);
			   String qualityText = (String)params[2];
			   String sizeText = (String)params[3];
			   int sizeMod = 4;
			   String framerateText = (String)params[4];
			   int alphaStep = Integer.parseInt((String)params[5]);

			   // Yields 4 for small, 2 for medium and 1 for any other text, because the medium
			   // check runs after the small/else assignment.
			   if(sizeText.equals(getText(R.string.small)))
			   {
				   sizeMod = 4;
			   } else
			   {
				   sizeMod = 1;
			   }
			   if(sizeText.equals(getText(R.string.medium)))
			   {
				   sizeMod = 2;
			   }
			   // Low maps to 15, medium to 10, high to 5, and best or any unmatched text to 1.
			   int quality = 1;
			   if(qualityText.equals(getText(R.string.low)))
			   {
				   quality = 15;
			   }
			   if(qualityText.equals(getText(R.string.medium)))
			   {
				   quality = 10;
			   }
			   if(qualityText.equals(getText(R.string.high)))
			   {
				   quality = 5;
			   }
			   if(qualityText.equals(getText(R.string.best)))
			   {
				   quality = 1;
			   }
			   
			   long framerate = 30;
			   try
			   {
				   // Takes the number before the first space, e.g. "15 fps" gives 15 and a 66 ms
				   // delay. Text without a space makes substring throw, so framerate stays 30.
				   framerate = Long.parseLong(framerateText.substring(0, framerateText.indexOf(" ")));
			   }
			   catch(Exception e)
			   {
				   //Do nothing.
			   }
				   AnimatedGifEncoder encoder = new AnimatedGifEncoder();
				   
				   // The first picture sets the frame size for the whole GIF. If it decodes to
				   // null, nothing is encoded or shown. An empty burst throws here and ends in the
				   // error dialog.
				   Bitmap bitmap = Util.getRotatedBitmap(pictures.get(0).getPath());
				   if(bitmap != null)
				   {
					   // For example, 1920x1080 with sizeMod 2 gives 960x540.
					   final int width = bitmap.getWidth() / sizeMod;
					   final int height = bitmap.getHeight() / sizeMod;
					   encoder.setSize(width, height);
					   encoder.setQuality(quality);
					   encoder.setFrameRate(framerate);
					   encoder.setDelay((int) (1000l/framerate));
					   encoder.setRepeat(0);
					   
					   String fileName = "_"+System.currentTimeMillis()+".gif";
					   String tmpPath = FastBurstCameraApplication.instance.getActualStoragePath(System.currentTimeMillis(), "animation");
					   usedFilePath = tmpPath + fileName;
					   Log.i("insta", "using temp path "+usedFilePath);
					   bos = new FileOutputStream(usedFilePath);
	
					   encoder.start(bos);
					   // Starts at 1 and counts every picture in range, including skipped ones, so
					   // the dialog shows a 1-based position.
					   final AtomicInteger encoded = new AtomicInteger(1);
					   
					   if(minimum.get() == -1)
					   {
						   minimum.set(0);
						   maximum.set(pictures.size()-1);
					   }
					   
					   firstPath = null;
					   long i = 0;
					   Bitmap prevBitmap = null;
					   Iterator<Picture> iterator = pictures.iterator();
					   while (iterator.hasNext()) {
						   Picture pic = iterator.next();
						   // Checked once per picture: a cancelled run closes and deletes the
						   // partial file and closes the activity.
						   if(isCancelled())
						   {
							   bos.close();
							   new File(usedFilePath).delete();
							   finish();
							   return null;
						   }
						   // The bounds are inclusive: min 2 and max 4 encode indices 2, 3 and 4.
						   if(i >= minimum.get() && i <= maximum.get())
						   {
							   if(firstPath == null)
							   {
								   firstPath = pic.getPath();
							   }
							   
							   Canvas c;
							   Bitmap bmp = Util.getRotatedBitmap(pic.getPath());
							   Bitmap usedBitmap;
							   if(sizeMod == 1)
							   {
								   // The copy gives a mutable bitmap that the Canvas below can
								   // draw the watermark onto.
								   usedBitmap = bmp == null ? null : bmp.copy(Bitmap.Config.ARGB_8888, true);
							   } else
							   {
								   usedBitmap = bmp == null ? null : Bitmap.createScaledBitmap(bmp, bmp.getWidth() / sizeMod, bmp.getHeight() / sizeMod, true);
							   }
							   if(usedBitmap != null)
							   {
								   Log.i("insta", "ready to encode "+encoded+" of "+pictures.size()+": " +usedBitmap.getWidth()+"x"+usedBitmap.getHeight());
								   // frames with a different size than the first one are skipped
								   if(usedBitmap.getWidth() == width && usedBitmap.getHeight() == height)
								   {
								   try {
									   if(progressDialog != null)
									   {
										   runOnUiThread(new Runnable() {
											   public void run() {
												   progressDialog.setTitle(getString(R.string.creating_animation));
												   progressDialog.setMax(pictures.size());
												   progressDialog.setProgress(encoded.get());
												   // The total is the size of the range, e.g. min 2 and
												   // max 4 show "x of 3".
												   progressDialog.setMessage(getString(R.string.num_of_num, encoded.get(), (maximum.get()+1l-minimum.get())));
											   }
										   });
									   }

										// fade from the previous frame into the current one
										if(prevBitmap != null)
										{
											// Adds intermediate frames in which the current
											// picture is drawn over a copy of the previous one at
											// rising alpha. For example, a step of 64 adds frames
											// at 64, 128 and 192 before the full frame.
											int fadeAlpha = alphaStep;
											while(fadeAlpha < 255)
											{
												Bitmap finalBitmap = prevBitmap.copy(Bitmap.Config.ARGB_8888, true);
												Paint p = new Paint();
												p.setAlpha(fadeAlpha);
												c = new Canvas();
												c.setBitmap(finalBitmap);
												Util.applyWatermark(GifAnimationActivity.this, c, usedBitmap.getWidth(), usedBitmap.getHeight(), ((FastBurstCameraApplication)getApplication()).isLiteVersion());
												c.drawBitmap(usedBitmap, 0, 0, p);
												encoder.addFrame(finalBitmap);
												fadeAlpha += alphaStep;
											}
										}
										c = new Canvas();
										c.setBitmap(usedBitmap);
										Util.applyWatermark(GifAnimationActivity.this, c, usedBitmap.getWidth(), usedBitmap.getHeight(), ((FastBurstCameraApplication)getApplication()).isLiteVersion());
										encoder.addFrame(usedBitmap);
										Log.i("insta", "added to encoder " + pic.getPath());
										prevBitmap = usedBitmap;
									} catch (Exception e) {
										e.printStackTrace();
									} catch (Error e) {
										e.printStackTrace();
									}
								   }
							   }
							   encoded.incrementAndGet();
						   }
						   i++;
					   }
					   // finish is needed before the stream is flushed and closed, so that the
					   // file ends as a complete GIF.
					   encoder.finish();
					   bos.flush();
					   bos.close();
					   File f = new File(usedFilePath);
					   // A missing or empty output closes the activity without any message.
					   if(!f.exists() || f.length() ==0)
					   {
						   finish();
					   } else
					   {
						   showGif(width, height, tmpPath, f.length());
					   }
					   if(cardMoveError.get() != null)
					   {
						   throw cardMoveError.get();
					   }
				   }
			   }
			   catch (Throwable t) {
				   t.printStackTrace();
				   if(bos != null)
				   {
					   try { bos.close(); } catch (IOException e) { }
					   new File(usedFilePath).delete();
				   }
				   runOnUiThread(new Runnable() {
					   public void run() {
						   new AlertDialog.Builder(GifAnimationActivity.this)
						   .setTitle(R.string.error)
						   .setMessage(R.string.giffail)
						   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							    public void onClick( DialogInterface dialog,  int whichButton) {
							    	finish();
							         }
						   }).show();
					   }
				   });
			   } finally {
				   if(progressDialog != null && progressDialog.isShowing())
				   {
					   progressDialog.dismiss();
				   }
				   // Clearing the reference lets onDestroy skip cancelling a worker that has
				   // already ended.
				   GifAnimationActivity.this.worker = null;
			   }
			   
		   return null;
		}
	   }
}
