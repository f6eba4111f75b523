package com.evvotec.android.customviews.colorreplace;

public class FloodFillColorReplace {

	static float thresold = 0.1f;
		/**
		 * Does nothing with the details it is given; every field is left as it was.
		 */
		public static void colorReplace(ColorReplacementDetails details)
		{
		}
		
		static String fileName;
		
		
}
