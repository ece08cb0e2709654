/*
 * Supplies the luminance sample at a flat buffer index, replacing direct array reads.
 */
package com.dravania.fastburstcamera.effects;

public interface  ValueExtractor {

	int get(int x);
}
