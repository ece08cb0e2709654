/*
 * Loads sound resources into a SoundPool under indexes the caller chooses, then plays them once or
 * in an endless loop on one shared audio stream. initSounds must run before addSound or any play
 * method, since they use the pool and map it creates.
 */
package com.dravania.fastburstcamera.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.dravania.camera.LO;

import java.util.HashMap;

public class SoundManager {
	private  HashMap<Integer, Integer> mSoundPoolMap;
	private  SoundPool mSoundPool;
	private  AudioManager  mAudioManager;
	private  Context mContext;
	public static int USED_SOUND_STREAM=AudioManager.STREAM_ALARM;


 
	public   void initSounds(Context theContext) { 
		mContext = theContext;
		// Up to four sounds can play at once on the chosen stream.
		mSoundPool = new SoundPool(4, USED_SOUND_STREAM, 0);
		mSoundPoolMap = new HashMap<Integer, Integer>(); 
	
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setStreamMute(USED_SOUND_STREAM, false);
	} 

 
  
	 /**
	  * Maps the caller's index to the pool's sample id and replaces any earlier sound at that
	  * index. A failed load is logged and leaves the index unmapped, so play calls for it do
	  * nothing.
	  */
	 public   void addSound(int Index,int SoundID) {
	    	try{
	    			mSoundPoolMap.put(Index, mSoundPool.load(mContext, SoundID, 1));
	    	}
	    	catch(Exception ex)
    		{
    			LO.reportException("Failed to load sound",ex);
    		}
	}

	 public   void playSound(int index) {

		 if(mSoundPoolMap.containsKey(index)==false)
			 return;
		 float streamVolume = 1.0f;
         mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);	
	        
	    }
	 

	 public   void playSoundAlways(int index) {

		 if(mSoundPoolMap.containsKey(index)==false)
			 return;
 		Log.i("touch", "playing sound "+index);
		 
		 int streamVolume = 100;
         mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, 0, 1f);	
	        
	    }
	 
	 /**
	  * Plays a sound continuously
	  * @param index
	  */
	 
	 public   void playLoopedSound(int index) {

		 if(mSoundPoolMap.containsKey(index)==false)
			 return;
		 int streamVolume = mAudioManager.getStreamVolume( USED_SOUND_STREAM);
         // A loop count of -1 repeats until the stream is stopped; the volume is the stream's
         // level read at call time.
         mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);	
	        
	    }
	 
 
}
