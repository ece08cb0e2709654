/*
 * Holds the process-wide state of the burst camera: the chosen camera setup, the buffer and
 * byte-array managers, the save location and the background writer that turns captured frames into
 * JPEG files. initialize(Camera) must run before getBm or getBam and before frames are queued,
 * because it sizes the buffers from the selected preview resolution and starts the single writer
 * thread. Capture code puts ByteArray or Dynaloc items on the write queue. The writer takes each
 * one, writes a file under getActualStoragePath, records it in the database, broadcasts a
 * new-picture intent and returns the buffer. Width, height, rgbi and rgbs are shared between
 * initialize and the writer, so a resolution change waits for the current save to finish.
 */
package com.dravania.fastburstcamera.platform;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dravania.camera.CameraSetupApi;
import com.dravania.camera.ExceptionReporter;
import com.dravania.camera.LO;
import com.dravania.camera.LightMode;
import com.dravania.camera.RotationManager;
import com.dravania.camera.RotationManager.Rotation;
import com.dravania.camera.Util;
import com.dravania.camera.controls.PreviewControl;
import com.dravania.camera.memory.BAMInterface;
import com.dravania.camera.memory.BufferManager;
import com.dravania.camera.memory.ByteArray;
import com.dravania.camera.memory.DirectBuffersArrays;
import com.dravania.camera.memory.Dynaloc;
import com.dravania.camera.memory.LightModeSetup;
import com.dravania.camera.memory.NewByteArrayManager;
import com.dravania.fastburstcamera.BuildConfig;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.GalleryListActivity;
import com.dravania.fastburstcamera.activities.NewPictureListener;
import com.dravania.fastburstcamera.activities.RecorderActivity;
import com.dravania.fastburstcamera.activities.RgbCallbackHandler;
import com.dravania.fastburstcamera.activities.helper.LiteMode;
import com.dravania.fastburstcamera.activities.helper.ShareHelper;
import com.dravania.fastburstcamera.activities.helper.TrialHelper;
import com.dravania.fastburstcamera.core.RecordMode;
import com.dravania.fastburstcamera.core.cameras.DefaultCamera;
import com.dravania.fastburstcamera.core.cameras.SamsungSmartCamera;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.db.dao.Picture;
import com.dravania.fastburstcamera.effects.NightModeEffect;
import com.dravania.fastburstcamera.effects.ValueExtractor;
import com.dravania.fbc.NativeArrays;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.sourceforge.jheader.App1Header;
import net.sourceforge.jheader.App1Header.Tag;
import net.sourceforge.jheader.JpegHeaders;
import net.sourceforge.jheader.TagValue;

public class FastBurstCameraApplication extends Application implements MediaScannerConnection.MediaScannerConnectionClient {
	public static final String GROUP_ID = "YOUR_GROUP_ID";
	public static final String ITEM_ID = "YOUR_ITEM_ID";
	/**
	 * Starts at -1000 and becomes -100 on the first initialize; getUsedMemoryModifier exposes it.
	 */
	private static int selectedMemModifier = -1000;
	private static boolean trial = false;
	private static boolean bugHandlerEnabled = true;
	public static int displayWidth;
	public static int displayHeight;
	public static final String DIRECTORY_NAME = "FastBurstCamera";
    public static final String DIRECTORY_NAME_ULTRA = "UltraBurstCamera";

	public static FastBurstCameraApplication instance;

	protected static final int THUMBDIV = 8;
    /**
     * Pattern used for file names, so frames taken in the same second still get distinct names
     * through the millisecond part.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS");
    private DateFormat shortdateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public Camera.Size lastUsedSize;
	
    /**
     * Frames waiting to be saved; created with capacity 100 on the first initialize, so it is null
     * until then.
     */
    private BlockingQueue<Object> writeQueue;
    private Thread writeWorker;
    private static CameraSetupApi cameraSetup;
    private static Camera.Size selectedSize;
    private BurstDatabaseHelper dbHelper;
    private List<Camera.Size> supportedSizes;
    private SharedPreferences preferences;
    private NewByteArrayManager bam;
    /**
     * Full-size ARGB work array for writeYuvAsJpg, width * height ints.
     */
    private int[] rgbi;
    /**
     * Thumbnail ARGB array of (width / THUMBDIV) * (height / THUMBDIV) ints; for 640x480 that is
     * 80 * 60 = 4800. Night mode replaces it with a new array.
     */
    private int[] rgbs;
    private String[] resolutions;
    private Activity frontActivity;

    private BufferManager bm;
    private PreviewControl activePreviewControl;

    /**
     * Set once the first initialize has built the managers; getBm, getBam, getInfoBoxString and
     * toString check it.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private int width;
    private int height;

    private long initTime;

    private RecorderActivity recorderActivity;
    private GalleryListActivity listActivity;
    private MediaScannerConnection mediaScannerConnection;

    private RgbCallbackHandler rgbHandler;

    private int cameraId;

    private List<NewPictureListener> newPicListeners = new ArrayList<NewPictureListener>();

    /**
     * Item the writer thread is saving now, or null when it is between items; isSavingIdle and
     * initialize read it.
     */
    private AtomicReference<Object> currentWritingByteArray = new AtomicReference<Object>(null);
    /**
     * Shared recorder state; while it is NORMAL and a free buffer remains, the writer waits
     * instead of saving.
     */
    private AtomicReference<RecordMode> recorderStateHandler = new AtomicReference<RecordMode>(RecordMode.NONE);

    /**
     * True only on the device whose model string matches this value; the constructor then picks
     * the matching camera setup.
     */
    public static boolean isGalaxyCamera() {
        return android.os.Build.MODEL.equals("EK-GC100");
    }

    public static CameraSetupApi getCameraSetup() {
        return cameraSetup;
    }

    public static boolean isTrialEnabled() {
        return trial;
    }

