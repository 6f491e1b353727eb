/*
 * Returns the great-circle distance in kilometres between two GeoPoints, using the spherical law
 * of cosines on float radians. A null point, a zero result or NaN all yield 0.
 */
package beldavex.utility;

import com.google.android.maps.GeoPoint;

/*
 * Calculate distance between two geographical points
 */
public class Distance {
	
	//calculate distance between two coordinates
	public static double getDistance(GeoPoint point_a, GeoPoint point_b){
		double distance;
		float pi, radLatA, radLonA, radLatB, radLonB, delta_lon, P, radius;
		Double d;

		//Earth radius in km
		radius = 6372.7954f; 
		pi = (float) Math.PI;
		
		if(point_a!=null && point_b!=null){
			//convert degrees to radians		
			radLatA = (float) (point_a.getLatitudeE6()/1E6) * pi/180;
			radLonA = (float) (point_a.getLongitudeE6()/1E6) * pi/180;
			radLatB = (float) (point_b.getLatitudeE6()/1E6) * pi/180;
			radLonB = (float) (point_b.getLongitudeE6()/1E6) * pi/180;
			
			delta_lon = Math.abs(radLonA - radLonB);
			//spherical law of cosines
			P = (float) (Math.acos( Math.sin(radLatA) * Math.sin(radLatB) + Math.cos(radLatA) * Math.cos(radLatB) * Math.cos(delta_lon) )) ;
			d = new Double(P * radius);
			// acos returns NaN when float rounding pushes its argument slightly above 1, which can
			// happen for nearly identical points.
			if (d.doubleValue() == 0 || d.isNaN())
				d = 0.0d;
			distance = d.doubleValue();
		}else distance = 0.0d;
		return distance;	
	}
}
