/*
 * Polls the server for the positions of the vehicles checked in Settings.vehicles_list and, when
 * zoom is on, fits the map around them. While tracking is true, run checks the connection, posts
 * the user, session and company IDs with the selected vehicles to posizioni.cfm through
 * ConnectionToDB, and then sleeps sec seconds. responseFromDB copies each reply record into the
 * Vehicle with the same id, then calls showVehiclesOnMap, which reads Map.currentPosition and
 * drives Map.mapController. Because that Handler is built with no Looper argument, it runs on the
 * thread that constructed this object, and that thread must have a Looper.
 */
package beldavex.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import beldavex.activity.Map;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdatePosition extends Thread {
    Context ctx;
    int sec = 60;
    /**
     * Volatile so that a stopTracking call from another thread is seen by the loop, which ends
     * only after its current sleep.
     */
    private volatile boolean tracking;
    private boolean zoom;

    public UpdatePosition(Context parentContext) {
	this.ctx = parentContext;
	tracking = true;
	zoom = true;
    }

    @Override
    public void run() {
	// An interrupt only cuts the current sleep short, since the exception is swallowed; a failed
	// round is retried after the next sleep.
	while(tracking) {
	    try {
		boolean conn = (new Network(ctx)).checkInternetConnection();
		if(conn)
		    sendVehiclesSelected();
		Thread.sleep(sec * 1000);
	    } catch(Exception e) {}
	}
    }
    
    private void sendVehiclesSelected() {
	// Built as id,type; for each checked vehicle, e.g. "7,car;9,van;". If the list is null, the
	// exception is swallowed, the string stays empty and no request goes out.
	String vehicles_selected = "";
	
	try {
	    for(int i = 0; i < Settings.vehicles_list.length; i++)
		if(Settings.vehicles_list[i].getChecked())
		    vehicles_selected += Settings.vehicles_list[i].getId() + "," + Settings.vehicles_list[i].getType() + ";";
	} catch(Exception e) {}
	
	StringBuilder uri = new StringBuilder(Settings.serverURL);
	uri.append("posizioni.cfm");
	List<NameValuePair> postValue = new ArrayList<NameValuePair>(2);
	postValue.add(new BasicNameValuePair("IDutente", "" + Settings.userID));
	postValue.add(new BasicNameValuePair("IDsessione", "" + Settings.sessionID));
	postValue.add(new BasicNameValuePair("IDazienda", "" + Settings.companyID));
	postValue.add(new BasicNameValuePair("IDvetture", "" + vehicles_selected));
	
	if(vehicles_selected != null && !vehicles_selected.equals("")) {
	    new ConnectionToDB(uri, postValue, responseFromDB).start();
	}
    }
    
    /**
     * Handler for Server Response.
     */
    Handler responseFromDB = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    
	    if(msg.obj == null)
		return;
	    
	    // Records are split on a literal pipe and fields on commas, in the order id, lat, lon,
	    // speed, gps, quadro, position time, start time, km, average speed, max speed, status.
	    String[] tokens = ((String) msg.obj).split("[|]");

	    if(tokens == null)
		return;

	    for(int i = 0; i < tokens.length; i++) {
		String tokens2[] = tokens[i].split("[,]");
		
		// Every field is parsed before any Vehicle is touched, so a short or non-numeric record
		// throws and is skipped whole, while the other records are still applied.
		try {
		    if(tokens2 != null) {
			int IDvettura = Integer.parseInt(tokens2[0]);
			double lat = Double.parseDouble(tokens2[1]);
			double lon = Double.parseDouble(tokens2[2]);
			short speed = Short.parseShort(tokens2[3]);
			boolean gps;
			
			// Only the exact string "1" counts as true; "0", "true" or anything else gives false.
			if(tokens2[4].equals("1"))
			    gps = true;
			else
			    gps = false;
			
			boolean quadro;
			
			if(tokens2[5].equals("1"))
			    quadro = true;
			else
			    quadro = false;
			
			String data_ora_posizione = tokens2[6];
			String data_ora_partenza = tokens2[7];
			double km_perc = Double.parseDouble(tokens2[8]);
			short speed_avg = Short.parseShort(tokens2[9]);
			short speed_max = Short.parseShort(tokens2[10]);
			String status = tokens2[11];			

			for(int j = 0; j < Settings.vehicles_list.length; j++) {
			    //Even when the vehicle is not selected, the new coordinates are saved in its Bean.
			    //The previous vehicle Coordinates are overwritten.
			    if(Settings.vehicles_list[j].getId() == IDvettura) {
				// Degrees become microdegrees rounded down, so 45.4642119 gives 45464211 and
				// -9.1234567 gives -9123457; setPosition also invalidates the map.
				Settings.vehicles_list[j].setPosition(new GeoPoint(
					(int) Math.floor(lat * 1E6),
					(int) Math.floor(lon * 1E6)));
				Settings.vehicles_list[j].setSpeed(speed);
				Settings.vehicles_list[j].setSpeedAvg(speed_avg);
				Settings.vehicles_list[j].setSpeedMax(speed_max);
				Settings.vehicles_list[j].setGps(gps);
				Settings.vehicles_list[j].setQuadro(quadro);
				Settings.vehicles_list[j].setKm(km_perc);
				Settings.vehicles_list[j].setPositionDate(data_ora_posizione);
				Settings.vehicles_list[j].setStartDate(data_ora_partenza);
				Settings.vehicles_list[j].setStatus(status);
			    }
			}
		    }
		} catch(Exception e) {}
	    }
	    
	    //Show the vehicles marker on Map only if zoom is enabled
	    if(zoom)
		showVehiclesOnMap();
	}
    };
    
    /**
     * Show the vehicles selected in the list on the map.
     */
    private void showVehiclesOnMap() {
	// Seeding the bounds with the own position keeps it inside the framed area; without it, the
	// extreme values let the first vehicle position set both ends.
	int minLat, maxLat, minLon, maxLon;
	if(Map.currentPosition != null) {
	    minLat = Map.currentPosition.getLatitudeE6(); 
	    maxLat = Map.currentPosition.getLatitudeE6();
	    minLon = Map.currentPosition.getLongitudeE6();
	    maxLon = Map.currentPosition.getLongitudeE6();
	} else {
	    minLat = Integer.MAX_VALUE; 
	    maxLat = Integer.MIN_VALUE;
	    minLon = Integer.MAX_VALUE;
	    maxLon = Integer.MIN_VALUE;
	}
	
	boolean once = false;
	
	try {
	    for(int i = 0; i < Settings.vehicles_list.length; i++) {
		if(Settings.vehicles_list[i].getChecked()) {
		    once = true;
		    
		    if(Settings.vehicles_list[i].getPosition() != null) {
			maxLat = Math.max(Settings.vehicles_list[i].getPosition().getLatitudeE6(), maxLat);
			minLat = Math.min(Settings.vehicles_list[i].getPosition().getLatitudeE6(), minLat);
			maxLon = Math.max(Settings.vehicles_list[i].getPosition().getLongitudeE6(), maxLon);
			minLon = Math.min(Settings.vehicles_list[i].getPosition().getLongitudeE6(), minLon);
		    } 
		}
	    }  
	} catch(Exception e) {}
	
	// With no own position and no vehicle position the bounds are still the extremes, and the map
	// stays where it is.
	if(once && minLat <= maxLat) {
	    //Show in Map all the vehicles selected.
	    //Similar to ZoomOut or ZoomIn.
	    double extend = 1.1;
	    // The span is 10% larger than the bounding box, leaving a margin around the outermost
	    // points, e.g. a latitude span of 20000 becomes 22000.
	    Map.mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * extend), (int) (Math.abs(maxLon - minLon) * extend));
	    //Center the map on all the vehicles selected
	    Map.mapController.animateTo (new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2));
	}

	//Invalidate the Map in order to show the new Vehicle position
	Map.map.postInvalidate();    
    }
    
    public void stopTracking() {
	tracking = false;
    }
    
    public boolean checkTracking() {
	return tracking;
    }
    
    /**
     * Zoom only decides whether each reply refits the map; positions are stored either way.
     */
    public void startZoom() {
	zoom = true;
    }
    
    public void stopZoom() {
	zoom = false;
    }
    
    public boolean checkZoom() {
	return zoom;
    }
}