    static {
        // Loads the native array library before any instance exists and installs a reporter that
        // sends exceptions to Crashlytics when enabled and stores a stack trace in the database
        // once the application exists. Any failure inside the reporter is swallowed so reporting
        // never throws back into the caller.
        System.loadLibrary("nativearrays");

        LO.installExceptionReporter(new ExceptionReporter() {
            @Override
            public void handleException(String tag, Exception e) {
                try {
                    if (bugHandlerEnabled) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (instance != null) {
                        instance.setLastException(Util.whoCalledMe(20, e));
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        });
    }

    /**
     * Picks the camera setup from the device model, so getCameraSetup returns a value from
     * construction onward; the static instance is set here and used by the exception reporter and
     * the static helpers.
     */
    public FastBurstCameraApplication() {
        if (isGalaxyCamera()) {
            cameraSetup = new SamsungSmartCamera();
        } else {
            cameraSetup = new DefaultCamera();
        }

        log("constructed application");

        FastBurstCameraApplication.instance = this;
    }

    public BufferManager getBm() {
    	// Throws until initialize has run, because the buffer manager is built there from the
    	// selected resolution.
    	if(!initialized.get()) throw new IllegalStateException("can not get buffer manager - initialize not yet called");
    	return bm;
    }
    
    public NewByteArrayManager getBam() {
        if(!initialized.get()) throw new IllegalStateException("can not get byte array manager - initialize not yet called");
        return bam;
    }
    
    public void setPreviewControl(PreviewControl pc) {
    	this.activePreviewControl = pc;
    }

    public String[] getResolutions() {
        return resolutions;
    }

    public void registerPictureHandler(RgbCallbackHandler rgbHandler) {
        this.rgbHandler = rgbHandler;
    }

    /**
     * A null argument installs a fresh reference holding NONE, so the writer thread never waits on
     * a stale recorder state.
     */
    public void registerRecorderStateHandler(AtomicReference<RecordMode> recorderStateHandler) {
        if (recorderStateHandler == null) {
            this.recorderStateHandler = new AtomicReference<RecordMode>(RecordMode.NONE);
        } else {
            this.recorderStateHandler = recorderStateHandler;
        }
    }

    /**
     * Idle means no queue yet, or an empty queue with no item being written. The queue check comes
     * first, so an item just taken but not yet marked current can briefly read as idle.
     */
    public boolean isSavingIdle() {
        BlockingQueue<Object> writeQueue = this.writeQueue;
        if (writeQueue == null) {
            return true;
        }

        if (!writeQueue.isEmpty()) {
            return false;
        }

        if (currentWritingByteArray.get() != null) {
            return false;
        }

        return true;
    }

    /**
     * First call: creates the database helper, save folder, media scanner link, write queue,
     * resolution list, buffer managers and the writer thread. Later calls rebuild buffers only
     * when the selected size differs from the current width and height; otherwise reinitBm stays
     * false and only the preshot queue size is refreshed. Example: first call at 640x480 allocates
     * 307200 rgbi ints; a later call still at 640x480 skips reallocation.
     */
    public void initialize(final Camera camera) {
        ShareHelper.cleanSafelocation(this);

        boolean reinitBm = true;

        trial = TrialHelper.isTrialEnabled(new BurstDatabaseHelper(this));

        if (Build.VERSION.SDK_INT >= 17) {
            camera.enableShutterSound(false);
        }

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        displayWidth = display.getWidth();
    	displayHeight = display.getHeight();

    	Log.i("insta", "refresh rate is " + display.getRefreshRate() + " fps");
    	supportedSizes = camera.getParameters().getSupportedPreviewSizes();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        String pref = preferences.getString("memoryPref", "-100");
        boolean highres = preferences.getBoolean("highres", false);
        // throws if the stored memory preference is not a number
        Integer.parseInt(pref);

        // On a repeated call the buffers are rebuilt only when the selected resolution changed.
        // Queued frames are dropped, the frame being saved is finished, and the old arrays freed
        // before new ones of the new size are allocated below.
        if (initialized.get()) {
            // if we were already initialized, check if the resolution has been changed,
            // in that case reinitialize too
            Camera.Size size = getSelectedSize(camera);

            // Compares against the size the current buffers were built for; a change means every
            // array must be rebuilt.
            if(this.height != size.height || this.width != size.width) {
                // Dropping queued items means frames of the old size are never saved with the new
                // dimensions.
                getWriteQueue().clear();
                // the writer reads the sizes and the arrays while it saves
                while (currentWritingByteArray.get() != null) {
                    SystemClock.sleep(10);
                }
            	// Width and height are updated only after the writer has gone idle, since it reads
            	// them while encoding.
            	this.height = size.height;
            	this.width = size.width;
            	bm = new BufferManager(getCameraSetup().getTempBufCount() ,width, height);

                // Old arrays are freed here and new ones of the new size are allocated in the
                // reinitBm step below.
                bam.deallocateArrays();
            } else {
            	reinitBm = false;
            }
        }

        // Runs only on the first call, or on every call while an exception above leaves
        // initialized false.
        if (!initialized.get()) {
            dbHelper = new BurstDatabaseHelper(this);
            String path = getSaveLocation();
            File dir = new File(path);
            dir.mkdirs();
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

            if (this.preferences.getBoolean("mediascanner", true)) {
                // the camera screen's resume may have connected it already
                ensureMediaScannerStarted();
            }

            // Bounded at 100 items, so a producer using put or add blocks or fails once 100 frames
            // wait.
            writeQueue = new ArrayBlockingQueue<Object>(100);
            initResolutions(highres);

            selectedMemModifier = -100;
            Camera.Size size = getSelectedSize(camera);
            this.height = size.height;
            this.width = size.width;
        	bm = new BufferManager(getCameraSetup().getTempBufCount(), width, height);

            // The static block already loaded this library; this second load is a no-op for the
            // runtime once it is loaded.
            System.loadLibrary("nativearrays");

            BAMInterface impl = null;
            // The camera setup decides the backing store: direct buffers, which the writer must
            // hand back to the preview control after saving, or native arrays.
            if (getCameraSetup().useDirectBuffers()) {
                impl = new DirectBuffersArrays();
            } else {
                impl = new NativeArrays();
            }

            bam = new NewByteArrayManager(impl);

            // Marked before the thread starts, so getBam and getBm already work when the writer
            // first runs.
            initialized.set(true);

            // Only one writer is ever started per process; later initialize calls reuse it.
            if (writeWorker == null) {
	            writeWorker = new Thread(new Runnable() {
	                public void run() {
	                    while (true) {
	                        try {
                                // While normal recording still has free buffers, saving is
                                // deferred by polling every 100 ms; once buffers run out or
                                // recording stops, the writer drains the queue.
                                while (recorderStateHandler.get() == RecordMode.NORMAL && bam.hasFreeBuffer()) {
                                    Thread.sleep(100);
                                }

	                            // Blocks until an item is queued.
	                            Object o = getWriteQueue().take();

                                // Publishing the item before writing lets isSavingIdle and
                                // initialize see that a save is in progress.
                                currentWritingByteArray.set(o);
                                Object tmpObj = currentWritingByteArray.get();

                                if (tmpObj == null) {
                                    continue;
                                }

	                            // Preview frames: the ultra package converts through the RGB path,
	                            // others through the platform NV21 encoder with EXIF; an empty
	                            // result means the write failed and nothing is recorded or
	                            // broadcast.
	                            if(tmpObj instanceof ByteArray) {
	                            	// normal byte array buffer
	                            	ByteArray ba = (ByteArray)tmpObj;
	                            	
	                            	try {
                                        String savedFile = "";

                                        if (isUltraVersion() == true) {
                                            savedFile = writeYuvAsJpg(ba.getData(), ba.getTimestamp(), ba.getRotation(), isUltraVersion(), rgbHandler, ba.getTag());
                                        } else {
                                            savedFile = writeYuvAsJpgPlatform(ba.getData(), ba.getTimestamp() , ba.getRotation(), isUltraVersion(), rgbHandler, ba.getTag(), ba.getCameraId(), ba.getLightModeSetup());
                                        }

		                                // The broadcast carries burst id, database picture id and
		                                // the current size such as "640x480".
		                                if (!Util.isEmpty(savedFile)) {
		                                    long pictureId = dbHelper.addPicture(ba.getBurstId(), ba.getTimestamp(), savedFile);

		                                    final Intent broadcastIntent = new Intent();
	                                        broadcastIntent.setAction("com.dravania.fastburstcamera.newpicture");
	                                        broadcastIntent.putExtra("burstid", ba.getBurstId());
	                                        broadcastIntent.putExtra("pictureid", pictureId);
	                                        broadcastIntent.putExtra("resolution", width + "x" + height);

	                                        sendBroadcast(broadcastIntent);
		                                }
	                            	} finally {
                                        // The finally block returns the buffer even when writing
                                        // throws, so the pool does not shrink after a failed save.
                                        if (getCameraSetup().useDirectBuffers()) {
                                            activePreviewControl.returnUsedBuffer(ba.getData());
                                        }

	                            		bam.returnBuffer(ba);
	                                    currentWritingByteArray.set(null);
	                            	}
	                            }

	                            // High-resolution captures already carry their bytes; they are
	                            // written as-is without a tag folder.
	                            if(tmpObj instanceof Dynaloc) {
	                            	Dynaloc d = (Dynaloc)tmpObj;
	                            	
                                    String savedFile = writeHiresJpg(d.getBytes(), d.getTimestamp(), RotationManager.Rotation.R_0, rgbHandler, "");

	                                if (!Util.isEmpty(savedFile)) {
	                                    long pictureId = dbHelper.addPicture(d.getBurstId(), d.getTimestamp(), savedFile);
	                                    final Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.dravania.fastburstcamera.newpicture");
                                        broadcastIntent.putExtra("burstid", d.getBurstId());
                                        broadcastIntent.putExtra("pictureid", pictureId);
                                        broadcastIntent.putExtra("resolution", width + "x" + height);

	                                    sendBroadcast(broadcastIntent);
	                                }
	                                currentWritingByteArray.set(null);
	                            }
	                            
	                            // After the last queued item is written the recorder screen is
	                            // told its final photo is done.
	                            if(getWriteQueue().size() == 0 && recorderActivity != null) {
	                            	recorderActivity.setLastPhotoFlag();
	                            }
	                        } catch (Exception e) {
	                            // Any exception ends only the current item; the loop continues
	                            // with the next one.
	                            Log.i("insta", "breaking writer thread due to : " + e);
	                            e.printStackTrace();
	                            currentWritingByteArray.set(null);
	                        }
	                    }
	                }
	            });

	            writeWorker.start();
            }
        }

        // Allocated after the managers exist; on a repeated call with unchanged size this block is
        // skipped and the old arrays are kept.
        if (reinitBm) {
            rgbi = new int[width * height];
            rgbs = new int[(width / THUMBDIV) * (height / THUMBDIV)];

            bam.allocateArrays(width, height, isUltraVersion(), highres, -100);
        }

        // Preshot queue length comes from preferences with 25 as default, applied on every
        // initialize.
        int bufSize = preferences.getInt("preshotbuffersize", 25);
        bam.setPreshotQueueSize(bufSize);

        log("initialized " + bam.getMax() + " images");
    	initTime = System.currentTimeMillis();
    }

    /**
     * Replaces each slash, question mark and asterisk with a dash, so "a/b?c*" becomes "a-b-c-".
     */
    private static String safeFilename(String s) {
        return s.replaceAll("/", "-").replaceAll("\\?", "-").replaceAll("\\*", "-");
    }
    
    /**
     * Encodes an NV21 frame of the current width and height to a full-quality JPEG, builds the
     * thumbnail in rgbs, writes EXIF fields, then registers the file with the media scanner and
     * MediaStore. Returns the path, or an empty string after closing the stream, showing a toast
     * and reporting when anything before the EXIF step fails.
     */
    private String writeYuvAsJpgPlatform(byte[] yuvs, long timestamp, Rotation rotation, boolean bw, RgbCallbackHandler callback, String tag, int cameraId, LightModeSetup lightModeSetup){
        final YuvImage image = new YuvImage(yuvs, ImageFormat.NV21, width, height, null);          
        String timeStr = dateFormat.format(timestamp);
        String savedFile = "";

        // A null tag becomes empty so the tag.equals calls below and in getActualStoragePath never
        // see null.
        if(tag == null || tag.equals("")) {
        	tag = "";
        }

        String labelDir = getActualStoragePath(timestamp, tag);

        new File(labelDir).mkdirs();
        // A non-empty tag prefixes the name with tag and underscore, so tag "run" gives "run_"
        // followed by the formatted time and ".jpg".
        String f = labelDir + File.separator + safeFilename((tag.equals("") ? "" : (tag + "_"))) + safeFilename(timeStr) + ".jpg";
        FileOutputStream fos = null;

        try {
	        long start = System.currentTimeMillis();
	        
	        final File file = new File(f);
	        fos = new FileOutputStream(file);

            // Night mode builds ARGB pixels through NightModeEffect instead of the YuvImage
            // encoder, and runs the same effect again on the 1/THUMBDIV thumbnail.
            if (lightModeSetup.getLightMode() == LightMode.NIGHT) {
                NightModeEffect nme = new NightModeEffect(width , height, 1, lightModeSetup.getVal());
                int[] nmeColors = nme.createNightModeDeadSimple(yuvs, null, width, height);

                Bitmap bitmap = Bitmap.createBitmap(nmeColors, width, height, Bitmap.Config.ARGB_8888);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                // The thumbnail is decoded first so the anonymous extractor can read rgbs before
                // the field is replaced by the effect output.
                Util.decodeYUVSmaller(rgbs, yuvs, width, height, rotation, THUMBDIV, cameraId);
                NightModeEffect nmeSmall = new NightModeEffect(width / THUMBDIV, height / THUMBDIV, 1, lightModeSetup.getVal());
                rgbs = nmeSmall.createNightModeDeadSimple(null, new ValueExtractor() {
                    public int get(int i) {
                        return rgbs[i];
                    }
                }, width / THUMBDIV, height / THUMBDIV);
            } else {
                // Thumbnail decode errors are reported but do not fail the save, because the JPEG
                // has already been written.
                image.compressToJpeg(new Rect(0, 0, width, height), 100, fos);

                try {
                    Util.decodeYUVSmaller(rgbs, yuvs, width, height, rotation, THUMBDIV, cameraId);
                } catch (Exception e) {
                    LO.reportException("insta", e);
                }
            }

	        fos.flush();
	        fos.close();

            try {
                // Maps capture rotation to an EXIF orientation: R_0 gives ROTATE_90, R_90 gives
                // ROTATE_180, R_180 gives ROTATE_270, R_270 gives NORMAL.
                int orientation = ExifInterface.ORIENTATION_NORMAL;

                if(rotation == Rotation.R_90) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                }

                if(rotation == Rotation.R_180) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                }

                if(rotation == Rotation.R_270) {
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                }

                if(rotation == Rotation.R_0) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                }

                // Camera id 1 swaps the 90 and 270 results, so R_180 on that camera ends as
                // ROTATE_90; NORMAL and 180 stay unchanged.
                if (cameraId == 1) {
	                if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
	                	orientation = ExifInterface.ORIENTATION_ROTATE_270;
	                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
	                	orientation = ExifInterface.ORIENTATION_ROTATE_90;
	                }
                } 

                // The header rewrite works on the closed file, which is why the stream is flushed
                // and closed first.
                JpegHeaders jpgHdrs = new JpegHeaders(f);

                jpgHdrs.convertToExif();
                App1Header app1Header = jpgHdrs.getApp1Header();

                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                String exifTimeStamp = format.format(timestamp);
                // Sub-second part for the EXIF subsec tags; a timestamp ending in 1234 gives 234.
                long milli = timestamp % 1000L;

                app1Header.setValue(new TagValue(Tag.IMAGEDESCRIPTION, "bla bla bla"));

                app1Header.setValue(new TagValue(Tag.DATETIME, exifTimeStamp));
                app1Header.setValue(new TagValue(Tag.DATETIMEORIGINAL, exifTimeStamp));
                app1Header.setValue(new TagValue(Tag.DATETIMEDIGITIZED, exifTimeStamp));

                app1Header.setValue(new TagValue(Tag.ORIENTATION, Integer.valueOf(orientation)));
                app1Header.setValue(new TagValue(Tag.MODEL, "Fast Burst Camera for Android " + Build.PRODUCT));
                app1Header.setValue(new TagValue(Tag.MAKE, "Fast Burst Camera for Android " + Build.PRODUCT));

                app1Header.setValue(new TagValue(Tag.SUBSECTIMEORIGINAL, Long.valueOf(milli)));
                app1Header.setValue(new TagValue(Tag.SUBSECTIMEDIGITIZED, Long.valueOf(milli)));

                jpgHdrs.save(false);

                System.out.println(this + " wrote exif timestamp");
            } catch (Exception e) {
                e.printStackTrace();
                // no big deal if we could not write exif headers
            }

            // Duration covers encoding and EXIF writing and sets the lite-version delay below.
            long took = System.currentTimeMillis() - start;
	        
	        Boolean upgradeNag = (TrialHelper.getLiteMode(new BurstDatabaseHelper(this)) == LiteMode.BW) ? true : false;

	        // In the lite build without trial and outside BW lite mode, the writer sleeps at least
	        // one second per picture, or as long as the save took if longer; a 1500 ms save sleeps
	        // 1500 ms.
	        if(isLiteVersion() && !isTrialEnabled() && !upgradeNag){
	    		long sleep = 1000L;
	    		if(took >= 1000L) {
	    			sleep = took;
	    		}
	        	// slow down saving in the lite version
	    		Thread.sleep(sleep);
	    		System.currentTimeMillis();
	    	}

            // Scanning happens only when the connection is up; otherwise the file is still
            // inserted into MediaStore next.
            if (mediaScannerConnection != null && mediaScannerConnection.isConnected()) {
            	mediaScannerConnection.scanFile(f, null);
            }

            addImageGallery(new File(f), this);

	        savedFile = f;

        } catch(Exception e){
	        // The stream may be open here, so it is closed quietly before reporting.
	        Log.i("insta" , "error writing file " + e.toString() + " " + Util.whoCalledMe(10, e));
	        try {
	            if (fos != null) fos.close();
	        } catch (IOException ignored) {
	        }

            makeErrorToast();
            LO.reportException("save", e);
	        savedFile = "";
        }

