/*
 * Shows a time-limited upgrade offer, only in the lite version of the application. The offer
 * appears only while the current time is strictly after the parsed start date and strictly before
 * the parsed end date.
 */
package com.dravania.fastburstcamera.activities.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PromotionHelper {
	
	String startDate = "2011-10-10";
	String endDate = "2011-10-13";
	/**
	 * With the "yyyy-MM-dd" pattern each date parses to midnight at the start of that day in the
	 * default time zone.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	
	
	public void showCurrentPromotion(final Activity caller) {
		if (!((FastBurstCameraApplication)caller.getApplication()).isLiteVersion()) {
			return;
		}
		

		try {
			final Date start = formatter.parse(startDate);
			final Date end = formatter.parse(endDate);
			final Date now = new Date(System.currentTimeMillis());
			
			// Because the end date parses to midnight at the start of its day, the offer stops
			// showing at the start of that day, not at its end.
			if (start.before(now) && end.after(now)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(caller);
				final String title1 = "SPECIAL OFFER - ACT SOON\n\n";
				final String title2 = "Buy the full version of this app at a reduced price.\n\n";
				final String title3 = "Special price until friday oct. 13th $0.99\n"; 
				final String title4 = "Normal price $3.99\n";
				builder.setMessage(title1+title2+title3+title4)
				       .setPositiveButton("Buy now", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Hands over to the application's upgrade flow with the "promotion"
				        	   // tag.
				        	   FastBurstCameraApplication.instance.sendToUpgrade("promotion", caller);
				           }
				       })
				       .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });
				
				builder.show();
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}

}
