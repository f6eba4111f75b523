package com.evvotec.android.utils;

public class Util {
	// ===========================================================
	// Constants
	// ===========================================================

	public static final String BASEPATH_ON_EXTERNAL_MEDIA = "andnav2/";
	public static final String SDCARD_TILE_PATH = "tiles/";
	public static final String SDCARD_SKYHOOKCACHE_PATH = "skyhookcache/";
	public static final String SDCARD_SAVEDTRACES_PATH = "traces/";
	public static final String SDCARD_SAVEDROUTES_PATH = "routes/";

	public static final String DEBUGTAG = "OPENSTREETMAP";

	/**
	 * Sentinel for an int that has no value yet.
	 */
	public static final int NOT_SET = Integer.MIN_VALUE;

	public static final int Y = 0;
	public static final int X = 1;

	// ===========================================================
	// Methods
	// ===========================================================

	public static boolean linesIntersect(final int ax, final int ay, final int bx, final int by, final int cx, final int cy, final int dx, final int dy){
		// The segments meet when each one's endpoints fall on opposite sides of, or on, the
		// other's line. Allowing zero counts touching endpoints and colinear overlap as
		// intersecting.
		return relativeCCW(ax, ay, bx, by, cx, cy) * relativeCCW(ax, ay, bx, by, dx, dy) <= 0 && relativeCCW(cx, cy, dx, dy, ax, ay) * relativeCCW(cx, cy, dx, dy, bx, by) <= 0;
	}

	/**
	 * Returns -1, 0 or 1 for the side of the segment (x1,y1)-(x2,y2) on which point (px,py) lies.
	 */
	private static int relativeCCW(int x1, int y1, int x2, int y2, int px, int py){
		x2 -= x1;
		y2 -= y1;
		px -= x1;
		py -= y1;
		int ccw = px * y2 - py * x2;
		if (ccw == 0){
			// The point is colinear, classify based on which side of
			// the segment the point falls on. We can calculate a
			// relative value using the projection of px,py onto the
			// segment - a negative value indicates the point projects
			// outside of the segment in the direction of the particular
			// endpoint used as the origin for the projection.
			ccw = px * x2 + py * y2;
			if (ccw > 0){
				// Reposition the extreme point to be relative to the
				// opposite endpoint of the segment.
				px -= x2;
				py -= y2;
				ccw = px * x2 + py * y2;
				// A negative projection from the far endpoint means the colinear point lies
				// between the endpoints, so it counts as on the segment.
				if (ccw < 0){
					ccw = 0;
				}
			}
		}
		return (ccw < 0) ? -1 : ((ccw > 0) ? 1 : 0);
	}
}
