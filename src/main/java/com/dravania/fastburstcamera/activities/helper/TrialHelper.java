/*
 * Manages the lite, trial and nag states and the dialogs for them. Persisted state is kept as
 * string properties in BurstDatabaseHelper (litemode, trialstart, trialendshown, firststart,
 * firststarttrial), and per-process timers are kept in static fields. The in-app trial runs for
 * trialMinutes from the millisecond timestamp in trialstart. isTrialPossible gates the offer,
 * enableTrialDialog and enableTrial write the start, trialDaysLeft and showDaysLeft report the
 * remaining time, and showTrialEndIfNeeded shows the expiry notice once because enableTrial resets
 * trialendshown to false. Separate paths handle the nag screen, paced by the highest picture
 * number, the dialogs keyed on how old firststart is, and the 7-day trial-build dialogs keyed on
 * firststarttrial.
 */
package com.dravania.fastburstcamera.activities.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dravania.fastburstcamera.BuildConfig;
import com.dravania.fastburstcamera.NagActivity;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class TrialHelper {
	
	/**
	 * Wall-clock millis of the last NagActivity launch in this process; the initial -1 lets the
	 * first check pass, and being static it resets when the process restarts.
	 */
	static long lastShownNag = -1;

	/**
	 * Non-lite installs return PAID_NO_LITE without reading the database; otherwise the stored
	 * litemode string is mapped back through LiteMode.lookup, defaulting to OLD's name when the
	 * property is unset.
	 */
	public static LiteMode getLiteMode(BurstDatabaseHelper db){
		if( !FastBurstCameraApplication.instance.isLiteVersion() )
			return LiteMode.PAID_NO_LITE;
		return LiteMode.lookup( db.getProperty("litemode", LiteMode.OLD.toString() ));
	}
	
	/**
	 * Stores the enum's toString form, the same form getLiteMode passes to lookup.
	 */
	public static void setLiteMode( LiteMode mode, BurstDatabaseHelper db ){
		db.setProperty("litemode", mode.toString());
	}
	
	// a trial is possible once more than picRequired pictures are taken and preTrialMinutes have passed since first start
	static final long picRequired = 200;
	
	/**
	 * Trial length in minutes, 7 days (10080); callers convert to milliseconds with *60*1000.
	 */
	static final long trialMinutes = 60*24*7;
	/**
	 * Minimum age of firststart, also 7 days, before isTrialPossible will offer a trial.
	 */
	static final long preTrialMinutes = 60*24*7;
	
	/**
	 * True only while now is before trialstart plus 7 days; a trialstart of -1 means no trial was
	 * ever enabled, and a non-numeric stored value makes parseLong throw NumberFormatException.
	 */
	public static boolean isTrialEnabled(BurstDatabaseHelper db) {
		long trialStart = Long.parseLong(db.getProperty("trialstart","-1"));
		if( trialStart == -1 )
			return false;
		long trialEnd = trialStart + trialMinutes*60*1000;
		if( trialEnd < System.currentTimeMillis() )
			return false;
		return true;
	}
	/**
	 * Whole days remaining, truncated by integer division: 30 hours left gives 1, 20 hours gives
	 * 0. Returns -1 both when no trial was started and when it has ended, so -1 means no active
	 * trial.
	 */
	public static long trialDaysLeft(BurstDatabaseHelper db) {
		long trialStart = Long.parseLong(db.getProperty("trialstart","-1"));
		if( trialStart == -1 )
			return -1;
		long trialEnd = trialStart + trialMinutes*60*1000;
		if( trialEnd < System.currentTimeMillis() )
			return -1;
		return (trialEnd-System.currentTimeMillis())/(1000*60*60*24);
	}

	/**
	 * Each early check returns false on its own: BW lite mode, a trial build, a trial already
	 * started (any trialstart other than -1), or fewer than 7 days since firststart. Only then
	 * does the picture count decide, needing a highest number of 201 or more. Any exception, such
	 * as an unparsable property, is logged and yields false.
	 */
	public static boolean isTrialPossible( BurstDatabaseHelper db ) {
		try {
			if( getLiteMode(db) == LiteMode.BW )
				return false;
			if( BuildConfig.isTrialVersion )
				return false;
			if( !db.getProperty("trialstart","-1").equals("-1") )
				return false;
			// With firststart unset, -1 plus 7 days in ms lies far in the past, so this check
			// passes and only the picture count decides.
			if( Long.parseLong(db.getProperty("firststart","-1"))+1000*60*preTrialMinutes > System.currentTimeMillis() )
				return false;
			return( db.getHighestPictureNumber() > picRequired );
		} catch (Exception e) {
			Log.i("insta",e.toString());
		}
		return false;
	}

	/**
	 * Records now as the trial start and sets trialendshown to false, which is what later lets
	 * showTrialEndIfNeeded show its one-time notice.
	 */
	public static void enableTrial(BurstDatabaseHelper db) {
		db.setProperty("trialstart", ""+System.currentTimeMillis());
		db.setProperty("trialendshown", "false");
		FastBurstCameraApplication.enableTrial();
		FastBurstCameraApplication.trackEvent("trialenabled");
	}
	
	/**
	 * Limits showDaysLeft to one dialog per process. It is set before the days check, so a call
	 * made with no active trial still uses up the session's chance.
	 */
	private static boolean shownInSession = false;
	/**
	 * Returns true when a dialog was queued on the UI thread, and false when one was already
	 * handled this session or no trial is active.
	 */
	public static boolean showDaysLeft(Activity act) {
		if( shownInSession )
			return false;
		shownInSession = true;
		final BurstDatabaseHelper db = new BurstDatabaseHelper(act);
		final Activity activity = act;
		final long days = trialDaysLeft(db);
		if( days == -1 )
			return false;
		
		act.runOnUiThread(new Runnable() {
			
			public void run() {
				String str = activity.getResources().getString(R.string.daysleft,days) + "\n\n" +
							  activity.getResources().getString(R.string.time_lite_only);
				// Counts of 1 and 0 replace the generic countdown wording with dedicated text; the
				// picture count line is appended in every case.
				if( days == 1 )
					str = activity.getResources().getString(R.string.onedayleft) + "\n\n" +activity.getResources().getString(R.string.aftertomorrow);
				if( days == 0 )
					str = activity.getResources().getString(R.string.todayislast) + "\n\n" +activity.getResources().getString(R.string.aftertoday);
				str += "\n" + activity.getResources().getString(R.string.sofar,db.getHighestPictureNumber());
				DialogHelper.createCustomDialogBuilder(
						activity, db, 
						activity.getResources().getString(R.string.fullfunctionality),
						str, "",
						new DialogButton() {
							public String getName() {
								return activity.getString(R.string.ok);
							}
							public void action() {
							}
						},
						new DialogButton() {
							public String getName() {
								return activity.getString(R.string.buy_now);
							}
							public void action() {
								FastBurstCameraApplication.instance.sendToUpgrade("trialdialog",activity);
							}
						}).show();
			}
		} );
		return true;
	}

	/**
	 * Accepting calls enableTrial and then shows a confirmation with a single OK button (null
	 * second button); declining writes nothing.
	 */
	public static void enableTrialDialog(final Activity act) {
		final BurstDatabaseHelper db = new BurstDatabaseHelper(act);
		final Activity activity = act;
		
		DialogHelper.createCustomDialogBuilder(
				activity, db, 
				activity.getString(R.string.fullenable),
				activity.getString(R.string.tryfreedesc), "trial",
				new DialogButton() {
					public String getName() {
						return activity.getString(R.string.yesletme);
					}
					public void action() {
						TrialHelper.enableTrial( db );
						DialogHelper.createCustomDialogBuilder(
								activity, db, 
								activity.getString(R.string.fullisenabled),
								activity.getString(R.string.fullenabled7days), "", 
								new DialogButton() {
									public String getName() {
										return activity.getString(R.string.ok);
									}
									public void action() {
									}
								}, 
								null ).show();
						
					}
				},
				new DialogButton() {
					public String getName() {
						return activity.getString(R.string.no_thanks);
					}
					public void action() {

					}
				}).show();

	}
	
	// nag duration based on number of pictures taken, 0 = don't nag ever
	public static long nagTime( final Context activity ) {
		// Below 200 pictures returns 0, meaning never nag; otherwise minutes = high/100 + 5,
		// capped at 20: 250 gives 2+5=7, and 1500 gives 20.
		BurstDatabaseHelper db = new BurstDatabaseHelper(activity);
		long high = db.getHighestPictureNumber();
		if( high < picRequired )
			return 0;
		long minutes = (high)/100+5;
		if( minutes > 20 )
			minutes = 20;
		return minutes;
	}

	/**
	 * BW mode always shows the BW info dialog and returns true, bypassing the nag pacing. NAG and
	 * NAG_FULL launch NagActivity at most once per 3 minutes per process, provided nagTime is
	 * nonzero; the minutes value is only tested against 0 here. Any other mode returns false.
	 */
	public static boolean showNagDialog(final Context activity) {
		BurstDatabaseHelper db = new BurstDatabaseHelper(activity);
		LiteMode liteMode = TrialHelper.getLiteMode(db);
		if( liteMode == LiteMode.BW ) {
			showBwInfo(activity, db);
			return true;
		}
		boolean nag = liteMode == LiteMode.NAG || liteMode == LiteMode.NAG_FULL;
		if (nag) {
			long nagtime = TrialHelper.nagTime(activity);
			if( nagtime == 0 ) {
				// no nag ever
				return false;
			}
			// Passes when more than 3 minutes (180000 ms) have elapsed since the last launch; the
			// initial -1 always passes.
			if( lastShownNag < System.currentTimeMillis()-1000*60*3) {
				{
					activity.startActivity(new Intent(activity, NagActivity.class));
					lastShownNag = System.currentTimeMillis();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The purchase button tracks the intent and hands off to sendToUpgrade; the other button only
	 * closes the dialog.
	 */
	public static void showBwInfo(final Context activity, BurstDatabaseHelper db) {

		DialogHelper.createCustomDialogBuilder(
				activity, db, 
				activity.getString(R.string.bwinfo),
				activity.getString(R.string.bwinfo_desc), "",
				new DialogButton() {
					public String getName() {
						return activity.getString(R.string.yesbuyfull);
					}
					public void action() {
						FastBurstCameraApplication.trackEvent("bwinfo - purchaseIntent");
						FastBurstCameraApplication.instance.sendToUpgrade("bwinfo",activity);
					}
				},
				new DialogButton() {
					public String getName() {
						return activity.getString(R.string.notnow);
					}
					public void action() {
					}
				}).show();
	}
	
	/**
	 * A firststart older than 90 days shows the non-cancelable expired dialog, and one between 76
	 * and 90 days old shows the reminder. The 1000l literal keeps the arithmetic in long, since 90
	 * days in ms (7776000000) exceeds int range. An unset firststart (-1) counts as older than 90
	 * days.
	 */
	public static void show3MTDialogs( final Activity activity ){
		long firstStart = Long.parseLong(new BurstDatabaseHelper(activity).getProperty("firststart", "-1"));
		if( firstStart < System.currentTimeMillis()-1000l*60*60*24*90 ) {
			createAndShowTrialExpiredDialog( activity );
		} else
		if( firstStart < System.currentTimeMillis()-1000l*60*60*24*76 ) {
			createAndShowTrialDialog(activity,0);
		}
	}

	private static void launchSamsungStore(final Activity activity){
		try{
			// instantiate intent
            Intent intent = new Intent();
            intent.setData(Uri.parse("samsungapps://ProductDetail/com.dravania.fastburstcamerasams"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                               Intent.FLAG_ACTIVITY_CLEAR_TOP |
                               Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            // start activity
            activity.startActivity(intent);
		}
		catch(Exception e){
			try{
				// fall back to the market link
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.dravania.fastburstcamerasams"));
				activity.startActivity(marketIntent);
			}
			catch(Exception e2){
				
			}
		}
		
	}

	/**
	 * Millis of the last reminder; 0 lets the first call through.
	 */
	private static long shownTrialLast = 0;
	/**
	 * Shows at most one reminder per hour per process; daysLeft is not read. Buying opens the
	 * store and finishes the activity, while the dialog itself stays cancelable.
	 */
	public static void createAndShowTrialDialog(final Activity activity,int daysLeft){
		if( shownTrialLast < System.currentTimeMillis()-1000*60*60 ){
			shownTrialLast = System.currentTimeMillis();
			 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			    builder.setMessage("Your 3 month trial of Fast Burst Camera will expire soon.\n\nPlease buy the full version to continue using the app.")
			   	       .setTitle(activity.getString(R.string.trialEndSoon))
			   	       .setPositiveButton(activity.getString(R.string.buyfullversion), new DialogInterface.OnClickListener() {
			   	           public void onClick(DialogInterface dialog, int id) {
			   	        	   launchSamsungStore(activity);
			   	        	   activity.finish();
			   	           }
			   	       })
			   	       .setNegativeButton("Remind me later", new DialogInterface.OnClickListener() {
			   	           public void onClick(DialogInterface dialog, int id) {
			   	           }
			   	       }).setCancelable(true);
			    AlertDialog dialog = builder.create();
			    dialog.show();
		}
	}
	/**
	 * Not cancelable, so the user must either buy, which opens the store, or exit; both paths
	 * finish the activity.
	 */
	public static void createAndShowTrialExpiredDialog(final Activity activity){
		 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setMessage(activity.getString(R.string.trial3month))
		           .setTitle(activity.getString(R.string.trialexpired2))
		           .setPositiveButton("Buy full version", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   launchSamsungStore(activity);
		            	   activity.finish();
		               }
		           })
		           .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   activity.finish();
		               }
		           }).setCancelable(false);
		    AlertDialog dialog = builder.create();
		    dialog.show();
	}


	/**
	 * trialendshown defaults to true, so only the false written by enableTrial triggers the
	 * dialog, and the flag is set back to true on every call. Trial expiry is not checked here;
	 * the caller decides when to call.
	 */
	public static boolean showTrialEndIfNeeded(Activity activity){
		
		BurstDatabaseHelper db = new BurstDatabaseHelper(activity);
		if( db.getProperty("trialendshown", "true").equals("false")) {
			
			final Activity act = activity;
			DialogHelper.createCustomDialogBuilder(
					activity, db, 
					activity.getString(R.string.trialexpired),
					activity.getString(R.string.trialexpireddesc), "trial",
					new DialogButton() {
						public String getName() {
							return act.getString(R.string.yesbuyfull);
						}
						public void action() {
							FastBurstCameraApplication.trackEvent("trialend - purchaseIntent");
							FastBurstCameraApplication.instance.sendToUpgrade("trialend",act);
						}
					},
					new DialogButton() {
						public String getName() {
							return act.getString(R.string.notnow);
						}
						public void action() {
						}
					}).show();

			
			FastBurstCameraApplication.trackEvent("trialend");
			
			db.setProperty("trialendshown", "true");
			return true;
		}
		db.setProperty("trialendshown", "true");
		return false;
	}

	/**
	 * Runs only in trial builds. The first run records firststarttrial and shows a welcome. Once 7
	 * days (604800000 ms, within int range) have passed, it shows a non-cancelable expiry dialog
	 * whose buttons both finish the activity. In between, nothing is shown. Analytics events are
	 * sent at app start, when each dialog is shown, and on each expiry button.
	 */
	public static void createFullTrialDialog(final Activity activity) {
		if( BuildConfig.isTrialVersion == false )
			return;

		FastBurstCameraApplication.instance.sendEvent("Trial", "trial", "appstart", 1L );
		
		BurstDatabaseHelper db = new BurstDatabaseHelper(activity);
		long firstStartTrial = Long.parseLong(db.getProperty("firststarttrial", "-1"));
		if( firstStartTrial == -1 ) {
			// start trial dialog
			db.setProperty("firststarttrial", ""+System.currentTimeMillis() );
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setMessage(activity.getString(R.string.trialthanks))
		           .setTitle(activity.getString(R.string.trialstarted))
		           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		               }
		           });
			FastBurstCameraApplication.instance.sendEvent("Trial", "trialstart", "startdialogshown", 1L );
		    AlertDialog dialog = builder.create();
		    dialog.show();
		} else if( firstStartTrial < System.currentTimeMillis()-1000*60*60*24*7 ) {
			// end trial dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setMessage("... for trying out the 7 day trial of Fast Burst Camera!\n\nWe hope that you have enjoyed using the full set of features.\n\nTo keep using Fast Burst Camera, please purchase it from the Play Store. This will give unrestricted access to Fast Burst Camera and all future upgrades.")
		           .setTitle("Thank You ...")
		           .setPositiveButton("Upgrade to full version", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   FastBurstCameraApplication.instance.sendEvent("Trial", "trialexpire", "upgradeclicked", 1L );
		            	   FastBurstCameraApplication.instance.sendToUpgrade("fulltrial",activity);
		            	   activity.finish();
		               }
		           })
		           .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   FastBurstCameraApplication.instance.sendEvent("Trial", "trialexpire", "exitclicked", 1L );
		            	   activity.finish();
		               }
		           }).setCancelable(false);
		    FastBurstCameraApplication.instance.sendEvent("Trial", "trialexpire", "expiredialogshown", 1L );
		    AlertDialog dialog = builder.create();
		    dialog.show();
		}
	}
	

}
