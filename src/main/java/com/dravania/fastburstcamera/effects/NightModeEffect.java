/*
 * Turns a luminance buffer or an ARGB image into an opaque green-only image whose brightness is
 * reshaped by a tone curve. The constructor fixes the sampling step and sizes the shared output
 * array for the downsampled grid. getGraph builds a 256-entry curve from the strength, and each
 * render method looks every input level up in it. The byte-buffer variant fills the reused pixels
 * array, while the int variant overwrites its own input in place.
 */
package com.dravania.fastburstcamera.effects;

import com.dravania.camera.LO;

public class NightModeEffect {
	private int width;
	private int height;
	int [] pixels;
	int strength;
	final int step;
	
	public NightModeEffect(int width, int height, int step, int strength) {
		this.width=width;
		this.height=height;
		this.step=step;
		
		this.pixels = new int[(width/step)*(height/step)];
		this.strength=strength;
	}
	
	
	/**
	 * Builds a lookup table in two straight segments: from 10 with slope steep/(256-steep) until
	 * it passes 200 or runs out, then a line up to 256 at index 256. With x=0.75 the slope is 3,
	 * entries 1..63 run 13..199, and index 255 reaches 255.
	 */
	private static int[] getGraph(float x) {
		int graph[] = new int[256];
		
		float steep = x * 256;
		float street = 256.0f - steep;
		int step = (int)street;
		float tangens = (float)(int)steep/(float)step;
		
		float y=0;
		int last=0;
		for (int i=0;i<step;i++) {
			last=i;
			y = i* tangens + 10;
			graph[i]=(int)y;
			if (y>200) break;
		}
		graph[0] = graph[1]/2;
		
		int lastlast = last;
		step = 256;
		
		float steep2 = (256.0f-y)/(step-lastlast);
		
		
		for (int i=lastlast;i<step;i++) {
			graph[i]=(int)(((i-lastlast) * steep2) + y);
		}
		
		
		return graph;
	}

	public int [] createNightModeDeadSimple(byte[] in, ValueExtractor valueExtractor, int width, int height) {

		
		
        try {
        	// Strength 0 gives 0.75 and strength 100 gives 0.95, which makes the dark segment
        	// steeper.
        	int []graph = getGraph(0.75f + (strength/100f)/5f);
        	
        	int w=width/step;
        	
        	int x2=0;
        	int y2=0;
        	
        	for (int y = 0; y < height / step * step; y+=step) {
        		x2=0;
        		
        		for (int x = 0; x < w * step; x+=step) {
        			
        			int index = y * (width)
        					+ x;

        			// The byte is signed, so the & 0xff below maps it back to 0..255.
        			int Y = valueExtractor == null ? in[index] : valueExtractor.get(index); 
        			
        			int cin = graph[Y & 0xff];
        			if (cin>255) cin=255;
        			if (cin<0) cin=0;
        			int a = cin << 8;
        			
        			
        			// Subtracting 2^24 wraps the alpha byte to 0xFF, so level cc becomes opaque
        			// 0xFF00cc00.
        			int color = a - 16777216 + 0;
        			
        			pixels[y2 * (w)
        				   					+ x2] = color;        			
        			
        			x2++;
        		}
        		y2++;

        	}
        	
        } catch(Exception e) {
        	LO.e("Failed night mode", e);
        }
        return pixels;
	}
	
	public int [] createNightModeDeadSimple(int [] in, int width, int height) {
        try {
        	int []graph = getGraph(0.75f + (strength/100f)/5f);
        	
        	int x2=0;
        	int y2=0;
        	
        	for (int y = 0; y < height; y++) {
        		x2=0;
        		for (int x = 0; x < width; x++) {
        			
        			int index = y * (width)
        					+ x;

        			int pixel = in[index];
        			
        			int OB = (pixel>>16) & 0xff;
        			int OG = (pixel>>8 ) & 0xff;
        			int OR = (pixel) & 0xff;

        			int Y = (OB+OG+OR)/3;
        			
        			
        			
        			int cin = graph[Y & 0xff];
        			if (cin>255) cin=255;
        			if (cin<0) cin=0;
        			int a = cin << 8;
        			
        			
        			int color = a - 16777216 + 0;
        			
        			in[ y2 * (width) +  x2] = color;        			
        			
        			x2++;
        		}
        		y2++;

        	}
        	
        } catch(Exception e) {
        	LO.e("Failed night mode", e);
        }
        return in;
	}
	
	public int [] getPixels( ) {
		return pixels;
	}
	

        

}
