/*
 * Returns a new list holding one new instance of each of the four effects, so callers share no
 * effect state.
 */
package com.dravania.fastburstcamera.collage.effects;

import java.util.ArrayList;
import java.util.List;

public class Effects {
	public static List<Effect> getAvailableEffects() {
		List<Effect> res = new ArrayList<Effect>();
		
		res.add(new DarkEdgesEffect());
		res.add(new LightEdgesEffect());
		res.add(new FilmStripEffect());
		res.add(new NoneEffect());
		
		return res;
	}
}
