/*
 * Posts one-time notifications to lite-version users, each guarded by its own database property
 * that flips from no to yes once posted. Both use notification ID 1, so when both fire in the same
 * call the second replaces the first. Tapping either opens RecorderActivity.
 */
package com.dravania.fastburstcamera.activities.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.activities.RecorderActivity;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

public class UserPresentHelper {
	
	private static final String JUN30_2013_1 = "jun30-2013-4";
	
	private static final String SEP14_2013_1 = "sep14-2013-1";
	
	/**
	 * Non-lite installs return at once. Each block checks its flag on its own, so the first call
	 * can post both and later calls post nothing.
	 */
	public static void userIsPresent( Context context, Intent intent ){
		if( !FastBurstCameraApplication.instance.isLiteVersion() )
			return;
		BurstDatabaseHelper db = new BurstDatabaseHelper(context);
		{
			if( db.getProperty(JUN30_2013_1, "no").equals("no") ) {
				NotificationCompat.Builder nBuilder =
			            new NotificationCompat.Builder(context)
			            .setSmallIcon(R.drawable.ic_noti_camera)
			            
			            .setContentTitle("Installed Fast Burst Camera - new version")
			            .setContentText("Better support for Google+ auto upload!");
				
			    int NOTIFICATION_ID = 1;

				Intent resultIntent = new Intent(context, RecorderActivity.class);
				
			    // Request code 0 with FLAG_UPDATE_CURRENT makes both blocks resolve to the same
			    // PendingIntent, updated in place.
			    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent,
			                                    PendingIntent.FLAG_UPDATE_CURRENT);
			    nBuilder.setContentIntent(contentIntent);
			    NotificationManager nNotifyMgr =  
			            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			    nNotifyMgr.notify(NOTIFICATION_ID, nBuilder.build());
			    
				
				// The flag is written only after notify returns, so an exception before this point
				// leaves it at no and the notification is retried on the next call.
				db.setProperty(JUN30_2013_1, "yes");
			}
		}
		
		{
			if( db.getProperty(SEP14_2013_1, "no").equals("no") ) {
				NotificationCompat.Builder nBuilder =
			            new NotificationCompat.Builder(context)
			            .setSmallIcon(R.drawable.ic_noti_camera)
			            
			            .setContentTitle("Installed Fast Burst Camera - new version")
			            .setContentText("New feature - Night Mode!");
				
			    int NOTIFICATION_ID = 1;

				Intent resultIntent = new Intent(context, RecorderActivity.class);
				
			    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, resultIntent,
			                                    PendingIntent.FLAG_UPDATE_CURRENT);
			    nBuilder.setContentIntent(contentIntent);
			    NotificationManager nNotifyMgr =  
			            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			    nNotifyMgr.notify(NOTIFICATION_ID, nBuilder.build());
			   
			    db.setProperty(SEP14_2013_1, "yes");
			}
		}
	}

}
