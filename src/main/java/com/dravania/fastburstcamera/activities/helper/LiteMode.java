/*
 * Names the lite-mode variants and maps stored text back to a constant.
 */
package com.dravania.fastburstcamera.activities.helper;

public enum LiteMode {
	OLD,
	NAG,
	NAG_FULL,
	BW,
	PAID_NO_LITE;
	
	/**
	 * Matches the exact constant name. Any other string, including null, gives OLD.
	 */
	public static LiteMode lookup(String name) {
		for (LiteMode mode : LiteMode.values()) {
			if (mode.toString().equals(name)) {
				return mode;
			}
		}
		return OLD;
	}
}
