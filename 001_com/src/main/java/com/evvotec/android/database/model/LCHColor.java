/*
 * Converts packed RGB integers to lightness, chroma and hue and back, and derives scheme colours
 * from them. The int constructor runs sRGB through linear RGB, XYZ scaled by the D65 white point,
 * and CIE Lab into polar form. toRGB reverses that chain and clamps each channel. getComplement
 * adjusts lightness and chroma by scheme id and rotates the hue by deltaH.
 */
package com.evvotec.android.database.model;

public class LCHColor {
	
	private double l;
	private double c;
	private double h;

	public LCHColor(double l, double c, double h){
		this.l = l;
		this.c = c;
		this.h = h;
	}
	
	/**
	 * Alpha bits are masked off. Each 8-bit channel is scaled to 0..1, linearised, then multiplied
	 * by 100 so the XYZ sums below divide by the white-point values.
	 */
	public LCHColor(int rgb){
		double r = (double)((0xff0000 & rgb) >> 16) / 255.00;
		double g = (double)((0x00ff00 & rgb) >> 8) / 255.00;
		double b = (double)((0x0000ff & rgb)) / 255.00;
			
		double lr, lg, lb;
		lr = r > 0.04045 ? Math.pow((r + 0.055) / 1.055, 2.40) * 100 : r / 12.92 * 100;
		lg = g > 0.04045 ? Math.pow((g + 0.055) / 1.055, 2.40) : g / 12.92;
		lg *= 100;
		lb = b > 0.04045 ? Math.pow((b + 0.055) / 1.055, 2.40) * 100 : b / 12.92 * 100;

		double x, y, z;
		x = (0.4124 * lr + 0.3576 * lg + 0.1805 * lb) / (95.047);
		y = (0.2126 * lr + 0.7152 * lg + 0.0722 * lb) / (100.000);
		z = (0.0193 * lr + 0.1192 * lg + 0.9505 * lb) / (108.883);

		x = x > 0.008856 ? Math.pow(x, (float)1/3) : (7.787 * x) + ((float)16/116);
		y = y > 0.008856 ? Math.pow(y, (float)1/3) : (7.787 * y) + ((float)16/116);
		z = z > 0.008856 ? Math.pow(z, (float)1/3) : (7.787 * z) + ((float)16/116);

		double labl = (double)(116 * y - 16);
		double laba = (double)(500 * (x - y));
		double labb = (double)(200 * (y - z));

		l = labl;
		c = Math.sqrt((laba * laba) + (labb * labb));
		h = Math.atan2(labb, laba);

		// atan2 gives radians in (-π, π]. Positive angles convert straight to degrees; the rest
		// become 360 minus their size, so -π/2 gives 270 and a grey (angle 0) gives 360.
		if(h > 0)
		  h = h / Math.PI * 180;
		else
		  h = 360 - Math.abs(h) / Math.PI * 180;
	}

	public int toRGB(){
		// Truncates h and wraps it with %, storing the result back into the field, so a hue of
		// 400.7 becomes 40.
		h = (int)h % 360;
		double w = (l + 16) / 116;
		double x = w + (c * Math.cos(Math.toRadians(h))/ 500);
		double y = w;
		double z = w - (c * Math.sin(Math.toRadians(h))/ 200);

		w = Math.pow(x, 3) > 0.008856 ? Math.pow(x, 3) : (x - ((float)16/116)) / 7.787;
		x = w * 95.047 / 100;
		w = Math.pow(z, 3) > 0.008856 ? Math.pow(z, 3) : (z - ((float)16/116)) / 7.787;
		z = w * 108.883 / 100;
		w = Math.pow(y, 3) > 0.008856 ? Math.pow(y, 3) : (y - ((float)16/116)) / 7.787;
		y = w * 100 / 100;

		double r = 3.2406 * x - 1.5372 * y - 0.4986 * z;
		double g = -0.9689 * x + 1.8758 * y + 0.0415 * z;
		double b = 0.0557 * x - 0.2040 * y + 1.0570 * z;

		r = r > 0.0031308 ? 1.055 * Math.pow(r, 1 / 2.4) - 0.055 : 12.92 * r;
		g = g > 0.0031308 ? 1.055 * Math.pow(g, 1 / 2.4) - 0.055 : 12.92 * g;
		b = b > 0.0031308 ? 1.055 * Math.pow(b, 1 / 2.4) - 0.055 : 12.92 * b;

		// Packed as 0x00RRGGBB with a zero alpha byte.
		int rgb = 0x00000000;
		rgb = rgb | (((int) (255 * normalizeComponent(b))) & 0xff) << 0;  
		rgb = rgb | (((int) (255 * normalizeComponent(g))) & 0xff) << 8;  
		rgb = rgb | (((int) (255 * normalizeComponent(r))) & 0xff) << 16;  
		return rgb;
	}
	
	/*
	 * The id selects the scheme: it decides how lightness and chroma
	 * are adjusted and how far the hue is rotated.
	 */
	
	public LCHColor getComplement(int id) {

	    double newL;
	    double newC;
	    // Ids below 5 move lightness two thirds of the way toward 100 (l 40 gives 80) and cut
	    // chroma.
	    if (id < 5) {
	        newL = 100 - ((100 - l) / 3);
	        newC = c > 20 ? c / 4 : c / 2;
	    }
	    else if(id < 9)
	    {
	    	newL = l;
	    	newC = c;
	    }
	    else{
	    	// For ids 9 and up with l 30, lightness becomes the mean of 30 and about 76.7, roughly
	    	// 53.3.
	    	if(l < 60){
	    		double lx = 100 - ((100 - l) / 3);
	    		newL = (lx + l)/2;;
	    		newC = c > 50 ? c * .7 : c * 1.20;
	    	}
	    	else{
	    		newL = l * .75;
	    		newC = c > 50 ? c : c * 1.5;
	    	}
	    }

	    double newH = h + deltaH(id);

	    // Ids 8 and 9 replace the chroma chosen above with half the original.
	    if(id == 8 || id == 9)
	    	newC = c/2;
	    
	    return new LCHColor(newL, newC, newH);
	}
	
	/**
	 * Gives the hue rotation in degrees for each scheme id. Ids not listed, such as 3 or 10, keep
	 * the hue unchanged.
	 */
	private static int deltaH(int id){
		switch(id){
			case 2:
			case 5:
			case 12:
				return 120;
			case 8:
				return 150;
			case 1:
			case 6:
			case 11:
				return 240;
			case 4:
			case 9:
				return 180;
			case 7:
				return 210;
			default:
				return 0;
		}
		
	}
	
	private static double normalizeComponent(double value){
		if (value < 0.00001)
			return 0;
		else if (value > 1)
			return 1; 
		else
			return value;
	}
}
