/*
 * Supplies a dialog button's label and the action run on click.
 */
package com.dravania.fastburstcamera.activities.helper;

public interface DialogButton {
	public String getName();
	public void action();
}
