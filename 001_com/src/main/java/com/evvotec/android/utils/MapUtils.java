/*
 * Finds the marker closest to a given point and frames the camera around two points, using a
 * haversine great-circle distance computed locally.
 */
package com.evvotec.android.utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public class MapUtils {
	
	/**
	 * Returns null when the list is null or empty; when two distances are equal, the strict
	 * comparison keeps the earlier marker.
	 */
	public static Marker getNearestMarker (List<Marker> markers, LatLng currentVenueLAtLng) {
		Marker result = null;
		if (markers != null) {

			double minDist = Double.MAX_VALUE;

			for (Marker m : markers) {
				double dist = distBetween(currentVenueLAtLng, m.getPosition());
				if (dist < minDist) {
					result = m;
					minDist = dist;
				}
			}
		}
		return result;
	}
	
	
	public static void zoomToSpan(Marker mStartMarker, LatLng latLng, GoogleMap googleMap) {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		boundsBuilder.include(mStartMarker.getPosition());
		boundsBuilder.include(latLng);
		// The padding of 100 is in pixels; this newLatLngBounds overload needs the map to be laid
		// out already.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
	}
	
	private static float distBetween (LatLng latlng1, LatLng latlng2) {
		double lat1 = latlng1.latitude;
		double lng1 = latlng1.longitude;
		double lat2 = latlng2.latitude;
		double lng2 = latlng2.longitude;
		return distBetween(lat1, lng1, lat2, lng2);
	}

	// great-circle distance between two lat/long points, in meters
	private static float distBetween(double lat1, double lng1, double lat2,
			double lng2) {
		// earth radius in miles
		float earthRadius = 3958.75f;

		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);

		// Example: points one degree of latitude apart give c ≈ 0.017453, so 3958.75 × c ≈ 69.09
		// miles, about 111,170 meters after multiplying by 1609.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		// miles converted to meters
		return (float) (earthRadius * c * 1609);
	}
}
