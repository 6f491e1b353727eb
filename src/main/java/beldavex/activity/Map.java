/*
 * Shows a Google map with the user's own position and the last reported positions of the vehicles
 * held in Settings.vehicles_list. onCreate wires the toolbar buttons, builds the map, adds the
 * position overlay and starts location updates, then opens the vehicle list or detail depending on
 * how many vehicles there are. The reload button posts the checked vehicles to posizioni.cfm
 * through ConnectionToDB; the reply handler writes the positions into the shared Vehicle objects
 * and can refit the map around them. The company menu entry fetches vetture.cfm, and setVehicles
 * rebuilds the vehicle array from that reply. The map, its controller, the position overlay, the
 * UpdatePosition instance and the current position are public statics shared with other classes,
 * and onDestroy resets the session fields in Settings.
 */
package beldavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import beldavex.utility.ConnectionToDB;
import beldavex.utility.CurrentPositionOverlay;
import beldavex.utility.Network;
import beldavex.utility.Pair;
import beldavex.utility.Settings;
import beldavex.utility.UpdatePosition;
import beldavex.utility.Vehicle;
import beldavex.utility.VehiclesListPopup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*-------------------------------------------------------------------
 * Activity della mappa di Google con la visualizzazione dei veicoli
 *------------------------------------------------------------------*/

@SuppressLint("HandlerLeak")
public class Map extends MapActivity{
	/**
	 * Application context kept static so that toasts and resource lookups also work from the
	 * static hackAndroid23 and from handlers and inner classes.
	 */
	static Context ctx;
	/**
	 * This activity, passed to VehiclesListPopup and used by openWebview to start the web page
	 * activity.
	 */
	Activity avt;
	/**
	 * Assigned in myPositionGPS during onCreate; onDestroy uses it to unregister the listener.
	 */
	private LocationManager locationManagerGPS;
	/**
	 * Provider chosen once in myPositionGPS and reused by the listener when a provider is enabled
	 * again.
	 */
	private String bestProvider;
	/**
	 * Fix read in myPositionGPS; onProviderEnabled replays it, and it may stay null.
	 */
	Location lastKnownLocation;

	static ImageView	led;
	/**
	 * While true, each location fix handled by setCurrentLocation recenters the map on the user;
	 * the GPS button sets it back to true.
	 */
	public static boolean follow = true;

	/**
	 * Assigned in MapCreate; the button listeners are registered earlier in onCreate but can only
	 * run after onCreate returns, so they see it set.
	 */
	public static MapView 	map;
	public static MapController	mapController;

	/**
	 * Overlay for the user's own position; the company popup clears all overlays and adds this one
	 * back, so it is the only overlay that survives a company change.
	 */
	public static CurrentPositionOverlay my_marker;
	/**
	 * Started in onCreate and replaced by a new instance when tracking is switched on from the
	 * menu; its zoom flag decides whether a position reply refits the map.
	 */
	public static UpdatePosition upd;

	Dialog myDialog;

	/**
	 * Stays null until the first fix arrives; the GPS button then shows a toast, and
	 * showVehiclesOnMap falls back to sentinel bounds.
	 */
	public static GeoPoint 	currentPosition = null;
	/**
	 * These mirror the map modes switched by the traffic and satellite buttons; both start false,
	 * matching the setSatellite(false) in MapCreate.
	 */
	boolean checkSatellite = false, checkTraffic = false;

	//Per attivare/disattivare la selezione dei veicoli
	public static boolean sel_desel_all = false;

	/**
	 * Six consecutive ids starting at Menu.FIRST; the items are added with null titles and get
	 * their text and icons in onPrepareOptionsMenu.
	 */
	private static final int MENU_COMPANY_LIST = Menu.FIRST;
	private static final int MENU_TRACKING = Menu.FIRST + 1;
	private static final int MENU_ZOOM = Menu.FIRST + 2;
	private static final int MENU_RESERVED_AREA = Menu.FIRST + 3;
	private static final int MENU_TOOLS = Menu.FIRST + 4;
	private static final int MENU_EXIT = Menu.FIRST + 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: setContentView must come before any findViewById, and MapCreate must
		// run before addMyMarker and myPositionGPS, because both of those use map or
		// mapController.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);

		ctx = getApplicationContext();
		avt = this;

		//Classe per aggiornare le posizioni dei veicoli sulla mappa
		upd = new UpdatePosition(ctx);
		upd.start();

