/*
 * Settings screen built from the preferences XML. It hides the shoot-mode entry when the
 * application reports isNextVersion. It keeps the resolution list matched to the resolutions the
 * application currently offers. It stores a default custom location when none is saved, and ties
 * the custom-location entry's enabled state to the location type. It opens a directory chooser for
 * the custom location, and rebuilds the resolution list and shows a notice when high-resolution
 * mode changes.
 */
package com.dravania.fastburstcamera.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.dravania.camera.controls.DirectoryChooserDialog;
import com.dravania.fastburstcamera.R;
import com.dravania.fastburstcamera.platform.FastBurstCameraApplication;

import java.io.File;

public class Preferences extends PreferenceActivity { 
	/**
	 * Public preference keys; SHOOTMODE_PREF_KEY is also used here to find the entry to remove.
	 */
	public static final String LABEL_PREF_KEY = "labelprefix";
	public static final String SHOW_LABEL_PREF_KEY = "showlabel";
	public static final String MEMORY_PREF_KEY = "memoryPref";
    public static final String BURSTMODE_PREF_KEY = "burstmodePref";
    public static final String FLASHMODE_PREF_KEY = "flashmodePref";
    public static final String SHOOTMODE_PREF_KEY = "shootmodePref";
	
 @Override 
 protected void onCreate(Bundle savedInstanceState) { 
      super.onCreate(savedInstanceState); 
      addPreferencesFromResource(R.xml.preferences); 
      // The null check covers a preferences XML without the shoot-mode entry.
      if (((FastBurstCameraApplication) getApplication()).isNextVersion() ) {
    	  Preference o = findPreference(SHOOTMODE_PREF_KEY);
    	  if (o!=null) {
    		  getPreferenceScreen().removePreference(o);
    	  }
      }
      
      // Runs before the listeners are attached, so the list shows the application's resolutions
      // and holds a supported value from the start.
      initResolutionList();
      
      final Preference locationTypeSetting = findPreference("locationtype");
      final Preference customLocation = findPreference("customlocation");
      
      // If no custom location is stored yet, put the default storage location in.
      SharedPreferences sharedPreferences = locationTypeSetting.getSharedPreferences();
      if (!sharedPreferences.getString("customlocation", "").equals("")) {
    	  
      } else {
    	  String defaultLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
    	  SharedPreferences.Editor editor = customLocation.getEditor();
    	  editor.putString("customlocation", defaultLocation);
    	  editor.commit();
      }
      
      // The type defaults to "default" when unset, so the custom location is editable only after
      // "custom" is chosen.
      sharedPreferences = locationTypeSetting.getSharedPreferences();
      if (sharedPreferences.getString("locationtype", "default").equals("custom")) {
    	  customLocation.setEnabled(true);
      } else {
    	  customLocation.setEnabled(false);
      }
      
      
      // The listener runs before the value is saved, so it checks newValue; returning true lets
      // the change be stored.
      locationTypeSetting.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals("custom")) {
					customLocation.setEnabled(true);
				} else {
					customLocation.setEnabled(false);
				}   
				return true;
			}
		});
      
      customLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {						
			@Override
			public boolean onPreferenceClick(final Preference preference) {		
				
				// The chosen directory is written straight into customlocation with a synchronous
				// commit.
				DirectoryChooserDialog dcd = new DirectoryChooserDialog(Preferences.this, new DirectoryChooserDialog.ChosenDirectoryListener() {
						@Override
						public void onChosenDir(String chosenDir) {
							SharedPreferences.Editor editor = preference.getEditor();
							editor.putString("customlocation", chosenDir);
							editor.commit();
						}
				});
				// The chooser starts at the stored path, and falls back to the external storage
				// root when the path does not exist or the check throws.
				String locationToUse = preference.getSharedPreferences().getString("customlocation", "");
				try {
					File f = new File(locationToUse);
					if (!f.exists()) {
						locationToUse = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
				} catch (Exception e) {
					locationToUse = Environment.getExternalStorageDirectory().getAbsolutePath();
				}
				dcd.chooseDirectory(locationToUse);
				return true;
			}
      });
      
      ListPreference resolution = (ListPreference) findPreference("resolutionPref");
      resolution.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
  		@Override
  		public boolean onPreferenceChange(Preference preference,
  				Object newValue) {
  			// Hands an empty Runnable to RecorderActivity.runWhenDoneSaving, then returns true so
  			// the new resolution is stored right away.
  			RecorderActivity.runWhenDoneSaving(Preferences.this, new Runnable() {
				@Override
				public void run() {
				}
  			});
  			
  			return true;
  		}
      });
      
      Preference b = findPreference("highres");
      b.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
  			
  			@Override
  			public boolean onPreferenceChange(Preference preference, Object newValue) {
  				FastBurstCameraApplication app = (FastBurstCameraApplication)getApplication();
  				// The high-resolution preference delivers a Boolean, which decides which
  				// resolution set the application builds.
  				Boolean toHighRes = (Boolean) newValue;
  				
				app.initResolutions(toHighRes);
  				// Must follow initResolutions, so the stored resolution is checked against the new
  				// set and replaced by the largest if it is missing.
  				initResolutionList();
  				
  				if (toHighRes) {
  					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
  					// The notice appears only when turning the mode on. setCancelable(false) means
  					// only the button closes it, and the button adds no action.
  					builder.setMessage(R.string.highresmode)
  					     .setCancelable(false)
  					     .setPositiveButton(R.string.understood, new DialogInterface.OnClickListener() {
  					         @Override
  					         public void onClick(DialogInterface dialog, int id) {
  					              
  					         }
  					     });
  					AlertDialog alert = builder.create();
  					alert.show();								
  				}
  				
  				return true;
  			}
  		});
       
 } 
 
 /**
  * Validates the stored resolution against the application's current list, then installs that list
  * as both entries and values. For example, with the list 640x480, 1920x1080, 1280x720 and the
  * stored value 800x600, no match is found. 1920x1080 has the most pixels (2,073,600), so it
  * becomes the value. An empty stored value skips the check.
  */
 private void initResolutionList() {
	 ListPreference resolutionPref = (ListPreference) findPreference("resolutionPref");
     String[] resolutions = ((FastBurstCameraApplication) getApplication()).getResolutions();
     String currentValue = resolutionPref.getValue();

     // If the selected resolution is no longer supported, fall back to the largest one.
	 if ((!currentValue.equals(""))) {
 		 boolean found = false;
 		 String strResolutionToUse = "";
 		 long largestResolutionPixels = -1;
 		 for (String resolution : resolutions) {
 			 // Each entry must be width x height as integers, or parseInt throws
 			 // NumberFormatException.
 			 int width = Integer.parseInt(resolution.split("x")[0]);
 			 int height = Integer.parseInt(resolution.split("x")[1]);
 			 
 			 if (currentValue.equals(resolution)) {
 				 found = true;
 			 }
 			 
 			 // Compares pixel counts; on a tie the earlier entry stays.
 			 if (width * height > largestResolutionPixels) {
 				strResolutionToUse = width+"x"+height;
 				largestResolutionPixels = width*height;
 		 	}
 		 } 
 		 if (!found) {
 			resolutionPref.setValue(strResolutionToUse);
 		 } 		 
 	 }
 	 
 	 // Entries and values are the same strings, so the label shown is the stored value.
 	 resolutionPref.setEntries(((FastBurstCameraApplication) getApplication()).getResolutions());
 	 resolutionPref.setEntryValues(((FastBurstCameraApplication) getApplication()).getResolutions());
 }
}
