/*
 * Value pair of a LightMode and an integer setting, fixed at construction and read through
 * getters.
 */
package com.dravania.camera.memory;

import com.dravania.camera.LightMode;

public class LightModeSetup 
{
	LightMode lightMode;
	int val;
	
	public LightModeSetup(LightMode lightMode, int val) {
		this.lightMode = lightMode;
		this.val = val;
	}

	public LightMode getLightMode() {
		return lightMode;
	}

	public int getVal() {
		return val;
	}
	
	
	
}
