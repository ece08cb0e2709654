package com.dravania.fastburstcamera.core;

public enum RecordMode{
	/**
	 * Idle mode
	 */
	NONE,
	/**
	 * Normal recording mode
	 */
	NORMAL,
	/**
	 * Preshot recording mode
	 */
	PRESHOT, 
    /**
     * Motion recording mode
     */
    MOTION
	};
