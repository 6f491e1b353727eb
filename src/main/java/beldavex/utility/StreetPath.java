/*
 * Fetches a driving route between two points from a maps web service on a background thread and
 * hands it to a Handler. The constructor fixes the request URL from src and dest. run then
 * downloads the response, getConnection cuts the encoded polyline out of it, and decodePolyline
 * turns that into GeoPoints bracketed by src and dest. One Message is sent, carrying the list, or
 * null if any step threw.
 */
package beldavex.utility;

import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class StreetPath extends Thread {
    private GeoPoint src, dest;
    String url;
    Handler handler;

    public StreetPath(GeoPoint src, GeoPoint dest, Handler handler) {
	setSrc(src);
	setDest(dest);
	this.url = getUrl(src, dest);
	this.handler = handler;
    }

    @Override
    public void run() {
	Message msg = Message.obtain();
	
	try {
	    String res = getConnection(url);
	    ArrayList<GeoPoint> pointList = decodePolyline(res);
	    msg.obj = pointList;
	} catch(Exception e) {
	    msg.obj = null;
	}
	
	handler.sendMessage(msg);
    }
    
    private String getUrl(GeoPoint src, GeoPoint dest) {
	// Coordinates are held in microdegrees; dividing by 1e6 gives degrees, so a latitudeE6 of
	// 45464211 is sent as 45.464211.
	String url = Settings.mapsURL + "maps?f=d&hl=en"; 
	url += "&saddr=" + Double.toString(src.getLatitudeE6() / 1e6) 
		+ "," + Double.toString(src.getLongitudeE6() / 1e6);
	url += "&daddr=" + Double.toString(dest.getLatitudeE6() / 1e6) 
		+ "," + Double.toString(dest.getLongitudeE6() / 1e6);
	url += "&ie=UTF8&0&om=0&output=dragdir"; 
	
	return url;
    }
    
    private String getConnection(String url) {	
	String polyline = null;
	URL inUrl = null;

	try {
	    inUrl = new URL(url);
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}

	URLConnection uc = null;
	try {
	    uc = inUrl.openConnection();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	
	try {	
	    BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
	    String inputString = "";
	    
	    while(true) {
		String inputLine = in.readLine();
		if (inputLine == null) {
		    break;
		}
		inputString = inputString.concat(inputLine);
	    }

	    in.close();
	    // Keeps the text between the first "points:" and the next comma, strips quotes and turns
	    // each doubled backslash into one, e.g. points:"a\\b",levels gives a\b; a reply without
	    // the marker throws here and run sends null.
	    polyline = inputString.split("points:")[1].split(",")[0];
	    polyline = polyline.replace("\"", "");
	    polyline = polyline.replace("\\\\", "\\");
	} catch (IOException e) {
	    e.printStackTrace();
	}
	
	return polyline;
    }

    /**
     * The returned list always starts with this thread's src and ends with its dest.
     */
    private ArrayList<GeoPoint> decodePolyline(String poly) {
	ArrayList<GeoPoint> geopoints = new ArrayList<GeoPoint>();
	geopoints.add(src);
	int len = poly.length();
	int index = 0, lat = 0, lng = 0, shift = 0, result = 0;
	GeoPoint p;

	while (index < len) {
	    shift = 0;
	    result = 0;
	    do {
		// Each character minus 63 is a 6-bit chunk: its low 5 bits are data, placed least
		// significant first, and a chunk of 32 or more means another follows, so "`?" gives 33
		// then 0 and result 1.
		result |= (poly.charAt(index) - 63 & 0x1f) << shift;
		shift += 5;
		index++;
	    } while (poly.charAt(index - 1) - 63 >= 32);
	    // The low bit marks a negative value: result 2 gives +1, result 1 gives ~0 = -1; each
	    // value is a delta added to the running lat.
	    lat += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
	    shift = 0;
	    result = 0;

	    do {
		result |= (poly.charAt(index) - 63 & 0x1f) << shift;
		shift += 5;
		index++;
	    } while (poly.charAt(index - 1) - 63 >= 32);
	    lng += (result & 1) != 0 ? ~(result >> 1) : result >> 1;

	    // Decoded values are in 1e-5 degrees; the scaling turns them into microdegrees, truncated
	    // by the int cast.
	    p = new GeoPoint((int) (lat / 100000.0D * 1000000.0D),
		    (int) (lng / 100000.0D * 1000000.0D));
	    geopoints.add(p);
	}
	
	geopoints.add(dest);

	return geopoints;
    }

    /**
     * Only changes the endpoint added by decodePolyline; the URL stays as the constructor built
     * it.
     */
    public void setSrc(GeoPoint src) {
	this.src = src;
    }

    public void setDest(GeoPoint dest) {
	this.dest = dest;
    }
}