        return savedFile;

    }

    /**
     * Inserts a MediaStore row for the JPEG path; failures are reported and otherwise ignored.
     */
    private void addImageGallery(final File file, final Context context) {
    	try {
	    ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    	} catch (Exception e) {
    		LO.reportException("addImageGallery", e);
    	}
    }

    /**
     * Asks the media scanner to rescan the path when connected; does nothing otherwise.
     */
    public void checkIfDeleted(String path) {
        if (mediaScannerConnection != null && mediaScannerConnection.isConnected()) {
            mediaScannerConnection.scanFile(path, null);
        }
    }

    /**
     * Builds the folder for a picture from the save location, the optional date-subfolder
     * preference and the tag. Example without the date option: location "/x/FastBurstCamera/" and
     * tag "a/b" give "/x/FastBurstCamera/a-b"; an empty tag gives "/x/FastBurstCamera" after the
     * trailing separator is cut.
     */
    public String getActualStoragePath(long timestamp, String tag) {
        String location = getSaveLocation();
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    	boolean useDateSubFolder = pref.getBoolean("datesubfolder", false);
    	
    	String labelDir = "";

    	// With the date option the folder becomes location, then a separator, then a yyyy-MM-dd
    	// folder, then a space and the tag. Without it the tag is a subfolder of location.
    	if(useDateSubFolder == true) {
	        String shortDateDir = location;

	        if(!shortDateDir.endsWith(File.separator)) {
	        	shortDateDir += File.separator;
	        }

	        // The day folder uses the yyyy-MM-dd format, so all pictures of one day share a
	        // folder.
	        shortDateDir += safeFilename(shortdateFormat.format(timestamp));
	        labelDir = shortDateDir + (tag.equals("") ? "" : (" " + safeFilename(tag)));

    	} else {
    		// A separator is added only when the tag is non-empty and location lacks one, so no
    		// doubled separator appears.
    		labelDir = location + (tag.equals("") || location.endsWith(File.separator) ? "" : File.separator) + safeFilename(tag);
    	}
    	
    	// Only one trailing separator is removed; callers always append their own separator before
    	// the file name.
    	if(labelDir.endsWith(File.separator)){
    		// strip a trailing separator
    		labelDir = labelDir.substring(0, labelDir.length() - 1);
    	}

        return labelDir;
    }

    /**
     * Writes already encoded bytes unchanged to a time-named file in the untagged folder; returns
     * the path or an empty string after a toast and report.
     */
    private String writeHiresJpg(byte[] bytes, long timestamp, RotationManager.Rotation rotation,
                               RgbCallbackHandler callback, String tag) {
        long start = System.currentTimeMillis();
        String timeStr = dateFormat.format(timestamp);
        String savedFile = "";

        String labelDir = getActualStoragePath(timestamp, tag);
        new File(labelDir).mkdirs();
        String f;

        // Without a tag prefix two captures in the same millisecond map to the same name.
        f = labelDir + File.separator + safeFilename(timeStr) + ".jpg";
        
        try {
            File file = new File(f);            
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bytes);
                fos.flush();
            } finally {
                fos.close();
            }

            if (mediaScannerConnection != null && mediaScannerConnection.isConnected()) {
            	mediaScannerConnection.scanFile(f, null);
            }

            savedFile = f;
        } catch (Exception e) {
            Log.i("insta", "error writing file " + e.toString() + " " + Util.whoCalledMe(10, e));

            makeErrorToast();
            LO.reportException("save", e);
            savedFile = "";
        }

        long took = System.currentTimeMillis() - start;
        Log.i("insta", "capture took " + took + " msec");
        return savedFile;
    }

    /**
     * Decodes the frame into rgbi in colour or black and white, then compresses it to a
     * full-quality JPEG; the bw flag is set from isUltraVersion by the writer.
     */
    private String writeYuvAsJpg(byte[] yuvs, long timestamp, RotationManager.Rotation rotation,
                                 boolean bw, RgbCallbackHandler callback, String tag) {
        long start = System.currentTimeMillis();

        if (!bw) {
        	Util.decodeYUV(rgbi, yuvs, width, height, rotation);
        } else {
        	Util.decodeYUVasBlackWhite(rgbi, yuvs, width, height, rotation);
        }

        String timeStr = dateFormat.format(timestamp);
        String savedFile = "";

        String labelDir = getActualStoragePath(timestamp, tag);
        new File(labelDir).mkdirs();
        String f;

        f = labelDir + File.separator + safeFilename(timeStr) + ".jpg";

        Bitmap bitmap ;
        // For R_90 and R_270 the bitmap is width by height; for R_0 and R_180 the sides are
        // swapped, matching the layout the decode wrote into rgbi.
        if(rotation == Rotation.R_270 || rotation == Rotation.R_90){
	        bitmap = Bitmap.createBitmap(rgbi, width, height, Bitmap.Config.ARGB_8888);
        } else{
        	bitmap = Bitmap.createBitmap(rgbi, height, width, Bitmap.Config.ARGB_8888);
        }

        try {
            File file = new File(f);            
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            if (mediaScannerConnection != null && mediaScannerConnection.isConnected()) {
                mediaScannerConnection.scanFile(f, null);
            }

            savedFile = f;
        } catch (Exception e) {
            Log.i("insta", "error writing file " + e.toString() + " " + Util.whoCalledMe(10, e));

            makeErrorToast();
            LO.reportException("save", e);

            savedFile = "";
        }

        long took = System.currentTimeMillis() - start;
        Log.i("insta", "capture took " + took + " msec");
        return savedFile;
    }

    /**
     * Posts the storage-not-ready toast on the UI thread of the last registered activity; with no
     * activity registered nothing is shown.
     */
    public void makeErrorToast() {
        try {
            if(frontActivity != null) {
                frontActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(frontActivity, R.string.sdcardnotready, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            Log.i("insta", "error making toast " + e.getMessage());
        }
    }

    /**
     * Builds the list of "WxH" labels from the camera's supported preview sizes. Without high
     * resolution on SDK below 11, sizes over 500000 pixels are skipped: 800x600 (480000) stays,
     * 1024x768 (786432) goes. 960x720 is dropped when the camera setup has the shoot-zoom-focus
     * button.
     */
    public void initResolutions(boolean enablehighres){
        List<String> labels = new ArrayList<String>();

        for (Camera.Size size : supportedSizes) {
            boolean add = true;
            
            if (!enablehighres) {
                if (Build.VERSION.SDK_INT < 11) {
                    if (size.width * size.height > 500000) {
                        add = false;
                        log("skipping " + size.width + "x" + size.height);
                    }
                }
            }

            if (getCameraSetup().hasShootZoomFocusButton() && size.width == 960 && size.height == 720) {
            	add = false;
            	log("skipping " + size.width + "x" + size.height);
            }

            if (add == true) {
                labels.add(size.width + "x" + size.height);
            }
        }

        // Copies into an array in the order the camera reported the sizes.
        int index = 0;
        this.resolutions = new String[labels.size()];

        for(String label : labels) {
            this.resolutions[index++] = label;
        }
    }

    /**
     * Reads "resolutionPref" as "WxH" for camera 0 only; other cameras always fall back to the
     * largest preview size for the display. "1280x720" splits into 1280 and 720 and is used if the
     * camera supports it. Any parse or lookup exception is reported and the largest size is used.
     */
    public Camera.Size getSelectedSize(Camera camera){
    	try{
	    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    	String strSize = pref.getString("resolutionPref", "");
	    	
	    	// The stored preference describes camera 0, so it is ignored for any other camera id.
	    	if(cameraId != 0) {
	            strSize = "";
	    	}

	        if(!strSize.equals("")){
	        	String widthx = strSize.split("x")[0];
	        	String heighty = strSize.split("x")[1];
	    		
	    		// An unsupported stored size falls back to the largest one but the preference is
	    		// not overwritten.
	    		if(!Util.isValidPreviewSize(camera, Integer.parseInt(widthx), Integer.parseInt(heighty))){
	    			selectedSize = Util.getLargestPreviewSize(camera, displayWidth, displayHeight, getCameraSetup());
	    		} else{
		    		selectedSize = camera.new Size(Integer.parseInt(widthx), Integer.parseInt(heighty));
	    		}
	    	} else{
	    		// With no stored size the largest one is picked and saved for camera 0, so later
	    		// calls find it.
	    		selectedSize = Util.getLargestPreviewSize(camera, displayWidth, displayHeight, getCameraSetup());
	    		
	    		if (cameraId == 0) {
	    			try {
	    				pref.edit().putString("resolutionPref", selectedSize.width + "x" + selectedSize.height).commit();
	    			} catch (Exception e) {
	    				Log.e("insta", "failed to set resolutionPref", e);
	    			}
	    		}
	    	}
    	} catch(Exception e){
            // Reported under the "save" tag, like write failures.
            LO.reportException("save", e);
            selectedSize =  Util.getLargestPreviewSize(camera, displayWidth, displayHeight, getCameraSetup());
    	}
    	
    	return selectedSize;
    }

    /**
     * Multi-line status text with buffer count, size, cache folder and the save folder for the
     * label prefix; before initialize it is just "Not yet initialized".
     */
    public String getInfoBoxString() {
        String infoText = "";
        String prefix = "";

        if (initialized.get()) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            prefix = pref.getString("labelprefix", "");

            infoText += "Fast Burst Camera\n\n";
            infoText += "Buffers :\t " + bam.getMax() + "\n";
            infoText += "Resolution :\t " + width + " x " + height + "\n";
            infoText += "ExternalCacheDir :\t " + getExternalCacheDir().toString() + "\n";
            infoText += "Save location :\t " + getActualStoragePath(System.currentTimeMillis(), prefix) + "\n\n";
            infoText += "Developed by : Acme Apps\n";
        } else {
            infoText = "Not yet initialized";
        }

        return infoText;
    }

    /**
     * Maps "locationtype" to a root folder: "gallery" is public Pictures, "camera" a DCIM
     * subfolder, "custom" the stored path without its trailing separator, anything else a folder
     * in external storage named by package variant, ending with a separator.
     */
    public String getSaveLocation() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String locationtype = pref.getString("locationtype", "default");

        if (locationtype.equals("gallery")) {
            String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            Log.i("insta", "PATH = " + destPath);
            return destPath;
        }

        if (locationtype.equals("camera")) {
            String camlocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + File.separator + DIRECTORY_NAME).getAbsolutePath();
            Log.i("insta", "PATH = " + camlocation);
            return camlocation;
        }

        if (locationtype.equals("custom")) {
            String custom = pref.getString("customlocation", "");

            if(custom.endsWith(File.separator)) {
            	custom = custom.substring(0, custom.length() - 1);
            }

            return custom;
        }

        // The ultra package uses its own folder name so the two variants do not share files.
        File dirFile = Environment.getExternalStorageDirectory();
        String dir =  dirFile.getAbsolutePath() + File.separator + ((isUltraVersion() == true) ? DIRECTORY_NAME_ULTRA : DIRECTORY_NAME) + File.separator;

        if (!dir.endsWith(File.separator)) {
        	dir = dir + File.separator;
        }
        return dir;
    }

    @Override
    public String toString() {
    	// Reports buffer statistics only after initialize, since bam is null before.
    	return "FastBurstCameraApplication - init time = " + initTime + " BAM : " + (initialized.get() == false ? "null" : bam.getStats());
    }

    /**
     * The "\A" delimiter matches only input start, so one next() returns the whole stream; an
     * empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * The lite build never checks; otherwise the build flag decides.
     */
    public boolean doGooglePlayLicenseCheck() {
        if (isLiteVersion()) {
            return false;
        }

        return BuildConfig.denerpingo;     
    }

    private boolean licensed = false;

    /**
     * Preheats the JPEG header library, forces fast burst mode when the camera setup has no hi-res
     * mode, fills an empty memory preference with "-100", records the first start and picks a lite
     * mode on it, then sets the license flag.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        JpegHeaders.preheat();

        log("onCreate application");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        if (!FastBurstCameraApplication.getCameraSetup().useHiResMode()) {
            pref.edit().putString("burstmodePref", "fast").commit();
        }

        // Only an empty stored value is replaced; a missing key already reads as "-100".
        if (Util.isEmpty(pref.getString("memoryPref", "-100"))) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("memoryPref", "-100");
            edit.commit();
        }

        BurstDatabaseHelper dbh;
		try {
			dbh = new BurstDatabaseHelper(this);
	        // The first start is stored as the oldest picture's timestamp when pictures exist, so
	        // reinstalls keep an earlier start; errors here are silently ignored.
	        long firststart = Long.parseLong(dbh.getProperty("firststart", "-1"));
	
	        if(firststart == -1) {
	        	firststart = System.currentTimeMillis();
	        	
	        	// its the first start!
	        	Picture oldest = dbh.findOldestPicture();
	        	dbh.setProperty("firststart", "" + (oldest == null ? firststart : oldest.getTimestamp()));
	        	
	        	// 33 / 33 / 34 chance
	        	double rand = Math.random();
	        	
	        	// One random draw splits new installs: below 0.33 NAG, below 0.66 NAG_FULL,
	        	// otherwise OLD.
	        	if(rand < 0.33d) {
	        		TrialHelper.setLiteMode(LiteMode.NAG, dbh);
	        	} else if(rand < 0.66d) {
	        		TrialHelper.setLiteMode(LiteMode.NAG_FULL, dbh);
	        	} else {
	        		TrialHelper.setLiteMode(LiteMode.OLD, dbh);
	        	}
	        }
		} catch (Exception e1) {
		}

		if (doGooglePlayLicenseCheck()) {
		    try {
	            BurstDatabaseHelper dbh2 = new BurstDatabaseHelper(this);
	            // The grace start is saved on the first checked launch and reused after.
	            Long gracestart = Long.parseLong(dbh2.getProperty("licenseStart", "-1"));
	            
	            if(gracestart == -1L) {
	            	gracestart = System.currentTimeMillis();
	            	dbh2.setProperty("licenseStart", "" + gracestart);
	            }

                boolean lic = false;
            	// grace period of 3 days
            	if(gracestart > (System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 3))) {
            		lic = true;
            	}
            	
            	// if the grace period has expired, check the denerpingo property
            	if(lic == false) {
            		// After the grace period any stored "denerpingo" value of zero or more also
            		// counts as licensed; parse errors leave licensed false.
            		long denerping = Long.parseLong(dbh2.getProperty("denerpingo", "-1"));
            		
            		if(denerping > -1L) {
            			lic = true;
            		}
            	}
            
            	licensed = lic;
            
            	Log.i("insta", "BURSTLIC:" + lic);
		    } catch (Exception e) {
			    Log.i("insta", "BURSTLIC:failed " + e.getMessage());
		    }
		} else {
			// Without a check every build counts as licensed.
			licensed = true;
		}
        
        bugHandlerEnabled = true;
    }

    /**
     * Ends the whole process on a low-memory callback, dropping any queued frames.
     */
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	
    	log("System low memory. Suicide!");
    	System.exit(0);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        log("onTerminate application");
    	if (mediaScannerConnection != null) {
            mediaScannerConnection.disconnect();
    	}
    }

    private void log(String string) {
        Log.i("insta", "*****************************************");
	    Log.i("insta", "** BURST - " + string);
	    Log.i("insta", "*****************************************");
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
	    log("config changed : orient = " + newConfig.orientation + " " + newConfig.toString());
    }

    /**
     * True only for the lite build when the referral check reports off.
     */
    public boolean isLiteVersion() {
        return BuildConfig.isLiteVersion && !ReferralCatcher.isAppTurboEnabled(this);
    }

    public boolean isNextVersion() {
        return true;
    }

    public boolean isSamsungPvp() {
        return getApplicationContext().getPackageName().contains("_pvp");
    }

    public boolean isSamsung3MonthTrial() {
        return getApplicationContext().getPackageName().contains("_samsung3mt");
    }

    public boolean isGalaxyCameraVersion() {
        return getApplicationContext().getPackageName().contains("fastburstcameragc");
    }

    public boolean isGoogleStore() {
        return true;
    }

    /**
     * Decided by the package name containing "ultra"; selects the save folder and the writer's
     * conversion path.
     */
    public boolean isUltraVersion() {
        return getApplicationContext().getPackageName().contains("ultra");
    }
    
    public static Camera.Size getResolution(){
    	return selectedSize;
    }

    public static int getUsedMemoryModifier(){
    	return selectedMemModifier;
    }

    public void registerNewPictureListener(NewPictureListener listener){
 	   	synchronized(newPicListeners){
 	   		newPicListeners.add(listener);
 	   	}
 	}
    
    /**
     * Listeners run on the caller's thread while the list lock is held, so a listener that
     * registers or unregisters from another thread waits.
     */
    public void newPictureRegistered(long bid, long pid){
 	   	synchronized(newPicListeners){
 	   		Log.i("insta", "new picture " + bid + " " + pid);
 	   		for(NewPictureListener npc : newPicListeners){
 	   			npc.onNewPicture(bid,pid);
 	   		}
 	   	}
 	}
    
    public void unregisterNewPictureListener(NewPictureListener listener){
 	   	synchronized(newPicListeners){
 	   		newPicListeners.remove(listener);
 	   	}
 	}
    

    /**
     * Uses the static instance, so it needs the application to be constructed first.
     */
    public static void handleMemoryError(Throwable e){
    	Log.i("insta", "handling memory error (?)", e);
    	
		Toast.makeText(instance.getApplicationContext(), "Memory error!", Toast.LENGTH_SHORT).show();
    }
    
    public BlockingQueue<Object> getWriteQueue() {
        return writeQueue;
    }

    public boolean isWriteQueueEmpty() {
        if (writeQueue.isEmpty()) {
            return true;
        }

        return false;
    }

	@Override
	public void onMediaScannerConnected() {
		Log.i("insta", "connected to media scanner");
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.i("insta", "media scan completed " + path + " uri =" + uri);
	}

	
	/**
	 * Creates and connects a connection only when none exists; the connected callback just logs.
	 */
	public void ensureMediaScannerStarted() {
		if (this.mediaScannerConnection == null) {
			final MediaScannerConnection con = new MediaScannerConnection(this, this);
			this.mediaScannerConnection = con;
			con.connect();
		}
	}

    /**
     * Clearing the field lets a later start create a fresh connection.
     */
    public void ensureMediaScannerStopped() {
        if (this.mediaScannerConnection != null) {
            this.mediaScannerConnection.disconnect();
            this.mediaScannerConnection = null;
        }
    }
    
    public static void enableTrial() {
	   trial = true;
    }

	public void registerActivity(Activity activity) {
		this.frontActivity = activity;
	}
	
	/**
	 * Toggles between 0 and 1; getSelectedSize uses the stored resolution only for 0.
	 */
	public int switchCamera() {
		if (this.cameraId == 0) {
			this.cameraId = 1;
		} else {
			this.cameraId = 0;
		}
		
		return this.cameraId;
	}
	
	/**
	 * Returns the first free name: "p_edited.jpg", then "p_edited_0.jpg", "p_edited_1.jpg" and so
	 * on.
	 */
	public static String getSaveEditPath(String s) {
		String basic = s + "_edited.jpg";
		
		if (!new File(basic).exists()) {
			return basic;
		}
		
		int index = 0;
		
		while (true) {
			final String name = s + "_edited_" + index + ".jpg";
			
			// if the file does not exist, this is a good one
			if (!new File(name).exists()) {
				return name;
			}
			
			index++;
		}
	}

	/**
	 * Tries store links in order 0, 1 and 2, moving on only when starting the activity throws;
	 * versions 0 and 1 build the same market link, version 2 the web store page.
	 */
	public void sendToUpgrade(final String content, final Context context) {
		String link = instance.getUpgradeLink(content, 0);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        try {
			LO.i("upgrading 0 " + link);
			context.startActivity(browserIntent);
		} catch(Exception e) {
			link = instance.getUpgradeLink(content,1);
			LO.i("upgrading 1 " + link);
	        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			try {
				context.startActivity(browserIntent);
			} catch(Exception e1) {
				LO.i(e1.getMessage());
				link = instance.getUpgradeLink(content,2);
		        LO.i("upgrading 2 " + link);
		        browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				try {
					context.startActivity(browserIntent);
				} catch(Exception e2) {
					LO.i("could not upgrade" + e.getMessage());
				}
			}
		}
	}	
	
	/**
	 * The referrer joins content, "X" and the lite mode name, and the campaign fields carry mode
	 * and content.
	 */
	private String getUpgradeLink(String content,int version){
		LiteMode mode = TrialHelper.getLiteMode(new BurstDatabaseHelper(this));
		String ref = content + "X" + mode.toString();
	
		String link = "market://details?id=com.dravania.fastburstcamera&referrer=" + ref + "%3Dapp%26utm_medium%3Dphone%26utm_term%3Dupgrade%26utm_content%3D" + mode + "%26utm_campaign%3D" + content;

		if(version == 2) {
			link = "https://play.google.com/store/apps/details?id=com.dravania.fastburstcamera";
		}
		
		LO.i("Redirecting to store " + link);
		
		return link;
	}

	/**
	 * Stores the trace in the "errorstack" database property, replacing any earlier one.
	 */
	public void setLastException(String myStackTrace) {
		BurstDatabaseHelper h = new BurstDatabaseHelper(this);
		h.setProperty("errorstack", myStackTrace);
	}

	public void setRecorderActivity(RecorderActivity recorderActivity) {
		this.recorderActivity = recorderActivity;
	}

	public void setGalleryListActivity(GalleryListActivity galleryListActivity) {
		this.listActivity = galleryListActivity;
	}
	
	private long lastPickedPhoto = 0L;

	/**
	 * True within 5000 ms after the last photoPickedEvent.
	 */
	public boolean recentlyPickedPhoto() {
		return (lastPickedPhoto > System.currentTimeMillis() - 5000L);
	}
	
	/**
	 * Passes the picked uri to the recorder screen when registered and closes the gallery list
	 * when registered.
	 */
	public void photoPickedEvent(String uri) {
		lastPickedPhoto = System.currentTimeMillis();
		Log.i("insta", "picked uri " + uri + "lastpicked = " + lastPickedPhoto);
		
		if (recorderActivity != null) {
			recorderActivity.onPhotoPicked(uri);
		}
		
		if (listActivity != null) {
			listActivity.finish();
		}
 	}

	public static void trackStart(Activity activity) {}

	public static void trackEnd(Activity activity) {}

	public void sendEvent(String categ, String act, String label, long value) {}

	public static void trackEvent(String event) {}

	public static void trackEventAlways(String event) {}

	public static void trackEvent(String event, String value, String prefix, long seq) {}

}
