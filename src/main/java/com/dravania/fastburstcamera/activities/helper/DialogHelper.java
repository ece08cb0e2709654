/*
 * Builds AlertDialog builders from the customdialog layout, which holds a title, a body text and a
 * "don't show again" checkbox, and stores each dialog's suppression flag as a string property in
 * the burst database. Pressing any of the up to three buttons while the box is checked saves
 * suppression under the given id and then runs that button's action. The builder never checks the
 * flag itself, so callers must test isDialogSupressed before showing; SocialHelper does this.
 */
package com.dravania.fastburstcamera.activities.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dravania.camera.Util;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.db.dao.BurstDatabaseHelper;

public class DialogHelper {
	
	public static boolean isDialogSupressed(BurstDatabaseHelper db, String id) {
		// The key is "dialog_suppres_" plus the id, and its value is stored as "true" or "false".
		// A missing key defaults to "false", so the dialog is not suppressed.
		return db.getProperty("dialog_suppres_"+id, "false").equals("true");
	}
	
	public static void setDialogSupressed(BurstDatabaseHelper db, String id, boolean value) {
		db.setProperty("dialog_suppres_"+id, value?"true":"false");
	}
	
	/**
	 * Resolves both string resource ids to text and delegates to the String overload.
	 */
	public static AlertDialog.Builder createCustomDialogBuilder(Context ctx, final BurstDatabaseHelper db, int title, int text, final String id, DialogButton yes, DialogButton no ) {
		return createCustomDialogBuilder(ctx, db, ctx.getText(title).toString(), ctx.getText(text).toString(), id, yes, no);
	}
	
	public static AlertDialog.Builder createCustomDialogBuilder(final Context ctx, final BurstDatabaseHelper db, String title, String text, final String id, final DialogButton yes, final DialogButton no) {
		// Passes null for the neutral button, so only yes and no can appear.
		return createCustomDialogBuilder(ctx, db, title, text, id, yes, no, null);
	}
	
	public static AlertDialog.Builder createCustomDialogBuilder(final Context ctx, final BurstDatabaseHelper db, String title, String text, final String id, final DialogButton yes, final DialogButton no, final DialogButton iphone) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		final View dialogLayout = LayoutInflater.from(ctx).inflate(R.layout.customdialog, null);
		final CheckBox cb = (CheckBox) dialogLayout.findViewById(R.id.dontshow);
		
		// With no id there is nothing to save suppression under, so the checkbox is hidden and
		// stays unchecked.
		if (Util.isEmpty(id)) {
			cb.setVisibility(View.GONE);
		}
		
		final TextView tvtitle = (TextView) dialogLayout.findViewById(R.id.textView2);
		tvtitle.setText(title);
		
		final TextView tvtext = (TextView) dialogLayout.findViewById(R.id.textView1);
		tvtext.setText(text);
		
		builder.setView(dialogLayout);
		
		// Each button is added only when non-null, so a null DialogButton leaves that slot empty.
		if (yes!=null) {
			builder.setPositiveButton(yes.getName(), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               // The flag is saved before the action runs, and only ever as true; closing
		               // the dialog without a button press saves nothing.
		               if (cb.isChecked()) {
		            	   setDialogSupressed(db, id, true);
		               }
		               yes.action();
		           }
		       });
		}
		if (no!=null) {
			builder.setNegativeButton(no.getName(), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               if (cb.isChecked()) {
		            	   setDialogSupressed(db, id, true);
		               }
		               no.action();
		           }
		       });
		}
		if (iphone!=null) {
			builder.setNeutralButton(iphone.getName(), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		               if (cb.isChecked()) {
		            	   setDialogSupressed(db, id, true);
		               }
		               iphone.action();
		           }
		       });
		}
		
		return builder;
	}

}