		ImageButton GpsButton = (ImageButton)this.findViewById(R.id.gps);
		GpsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Animates to the user's position when it is known; otherwise the toast says no
				// position has been found yet.
				if(currentPosition!=null){
					mapController.animateTo(currentPosition);
				}else if(currentPosition==null){
					Toast.makeText(ctx,R.string.PositionNotFound, Toast.LENGTH_LONG).show();
				}
				// follow is set only after a 100 ms pause, so recentering by later fixes resumes
				// after that delay.
				try {
					Thread.sleep(100);
					follow = true;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}});

		ImageButton VehiclesButton = (ImageButton)this.findViewById(R.id.vehicles);
		VehiclesButton.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				// Needs a network connection. The list popup opens only with two or more vehicles;
				// with one or with none, the MsgVehicle toast is shown.
				if(new Network(ctx).checkInternetConnection()==false){
					Toast.makeText(ctx, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();
				}else{
					if(Settings.vehicles_list.length>1){
						//Lista veicolo
						VehiclesListPopup list = new VehiclesListPopup(Map.this, avt,false);
						list.show();
					}else{
						//Visualizza messagio senza veicoli
						Toast.makeText(ctx, R.string.MsgVehicle, Toast.LENGTH_LONG).show();
					}
				}
			}});

		ImageButton traffic = (ImageButton)this.findViewById(R.id.sem);
		traffic.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each tap flips traffic display and the matching flag together, so the two always
				// agree.
				if(checkTraffic==false){
					map.setTraffic(true);
					checkTraffic = true;
				}else if(checkTraffic==true){
					map.setTraffic(false);
					checkTraffic = false;
				}
			}});

		final ImageButton satellite = (ImageButton)this.findViewById(R.id.sat);
		// The icon shows the mode a tap switches to: sat while the plain map is shown, maps while
		// the satellite view is shown.
		satellite.setImageDrawable(ctx.getResources().getDrawable(R.drawable.sat));
		satellite.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				if(checkSatellite==false){
					map.setSatellite(true);
					checkSatellite = true;
					satellite.setImageDrawable(ctx.getResources().getDrawable(R.drawable.maps));
				}else if(checkSatellite==true){
					map.setSatellite(false);
					checkSatellite = false;
					satellite.setImageDrawable(ctx.getResources().getDrawable(R.drawable.sat));
				}
			}});

		ImageButton reload = (ImageButton)this.findViewById(R.id.reload);
		reload.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Re-requests positions for the checked vehicles, but only when a network
				// connection is available.
				if(new Network(ctx).checkInternetConnection()==false){
					Toast.makeText(ctx, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();
				}else{
					sendVehiclesSelected();
				}
			}});

		MapCreate();
		addMyMarker();
		myPositionGPS();

		/*Se c'è 1 veicolo associato ho il dettaglio della
		 * posizione del veicolo*/
		if(Settings.vehicles_list.length==1){
			new VehiclesListPopup(Map.this, avt,true);

		}else if(Settings.vehicles_list.length>1){
			/*Se ci sono più veicoli associati faccio comparire
			 * la lista veicoli*/
			VehiclesListPopup list = new VehiclesListPopup(Map.this, avt,false);
			list.show();

		}else{
			/*Se non c'è nessun veicolo associato faccio comparire
			 * il toast con la scritta*/
			Toast.makeText(ctx, R.string.MsgVehicle, Toast.LENGTH_LONG).show();
		}
	}


	protected void onDestroy() {
		// Stops tracking and location updates, then zeroes the user, session and company ids,
		// drops the vehicle and company arrays and resets sel_desel_all, so nothing from this
		// session stays in the shared statics.
		super.onDestroy();
		upd.stopTracking();
		locationManagerGPS.removeUpdates(locationListenerGPS);
		Settings.userID = 0;
		Settings.sessionID = 0;
		Settings.companyID = 0;
		Settings.vehicles_list = null;
		Settings.company = null;
		sel_desel_all = false;
		finish();
	}

	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}

	/**
	 * MapActivity requires this method; false means no route is drawn on the map.
	 */
	protected boolean isRouteDisplayed() {return false;}


	/*------------------------------------------------------------
	 * Funzione per visualizzazione della mappa con impostati i 
	 * pulsanti per visualizzare la mappa satellitare e il traffico
	 *-----------------------------------------------------------*/
	private void MapCreate(){
		// Starts at zoom level 12 with built-in zoom controls and the plain map mode, which
		// matches checkSatellite being false.
		map = (MapView) findViewById(R.id.mapView);
		map.setClickable(true);
		map.setBuiltInZoomControls(true);
		mapController = map.getController();
		mapController.setZoom(12);
		map.setSatellite(false);	
	}


	/*-------------------------------------------------------------
	 * Metodo per aggiungere il pallino di localizzazione dell'utente
	 *------------------------------------------------------------*/
	private void addMyMarker(){
		// getOverlays gives the MapView's own list, so adding to it puts the marker on the map.
		List<Overlay> mapOverlays = map.getOverlays();
		my_marker  = new CurrentPositionOverlay(this);

		mapOverlays.add(my_marker);
	}


	/*----------------------------------------------------------
	 * Funzione che recupera la stringa con gli id dei veicoli
	 * appena selezionati
	 *---------------------------------------------------------*/
	private void sendVehiclesSelected() {
		//Estraggo ID e tipo dei veicoli selezionati
		String vehicles_selected = "";

		// Builds one "id,type;" entry for each checked vehicle. For example, checked vehicles 12
		// of type A and 40 of type B give "12,A;40,B;".
		for(int i=0;i<Settings.vehicles_list.length;i++){
			if(Settings.vehicles_list[i].getChecked() == true){
				vehicles_selected = vehicles_selected+Settings.vehicles_list[i].getId()+","+Settings.vehicles_list[i].getType()+";";
			}
		}

		//Invio i dati al database che mi restituirà le posizioni
		if(vehicles_selected != null && vehicles_selected != ""){
			// The page name is appended with no separator, so serverURL has to end with the path
			// separator.
			StringBuilder uri = new StringBuilder(Settings.serverURL);
			uri.append("posizioni.cfm");

			List<NameValuePair> postValue = new ArrayList<NameValuePair>(2);
			// The user, session and company ids from the login go along with the selection string,
			// so these fields must be set before any request.
			postValue.add(new BasicNameValuePair("IDutente", ""+Settings.userID));
			postValue.add(new BasicNameValuePair("IDsessione", ""+Settings.sessionID));
			postValue.add(new BasicNameValuePair("IDazienda", ""+Settings.companyID));
			postValue.add(new BasicNameValuePair("IDvetture",""+vehicles_selected));

			// The handler is created on the UI thread, since it is built inside a click listener,
			// so handleMessage runs there and can touch views and toasts. A null msg.obj is taken
			// to mean no network.
			Handler responseFromDB = new Handler(){
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if(msg.obj!=null){
						// An error reply is "0|message".
						if(!((String) msg.obj).split("[|]")[0].equals("0")){

							//Inserisco i dati ricevuti in un array
							for(int i=0;i<((String) msg.obj).split("[|]").length;i++){
								// Each '|' record holds twelve ',' fields: id, latitude,
								// longitude, speed, GPS flag, quadro flag, position time, start
								// time, km, average speed, max speed and status.
								String[] tokens2 = ((String) msg.obj).split("[|]")[i].split("[,]");
								// All fields are parsed before any setter runs, so a record with
								// too few fields or a bad number throws, is skipped by the empty
								// catch, and changes no vehicle; the other records are still
								// applied.
								try {
									if(tokens2!=null){
										int IDvettura = Integer.parseInt(tokens2[0]);
										double lat = Double.parseDouble(tokens2[1]);
										double lon = Double.parseDouble(tokens2[2]);
										short speed = Short.parseShort(tokens2[3]);
										boolean gps;
										// Only the exact string "1" counts as true; any other
										// value gives false.
										if(tokens2[4].equals("1")){
											gps = true;
										}else{
											gps = false;
										}
										boolean quadro;
										if(tokens2[5].equals("1")){
											quadro = true;
										}else{
											quadro = false;
										}
										String data_ora_posizione = tokens2[6];
										String data_ora_partenza = tokens2[7];
										double km_perc = Double.parseDouble(tokens2[8]);
										short speed_avg = Short.parseShort(tokens2[9]);
										short speed_max = Short.parseShort(tokens2[10]);
										String status = tokens2[11];
										
										//Assegno dati all'array in base all'id dei veicoli
										for(int j=0;j<Settings.vehicles_list.length;j++){
											if(Settings.vehicles_list[j].getId()==IDvettura){
												// Degrees become integer microdegrees, rounded down.
												// For example, latitude 45.5 gives floor(45500000.0)
												// = 45500000.
												Settings.vehicles_list[j].setPosition(new GeoPoint((int)Math.floor(lat*1E6),(int)Math.floor(lon*1E6)));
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
								} catch (Exception e) {}
							}
							// The positions are stored either way; the map is refit around them
							// only while the UpdatePosition zoom flag is on.
							if(upd.checkZoom()){
								showVehiclesOnMap();
							}
						}else{
							// For an error reply "0|message", the text after the first '|' is
							// shown.
							Toast.makeText(ctx, ""+((String) msg.obj).split("[|]")[1], Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(ctx,R.string.MsgNoNetwork,Toast.LENGTH_LONG).show();
					}
				}
			};

			if((vehicles_selected!=null) && (!vehicles_selected.equals(""))){
				// The request runs on ConnectionToDB's own thread and delivers its result to
				// responseFromDB.
				new ConnectionToDB(uri,postValue,responseFromDB).start();
			}
		}else{
			// No vehicle is checked, so the list is opened for the user to pick from instead of
			// sending a request.
			VehiclesListPopup list = new VehiclesListPopup(Map.this, avt,false);
			list.show();
			showVehiclesOnMap();
		}
	}

	/*-----------------------------------------------
	 * Funzione per centrare e zoomare la mappa sui
	 * veicoli selezionati
	 *---------------------------------------------*/
	private void showVehiclesOnMap(){
		// first turns false as soon as any vehicle is checked, even one with no position yet.
		boolean first = true;
		// The span is widened by 10% so that vehicles on the edge stay inside the view. For
		// example, a latitude span of 200000 microdegrees becomes 220000.
		double diff=1.1;//Valore per associare lo zoom sulla mappa

		/*CALCOLO LATITUDINE E LONGITUDINE MINIME E MASSIME DELLA
		 * POSIZIONE DEI VEICOLI E LATITUDINE E LONGITUDINE MINIME
		 * E MASSIME DELLA POSIZIONE "DI BASE" (POSIZIONE UTENTE)*/
		int minLat,maxLat,minLon,maxLon;

		//Per zoomare mi prendo la posizione "di base" ("currentPosition")
		if(currentPosition != null){
			// Using the user's position as the starting bounds keeps the user on screen together
			// with the vehicles.
			minLat = currentPosition.getLatitudeE6();
			maxLat = currentPosition.getLatitudeE6();
			minLon = currentPosition.getLongitudeE6();
			maxLon = currentPosition.getLongitudeE6();
		}else{
			// These are sentinel values: any real coordinate replaces them through min and max.
			minLat = Integer.MAX_VALUE;
			maxLat = Integer.MIN_VALUE;
			minLon = Integer.MAX_VALUE;
			maxLon = Integer.MIN_VALUE;
		}

		//Ciclo tutti i veicoli disponibili
		for(int i=0;i<Settings.vehicles_list.length;i++){

			//Se il veicolo corrente è selezionato
			if(Settings.vehicles_list[i].getChecked() == true){
				// first turns false here for any checked vehicle, but its position is only used
				// below if it is known.
				first = false;


				/*Se la posizione iniziale del veicolo corrente non è nulla
				 * (quindi se ci sono dati nel database)*/				
				if(Settings.vehicles_list[i].getPosition() != null){
					//Calcolo la latitudine e longitudine minima e massima
					maxLat = Math.max(Settings.vehicles_list[i].getPosition().getLatitudeE6(), maxLat);
					// Microdegrees stay within ±180000000, so the differences and sums used below
					// fit in an int. For example, latitudes 45000000 and 45200000 give the centre
					// 45100000.
					minLat = Math.min(Settings.vehicles_list[i].getPosition().getLatitudeE6(), minLat);
					maxLon = Math.max(Settings.vehicles_list[i].getPosition().getLongitudeE6(), maxLon);
					minLon = Math.min(Settings.vehicles_list[i].getPosition().getLongitudeE6(), minLon);

				}
			}
		}

		/*VISUALIZZAZIONE SULLA MAPPA*/
		// With no own position and no vehicle position the bounds are still the sentinels, and the
		// map stays where it is.
		if(!first && minLat<=maxLat){
			/*Zoom sulla mappa in base alla latitudine e longitudine minime
			 * e massime*/
			mapController.zoomToSpan((int)(Math.abs(maxLat-minLat)*diff), (int)(Math.abs(maxLon-minLon)*diff));

			/*Indica alla mappa di centrarsi sulla posizione*/
			mapController.animateTo(new GeoPoint((maxLat+minLat)/2, (maxLon+minLon)/2));
		}
		// The map is redrawn even when no bounds were applied.
		map.postInvalidate();
	}

	/*------------------------------------
	 * Funzione per uscire dall'applicazione
	 *-----------------------------------*/
	private void exit(){
		// Yes closes the activity through finish(); No does nothing beyond the default dismissal
		// of the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		alertDialog.setTitle(ctx.getResources().getString(R.string.MsgExit));
		alertDialog.setMessage(ctx.getResources().getString(R.string.MsgExit2));
		alertDialog.setButton(ctx.getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		alertDialog.setButton2(ctx.getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}

	/*------------------------------------------------------
	 * Apertura della Webview con la pagina selezionata
	 * @param cmd: comando ("area_riservata": area riservata,
	 *             "gestione": gestione)
	 *-------------------------------------------------*/
	private void openWebview(String cmd){
		//Apro la WebView con la pagina richiesta
		Intent i = new Intent(ctx, Webview.class);

		//Parametri da passare alla WebView
		i.putExtra("cmd", cmd);

		avt.startActivity(i);
	}

	//Avvio della localizzazione dell'utente tramite il provider migliore
	public void myPositionGPS(){
		//Variabile per gestire GPS
		locationManagerGPS = (LocationManager)	getSystemService(Context.LOCATION_SERVICE); 	
		if (!locationManagerGPS.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(getApplicationContext(), R.string.MsgGPS, Toast.LENGTH_LONG).show();  	    		   
		}	
        /*Utilizzo un CRITERIA per la ricerca del provider migliore in 
           base hai miei bisogni*/
        try{
        	Criteria criteria = new Criteria();
        	criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Asks for fine accuracy with enabledOnly set to false, so the chosen provider can be
            // a disabled one; it is checked for being enabled just below.
            bestProvider = locationManagerGPS.getBestProvider(criteria, false);                
        }catch(Exception e){
            e.printStackTrace();
        }
        final LocationProvider provider = locationManagerGPS.getProvider(bestProvider);
        // The last known fix and the update registration happen only when the provider exists and
        // is enabled; otherwise currentPosition stays null.
        if(provider!=null && locationManagerGPS.isProviderEnabled(bestProvider)){
        	lastKnownLocation = locationManagerGPS.getLastKnownLocation(bestProvider);
        	// Inizializzo l'aggiornamento dei dati sulla posizione dell'utente
        	if(lastKnownLocation != null){
        		setCurrentLocation(lastKnownLocation);   
        	}
        	// Updates come at most about every 1000 ms and after at least 1 m of movement.
        	locationManagerGPS.requestLocationUpdates(bestProvider, 1000, 1, locationListenerGPS);
        }
	}


	//Settaggio della posizione corrente
	private void setCurrentLocation(Location location){ 
		if(location!=null){
			double currentLat = location.getLatitude();
			double currentLong = location.getLongitude(); 
			// Converted to microdegrees in the same way as vehicle positions, rounding down.
			int currentLatitudeE6 = (int)Math.floor(currentLat * 1E6);
			int currentLongitudeE6 = (int)Math.floor(currentLong * 1E6);
			currentPosition = new GeoPoint(currentLatitudeE6, currentLongitudeE6);
			// The map is recentered only while follow is true; currentPosition is updated either
			// way.
			if(follow){
				mapController.setCenter(currentPosition);
			}
		}
	}
	
	//location listener GPS
	private LocationListener locationListenerGPS = new LocationListener(){
		public void onLocationChanged(Location location) {
			setCurrentLocation(location);
		}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		// The stored last fix is replayed (setCurrentLocation ignores null), and updates are
		// registered again on bestProvider.
		public void onProviderEnabled(String provider) {
			Toast.makeText( getApplicationContext(),R.string.MsgGpsEnabled,Toast.LENGTH_SHORT).show();
			setCurrentLocation(lastKnownLocation);   	    	    	
			locationManagerGPS.requestLocationUpdates(bestProvider, 1000, 1, this);
		}   	    
		public void onProviderDisabled(String provider) {
			//Visualizzo messagio
			Toast.makeText(getApplicationContext(), R.string.MsgGpsDisabled, Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Rounds val to fr decimal places. For example, getRound(12.3456, 2) uses t = 100,
	 * Math.round(1234.56) = 1235, and returns 12.35.
	 */
	public static double getRound(double val,int fr)
	   {
	       double t=Math.pow(10,fr);
	       return Math.round(val*t)/t;
	   }
	
	
	public boolean onCreateOptionsMenu(Menu menu)
	{ 
		super.onCreateOptionsMenu(menu); 
		// All six items start with null titles; onPrepareOptionsMenu sets their text and icons
		// before each display.
		menu.add(0, MENU_COMPANY_LIST,0, null); 
		menu.add(0, MENU_TRACKING, 0, null);
		menu.add(0, MENU_ZOOM, 0, null);
		menu.add(0, MENU_RESERVED_AREA, 0, null);
		menu.add(0, MENU_TOOLS, 0, null);
		menu.add(0, MENU_EXIT, 0, null);
		
		// The inflater factory is installed here so that it is in place when the menu's item views
		// are inflated.
		setMenuBackground();
		return true; 
	}
	
	//Funzione per preparare le voci del menù prima di visualizzarlo
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem companyItem = menu.findItem(MENU_COMPANY_LIST);
		MenuItem trackingItem = menu.findItem(MENU_TRACKING);
		MenuItem zoomItem = menu.findItem(MENU_ZOOM);
		MenuItem reservedAreaItem = menu.findItem(MENU_RESERVED_AREA);
		MenuItem toolsItem = menu.findItem(MENU_TOOLS);
		MenuItem exitItem = menu.findItem(MENU_EXIT);
		
		companyItem.setTitle(ctx.getResources().getString(R.string.CompanyList));
		companyItem.setIcon(R.drawable.company);
		companyItem.setEnabled(true);
		
		// This is re-evaluated each time the menu opens, so the item offers the opposite of the
		// current state. For example, while tracking is on it shows TrackingDisable with the
		// tracking_off icon.
		if(upd.checkTracking()){
			trackingItem.setTitle(ctx.getResources().getString(R.string.TrackingDisable));
			trackingItem.setIcon(R.drawable.tracking_off);
		}else if(upd.checkTracking()==false){
			trackingItem.setTitle(ctx.getResources().getString(R.string.TrackingEnable));
			trackingItem.setIcon(R.drawable.tracking_on);
		}
		trackingItem.setEnabled(true);
		
		// Works like the tracking item, but driven by the UpdatePosition zoom flag.
		if(upd.checkZoom()){
			zoomItem.setTitle(ctx.getResources().getString(R.string.ZoomDisable));
			zoomItem.setIcon(R.drawable.zoom_off);
		}else if(upd.checkZoom()==false){
			zoomItem.setTitle(ctx.getResources().getString(R.string.ZoomEnable));
			zoomItem.setIcon(R.drawable.zoom_on);
		}
		zoomItem.setEnabled(true);
		
		reservedAreaItem.setTitle(ctx.getResources().getString(R.string.ReservedArea));
		reservedAreaItem.setIcon(R.drawable.area_riservata);
		reservedAreaItem.setEnabled(true);
		
		toolsItem.setTitle(ctx.getResources().getString(R.string.Tools));
		toolsItem.setIcon(R.drawable.gestione);
		toolsItem.setEnabled(true);
				
		exitItem.setTitle(ctx.getResources().getString(R.string.Exit));
		exitItem.setIcon(R.drawable.exit);
		exitItem.setEnabled(true);

		return super.onPrepareOptionsMenu(menu);
	}
	
	//Funzione per determinare azione da eseguire quando viene / vengono selezionati 1 / più voci del menù 
	@SuppressLint("ShowToast")
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		
		case MENU_COMPANY_LIST:
			// Any exception while building or showing the popup, for example with no company
			// array, gives the MsgCompanyList toast instead.
			try{
				//Popup lista azienda
				CompanyListPopup dialog = new CompanyListPopup(Map.this, Settings.company);
				dialog.show();
			}catch(Exception e){
				Toast.makeText(ctx, R.string.MsgCompanyList, Toast.LENGTH_LONG).show();
			}
			return true;
		
		case MENU_TRACKING:
			// Switching tracking on does not restart the stopped instance: a new UpdatePosition
			// replaces it and is started.
			if(upd.checkTracking()==false){
				upd = new UpdatePosition(ctx);
				upd.start();
				Toast.makeText(ctx, R.string.MsgTrackingEnabled, Toast.LENGTH_LONG).show();				
			}else if(upd.checkTracking()){
				upd.stopTracking();
				Toast.makeText(ctx, R.string.MsgTrackingDisabled, Toast.LENGTH_LONG).show();
			}
			return true;
			
		case MENU_ZOOM:
			// Only the zoom flag of the current upd instance is changed here.
			if(upd.checkZoom()==false){		
				upd.startZoom();
				Toast.makeText(ctx, R.string.MsgZoomEnabled, Toast.LENGTH_LONG).show();				
			}else if(upd.checkZoom()){
				upd.stopZoom();
				Toast.makeText(ctx, R.string.MsgZoomDisabled, Toast.LENGTH_LONG).show();
			}
			return true;
			
		case MENU_RESERVED_AREA:
			//Pagina area riservata
			openWebview("area_riservata");
			return true;
			
		case MENU_TOOLS:
			//Pagina gestione
			openWebview("gestione");
			return true;
			
		case MENU_EXIT:
			exit();
			return true;
			
		}
		return false;
	}
	
	//Funzione per settare il colore e lo sfondo del menù
	@SuppressLint("ResourceAsColor")
	protected void setMenuBackground(){
		// Intercepts the inflation of the icon menu's item views to apply the menu background and
		// text colours; for any other view name it returns null, so the inflater creates that view
		// itself.
		getLayoutInflater().setFactory( new Factory() {
					public View onCreateView( String name, Context context, AttributeSet attrs ) {
						View result = null;
						if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ){
							try {
								final LayoutInflater f = getLayoutInflater();
								final View[] created = new View[1];
								// If createView throws InflateException, hackAndroid23 makes the
								// view instead and hands it back through the one-element array.
								try{
									created[0] = f.createView( name, null, attrs );
								}catch (InflateException ignored) { hackAndroid23(name, attrs, f, created); }
								// The background and text colour are set in a Runnable posted to
								// the UI thread, so they are applied after onCreateView has
								// returned the view.
								new Handler().post( new Runnable() {
									public void run () {
										created[0].setBackgroundResource( R.drawable.menu_background );
										((TextView) created[0]).setTextColor(ctx.getResources().getColorStateList(R.color.colors));
									}
								});
								result = created[0]; }
							catch ( InflateException e ) { Toast.makeText(ctx, "Error: "+e.toString(), Toast.LENGTH_LONG).show();
							}catch ( ClassNotFoundException e ) { Toast.makeText(ctx, "Error: "+e.toString(), Toast.LENGTH_LONG).show();}
						}
						return result;
					}
				});
		
		
	}
	
	//       BUGFIX for 2.3	
		static void hackAndroid23(final String name, final AttributeSet attrs, final LayoutInflater f, final View[] view){
			// Calls inflate with a stub parser whose next() creates the requested view into
			// view[0] and then throws XmlPullParserException to end the inflation. The resulting
			// InflateException is caught and ignored, so the caller gets the view through the
			// array.
			try{
				f.inflate(new XmlPullParser() { 
					public int next() throws XmlPullParserException, IOException{
						try{
							view[0] = f.createView(name, null, attrs); }
						catch(InflateException e){  Toast.makeText(ctx, "Error: "+e.toString(), Toast.LENGTH_LONG).show();
						}catch(ClassNotFoundException e){ Toast.makeText(ctx, "Error: "+e.toString(), Toast.LENGTH_LONG).show(); }
						
						throw new XmlPullParserException("exit");
					}
					//Default Methods
					public void defineEntityReplacementText(String entityName,String replacementText) throws XmlPullParserException {}
					public int getAttributeCount() {return 0;}
					public String getAttributeName(int index) {	return null; }
					public String getAttributeNamespace(int index) {return null;}
					public String getAttributePrefix(int index) {return null;}
					public String getAttributeType(int index) {	return null;}
					public String getAttributeValue(int index) {return null;}
					public String getAttributeValue(String namespace,String name) {return null;}
					public int getColumnNumber() {	return 0;}
					public int getDepth() {	return 0;}
					public int getEventType() throws XmlPullParserException {return 0;}
					public boolean getFeature(String name) { return false;}
					public String getInputEncoding() {return null;}
					public int getLineNumber() { return 0; }
					public String getName() {	return null;}
					public String getNamespace() {return null;}
					public String getNamespace(String prefix) {	return null;}
					public int getNamespaceCount(int depth) throws XmlPullParserException {	return 0;}
					public String getNamespacePrefix(int pos) throws XmlPullParserException {return null;}
					public String getNamespaceUri(int pos) throws XmlPullParserException {	return null;}
					public String getPositionDescription() {return null;}
					public String getPrefix() {	return null;}
					public Object getProperty(String name) { return null;}
					public String getText() {	return null;}
					public char[] getTextCharacters(int[] holderForStartAndLength) {return null;}
					public boolean isAttributeDefault(int index) {return false;}
					public boolean isEmptyElementTag() throws XmlPullParserException { return false;	}
					public boolean isWhitespace() throws XmlPullParserException {return false;}
					public int nextTag() throws XmlPullParserException, IOException {return 0;}
					public String nextText() throws XmlPullParserException, IOException {	return null;}
					public int nextToken() throws XmlPullParserException, IOException {return 0;}
					public void require(int type, String namespace, String name)throws XmlPullParserException, IOException {}
					public void setFeature(String name, boolean state) throws XmlPullParserException {}
					public void setInput(Reader in) throws XmlPullParserException {}
					public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {}
					public void setProperty(String name, Object value) throws XmlPullParserException {} }, null, false);
			}catch (InflateException e){
				} 
		}
		
		
		/*Popup Company LIST*/
		@SuppressLint("InflateParams")
		private class CompanyListPopup extends Dialog implements OnItemClickListener {
			/**
			 * The company id and name pairs shown in the list; the array is indexed by the clicked
			 * position.
			 */
			Pair[] company;

			public CompanyListPopup(Context ctx, Pair[] company) {
				super(ctx);
				this.company = company;
			}

			public void onCreate(Bundle b) {
				super.onCreate(b);
				// requestWindowFeature has to be called before setContentView, so this order is
				// required.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.company_popup);
				
				TextView title = (TextView)findViewById(R.id.title);
				title.setText(ctx.getResources().getString(R.string.MsgSelectCompany));

				ListView list = (ListView)findViewById(R.id.list);
				list.setOnItemClickListener(this);
				list.setAdapter(new ListAdapter());
			}

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				/*Ottengo ID azienda dall'array*/
				Settings.companyID = company[position].getID();

				if(new Network(ctx).checkInternetConnection()==false){
					Toast.makeText(ctx, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();

				}else{
					/*Parametro per invio dati dei veicoli*/
					if(sel_desel_all){
						sel_desel_all=false;
					}

					/*Pulisco la mappa lasciando solo la posizione dell'utente
					 * e visualizzo l'azienda selezionata*/
					List<Overlay> mapOverlays = map.getOverlays();
					// Removes every overlay, including the vehicle overlays, and puts back only
					// the user's marker before the new vehicles are loaded.
					mapOverlays.clear();
					mapOverlays.add(my_marker);
					map.postInvalidate();	
					Toast.makeText(ctx, company[position].getName(), Toast.LENGTH_LONG).show();

					/*Recupero valori da Database*/
					getVett();

					dismiss();
				}
			}

			//Classe per costruire la lista nel popup
			public class ListAdapter extends BaseAdapter {
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses the recycled row when there is one, and inflates a new row only when
					// convertView is null.
					if (convertView==null)
						convertView = getLayoutInflater().inflate(R.layout.company_list_item, null);

					TextView name = (TextView)convertView.findViewById(R.id.name);
					name.setText(company[position].getName());
					name.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
					return convertView;
				}	
				public long getItemId(int position) {return position;}
				public Object getItem(int position) {return company[position];}
				/**
				 * The row count comes straight from the company array.
				 */
				public int getCount() {return company.length;} 
			}
		}
		
		/*Metto i veicoli di vetture.cfm nell'array della classe*/
		public static void setVehicles(String reply){
			/*Metto i dati nell'array della classe*/
			Settings.vehicles_list = new Vehicle[reply.split("[|]").length];

			// Each '|' record holds nine ',' fields: id, type, name, plate, model,
			// status, phone, icon, driver. The array has one slot per record.
			// A list with a record that can't be read leaves the company without vehicles.
			try{
				// Each record needs all nine fields: an empty reply still splits into one empty
				// record, parseInt("") then throws, and the list ends up with no vehicles. Fields
				// after the ninth are ignored.
				for(int i=0;i<reply.split("[|]").length;i++){

					/*Inserisco i veicoli nella lista*/
					String[] tokens2 = reply.split("[|]")[i].split("[,]");
					if(tokens2!=null){
						int id = Integer.parseInt(tokens2[0]);
						String type = tokens2[1];
						String name = tokens2[2];
						String targa = tokens2[3];
						String model = tokens2[4];
						String status = tokens2[5];
						String phone = tokens2[6];
						// The icon field must be an integer; anything else sends the whole list to
						// the catch below.
						int icon = Integer.parseInt(tokens2[7]);
						String driver = tokens2[8];

						Settings.vehicles_list[i] = new Vehicle(id,type,name,targa,model,status,phone,icon,driver);
					}
				}
			}catch(Exception e){
				Settings.vehicles_list = new Vehicle[0];
			}
		}
		
		/*Recupero vetture da DB*/
		@SuppressLint("HandlerLeak")
		public void getVett(){
			// The progress dialog is indeterminate and can be cancelled; 'this' is the map
			// activity.
			final ProgressDialog dialog = ProgressDialog.show(this, "",ctx.getResources().getString(R.string.MsgVehiclesList)+"...", true, true);

			StringBuilder uri = new StringBuilder(Settings.serverURL);
			uri.append("vetture.cfm");

			List<NameValuePair> postValue = new ArrayList<NameValuePair>(2);
			postValue.add(new BasicNameValuePair("IDutente", ""+Settings.userID));
			postValue.add(new BasicNameValuePair("IDsessione", ""+Settings.sessionID));
			postValue.add(new BasicNameValuePair("IDazienda", ""+Settings.companyID));

			Handler responseFromDB = new Handler(){
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if(msg.obj!=null){
						// The progress dialog is dismissed when the reply arrives, or with the
						// message when none does; it stays cancelable by the user.
						dialog.dismiss();
						// An error reply is "0|message".
						if(!((String) msg.obj).split("[|]")[0].equals("0")){

							// After setVehicles, the vehicle array may be empty because of a bad
							// record; the branches below handle that with the toast.
							setVehicles((String) msg.obj);
							
							/*Se c'è 1 veicolo associato ho il dettaglio della posizione del veicolo*/
							if(Settings.vehicles_list.length==1){
								new VehiclesListPopup(Map.this, avt,true);
								
							}else if(Settings.vehicles_list.length>1){
								/*Se ci sono più veicoli associati faccio comparire la lista veicoli*/
								VehiclesListPopup list = new VehiclesListPopup(Map.this, avt,false);
								list.show();
								
							}else{
								/*Se non c'è nessun veicolo associato faccio comparire il toast con la scritta*/
								Toast.makeText(ctx, R.string.MsgVehicle, Toast.LENGTH_LONG).show();
							}
							
						}else{
							Toast.makeText(ctx, ""+((String) msg.obj).split("[|]")[1], Toast.LENGTH_LONG).show();
						}
					}else{
						dialog.dismiss();
						Toast.makeText(ctx,R.string.MsgNoNetwork,Toast.LENGTH_LONG).show();
					}
				}
			};

			// The vehicle request for the newly chosen company is sent on ConnectionToDB's thread,
			// and the reply comes back to the handler above.
			new ConnectionToDB(uri,postValue,responseFromDB).start();
		}
}
