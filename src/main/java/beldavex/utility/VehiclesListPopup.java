/*
 * Shows a dialog that lists every vehicle in Settings.vehicles_list with a checkbox, and puts the
 * checked ones on the shared map. The Show button, the back key and the constructor's once flag
 * all call sendVehiclesSelected. That method posts the checked ids to the server and copies each
 * returned record into the matching vehicle. It then redraws the overlays of Map.map and zooms to
 * fit them. Tapping a vehicle's icon fetches that one vehicle, reverse-geocodes its position,
 * measures the street distance from the user, and opens a VehiclePopup. Checked flags live on the
 * vehicle objects, and the select-all state is the static Map.sel_desel_all, so both outlast any
 * one dialog.
 */
package beldavex.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import beldavex.activity.Map;
import beldavex.activity.R;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VehiclesListPopup extends Dialog {

	Context ctx; 
	Activity avt;
	/**
	 * Self-reference so the adapter's reply handler can pass this list dialog to VehiclePopup.
	 */
	VehiclesListPopup popup; 
	ListView list;
	Button select_all;

	/**
	 * With once true, every vehicle is checked and a silent position request is sent right away,
	 * before the dialog is ever shown.
	 */
	public VehiclesListPopup(Context context ,Activity activity, boolean once)
	{
		super(context); 
		ctx = context;
		avt = activity;
		popup = this;
		
		if (once)
		{
			for (int j = 0; j < Settings.vehicles_list.length; j++) Settings.vehicles_list[j].setChecked(true);
			sendVehiclesSelected(false);
		}
	}

	/**
	 * Sets up the popup layout and its widgets
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vehicles_list_popup);

		/***************** Text *****************/
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText(ctx.getResources().getString(R.string.VEHICLES));
		
		/***************** Image *****************/
		ImageView image = (ImageView) this.findViewById(R.id.image);
		image.setImageResource(R.drawable.ic_launcher);
		
		/***************** Select all the vehicles button *****************/
		select_all = (Button)this.findViewById(R.id.select_all);
		// Map.sel_desel_all is static, so the label follows the last select-all choice in any
		// instance, not the current checkbox states.
		if (Map.sel_desel_all) select_all.setText(ctx.getResources().getString(R.string.BtDeselectAll));
		else select_all.setText(ctx.getResources().getString(R.string.BtSelectAll));
		select_all.setOnClickListener(new selectAllListener());
		
		/***************** View vehicles on the map button *****************/
		Button show = (Button)this.findViewById(R.id.show);
		show.setText(ctx.getResources().getString(R.string.BtView));
		show.setOnClickListener(new showListener());
		
		/***************** List of all vehicles of the company *****************/
		list = (ListView)this.findViewById(R.id.list);
		// Each ListAdapter creates its own TextToSpeech engine, which onStop and the select-all
		// listener shut down.
		list.setAdapter(new ListAdapter());
	}
	
	/*******************************************************************************************
	 * Action to be done when the user clicked the back button
	 *******************************************************************************************/
	@Override
	public void onBackPressed()
	{
		super.onBackPressed(); 
		// Leaving with back still sends the checked vehicles, with no "nothing selected" toast, so
		// the map follows the current selection.
		sendVehiclesSelected(false);
	} 
	
	/*******************************************************************************************
	 * Closes the popup
	 *******************************************************************************************/
	public void closePopup()
	{
		dismiss();
	}

	/*******************************************************************************************
	 * Every way of closing the popup ends here: the list's speech engine is released
	 *******************************************************************************************/
	@Override
	protected void onStop()
	{
		super.onStop();
		((ListAdapter) list.getAdapter()).talker.shutdown();
	}

	/*******************************************************************************************
	 * Requests the positions of the selected vehicles and shows them on the map
	 *******************************************************************************************/
	@SuppressLint("HandlerLeak")
	private void sendVehiclesSelected(boolean display_msg)
	{
		// Without a connection only a toast is shown; nothing is sent and the map is left as it
		// is.
		if (new Network(ctx).checkInternetConnection())
		{
			// Each checked vehicle adds "id,type;". For example, vehicle 12 of type 3 and vehicle
			// 40 of type 1 give "12,3;40,1;".
			String vehicles_selected = "";
			for (int i = 0; i < Settings.vehicles_list.length; i++)
				if (Settings.vehicles_list[i].getChecked()) vehicles_selected += Settings.vehicles_list[i].getId()+","+Settings.vehicles_list[i].getType()+";";

			// An empty selection takes the else branch below, which clears the map down to the
			// user's own marker.
			if (vehicles_selected != null && vehicles_selected != "")
			{
				StringBuilder uri = new StringBuilder(Settings.serverURL);
				uri.append("posizioni.cfm");

				// The 2 is only the starting capacity; the list grows to hold the four fields.
				List<NameValuePair> postValue = new ArrayList<NameValuePair>(2);
				postValue.add(new BasicNameValuePair("IDutente", ""+Settings.userID));
				postValue.add(new BasicNameValuePair("IDsessione", ""+Settings.sessionID));
				postValue.add(new BasicNameValuePair("IDazienda", ""+Settings.companyID));
				postValue.add(new BasicNameValuePair("IDvetture", ""+vehicles_selected));

				// The handler belongs to the calling thread, and ConnectionToDB delivers the reply
				// to it. A null msg.obj means no reply arrived.
				Handler responseFromDB = new Handler() { 
					@Override
					public void handleMessage(Message msg) {super.handleMessage(msg);
						if (msg.obj != null)
						{
							// [IDVettura],[LatPos],[LnqPos],[VelImm],[GPSacceso],[StatoGPS],[DataOraPos],[DataOraPart],[PercKm],[VelMedia],[VelMax],[Stato]|...
							String[] tokens = ((String) msg.obj).split("[|]");

							// An error reply is "0|message".
							if (!tokens[0].equals("0"))
							{
								// Records are separated by "|" and fields by ",". A record that is
								// short or fails to parse is dropped by the catch below, and the
								// rest are still applied.
								for (int z = 0; z < tokens.length; z++)
								{
									String[] tokens2 = tokens[z].split("[,]");
									try
									{
										if (tokens2 != null)
										{
											// The fields are in the order given above. Speeds must
											// fit a short and the kilometre value must be a
											// decimal number, or the whole record is skipped.
											int		IDvettura 					= Integer.parseInt(tokens2[0]);
											double	lat 						= Double.parseDouble(tokens2[1]);
											double	lon 						= Double.parseDouble(tokens2[2]);
											short	speed 						= Short.parseShort(tokens2[3]);
											boolean	gps 						= tokens2[4].equals("1");
											boolean	quadro 						= tokens2[5].equals("1");
											String	data_ora_posizione 			= tokens2[6];
											String	data_ora_partenza			= tokens2[7]; 	// datetime
											double 	km_perc						= Double.parseDouble(tokens2[8]);
											short	speed_avg 					= Short.parseShort(tokens2[9]);
											short	speed_max 					= Short.parseShort(tokens2[10]);
											String	status 						= tokens2[11];

											for (int i = 0; i < Settings.vehicles_list.length; i++)
											{
												// Matching is by id, not by position in the list, so
												// a record for an unknown id changes nothing.
												if (Settings.vehicles_list[i].getId() == IDvettura)
												{
													// Degrees become microdegrees for GeoPoint. For
													// example, 45.5 gives 45500000 and -9.25 gives
													// -9250000; floor rounds any negative fraction
													// downward.
													Settings.vehicles_list[i].setPosition(new GeoPoint((int)Math.floor(lat*1000000),(int)Math.floor(lon*1000000)));
													Settings.vehicles_list[i].setSpeed(speed);
													Settings.vehicles_list[i].setSpeedAvg(speed_avg);
													Settings.vehicles_list[i].setSpeedMax(speed_max);
													Settings.vehicles_list[i].setGps(gps);
													Settings.vehicles_list[i].setQuadro(quadro);
													Settings.vehicles_list[i].setKm(km_perc);
													Settings.vehicles_list[i].setPositionDate(data_ora_posizione);
													Settings.vehicles_list[i].setStartDate(data_ora_partenza);
													Settings.vehicles_list[i].setStatus(status);
												}
											}
										}
									}
									catch (Exception e) {}
								}
								// The map is redrawn once, after every record has been applied.
								showVehiclesOnMap();
							}
							else Toast.makeText(ctx, ""+((String) msg.obj).split("[|]")[1], Toast.LENGTH_LONG).show();
						}
						else Toast.makeText(ctx, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();
					}
				};

				if (vehicles_selected != null && !vehicles_selected.equals(""))
				{
					// The request runs on ConnectionToDB's own thread, and its result comes back
					// through responseFromDB.
					new ConnectionToDB(uri, postValue, responseFromDB).start();
				}

				// The dialog closes at once without waiting for the reply; the map is updated
				// later, when the handler runs.
				dismiss();
			}
			else 
			{
				// Only the Show button passes true, so the toast never appears on back press or
				// during the constructor's initial send.
				if (display_msg) Toast.makeText(ctx, R.string.VehiclesNotSelected, Toast.LENGTH_LONG).show();
				showVehiclesOnMap();
			}
		}
		else Toast.makeText(ctx, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Rebuilds every overlay from scratch: the user's marker, then one VehicleOverlay per checked
	 * vehicle. It also tracks the bounding box, in microdegrees, of the user and of the checked
	 * vehicles that have a position.
	 */
	private void showVehiclesOnMap()
	{
		List<Overlay> mapOverlays = Map.map.getOverlays();
		
		mapOverlays.clear();
		mapOverlays.add(Map.my_marker);

		// These start as sentinels, so any real coordinate replaces them.
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		
		// Seeding the box with the user's own position keeps the user in view after the zoom.
		if (Map.currentPosition != null)
		{
			minLat = Map.currentPosition.getLatitudeE6();
			maxLat = Map.currentPosition.getLatitudeE6();
			minLon = Map.currentPosition.getLongitudeE6();
			maxLon = Map.currentPosition.getLongitudeE6();
		}
		
		boolean once  = false;
		
		try
		{
			for (int i = 0; i < Settings.vehicles_list.length; i++)
				if (Settings.vehicles_list[i].getChecked())
				{
					once = true;
					// An overlay is added even when the vehicle has no position; only the bounds
					// skip it.
					mapOverlays.add(new VehicleOverlay(ctx, avt, Settings.vehicles_list[i]));
					if (Settings.vehicles_list[i].getPosition() != null)
					{
						maxLat = Math.max(Settings.vehicles_list[i].getPosition().getLatitudeE6(),  maxLat); 
						minLat = Math.min(Settings.vehicles_list[i].getPosition().getLatitudeE6(),  minLat);
						maxLon = Math.max(Settings.vehicles_list[i].getPosition().getLongitudeE6(), maxLon); 
						minLon = Math.min(Settings.vehicles_list[i].getPosition().getLongitudeE6(), minLon);
					}
				}
		}
		catch (Exception e) {}
		
		// With no own position and no vehicle position the bounds are still the extremes, and the
		// map stays where it is.
		if (once && minLat <= maxLat)
		{
			// Adds a 10% margin to the span. For example, latitudes 45000000 to 45200000 give a
			// span of 200000, zoomed as 220000.
			double extend = 1.1;
			
			// The centre is the midpoint of the box. For the example above the latitude centre is
			// 45100000.
			Map.mapController.zoomToSpan((int)(Math.abs(maxLat - minLat)*extend), (int)(Math.abs(maxLon - minLon)*extend));
			Map.mapController.animateTo(new GeoPoint( (maxLat + minLat)/2, (maxLon + minLon)/2 ));
		}
        
        // postInvalidate asks for a redraw of the map view with the new overlays.
        Map.map.postInvalidate(); 
	}
	
	/*******************************************************************************************
	 * Action to be done when the user chose to select or deselect all the vehicles
	 *******************************************************************************************/
	private class selectAllListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Toggles between checking and unchecking every vehicle, then flips the shared flag
			// and the button label to match.
			if (!Map.sel_desel_all) 
			{
				Map.sel_desel_all = true;
				select_all.setText(ctx.getResources().getString(R.string.BtDeselectAll));
				for (int i = 0; i < Settings.vehicles_list.length; i++) Settings.vehicles_list[i].setChecked(true);
				// A new adapter is installed so that every visible checkbox is rebuilt from the
				// changed state. The old adapter's speech engine is released.
				((ListAdapter) list.getAdapter()).talker.shutdown();
				list.setAdapter(new ListAdapter());
			}
			else
			{
				Map.sel_desel_all = false;
				select_all.setText(ctx.getResources().getString(R.string.BtSelectAll));
				for (int i = 0; i < Settings.vehicles_list.length; i++) Settings.vehicles_list[i].setChecked(false);
				((ListAdapter) list.getAdapter()).talker.shutdown();
				list.setAdapter(new ListAdapter());
			}
		}
	}
	
	/*******************************************************************************************
	 * Action to be done when the user chose to show the vehicles selected on the map
	 *******************************************************************************************/
	private class showListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			// Passes true so that an empty selection is reported to the user.
			sendVehiclesSelected(true);
		}
	}

	/*******************************************************************************************
	 * Action to be done when the user chose to operate on a specific list item 
	 *******************************************************************************************/
	@SuppressLint("HandlerLeak")
	public class ListAdapter extends BaseAdapter implements TextToSpeech.OnInitListener
	{
		/**
		 * Speaks the no-network message when a vehicle's icon is tapped while offline.
		 */
		TextToSpeech talker;
		
		public ListAdapter()
		{
			talker = new TextToSpeech(ctx, this);
		}
		
		@SuppressLint("InflateParams")
		public View getView(final int pos, View convertView, ViewGroup parent) 
		{
			// Rows are recycled, so every widget below is reset for the current vehicle. Otherwise
			// a reused row would keep an earlier vehicle's icon, name or check state.
			if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.vehicles_list_item, null);
	
			ImageButton image	 = (ImageButton) convertView.findViewById(R.id.image);
			TextView name		 = (TextView)    convertView.findViewById(R.id.name);
			final CheckBox checkbox	 = (CheckBox)    convertView.findViewById(R.id.checkbox);
			
			// An adapter position is used directly as an index into Settings.vehicles_list.
			Drawable img = VehicleIcon.getDrawableIcon(ctx, Settings.vehicles_list[pos]);
			image.setBackgroundDrawable(img);

			// Tapping the icon requests the detail and also marks the vehicle checked, whatever
			// the request's outcome.
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					openVehiclePopup(pos);
					checkbox.setChecked(true);
					Settings.vehicles_list[pos].setChecked(true);
				}
			});

			
			name.setText(Settings.vehicles_list[pos].getName() + " - " + Settings.vehicles_list[pos].getTarga());
			name.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			
			checkbox.setChecked(Settings.vehicles_list[pos].getChecked());
			// The checkbox has already toggled itself when this runs. The listener sets it from
			// the flipped model state, so the widget and the vehicle's flag end up equal.
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					if (Settings.vehicles_list[pos].getChecked())
					{
						checkbox.setChecked(false);
						Settings.vehicles_list[pos].setChecked(false);
					}
					else 
					{
						checkbox.setChecked(true);
						Settings.vehicles_list[pos].setChecked(true);
					}
				}
			});

			return convertView;
		}
		
		/**
		 * Fetches one vehicle's current record with the same request fields as the list, then
		 * builds and shows its detail popup.
		 */
		private void openVehiclePopup(final int pos)
		{
			if (new Network(ctx).checkInternetConnection())
			{
				// The loading dialog can be cancelled by the user. Every branch of the handler
				// below dismisses it.
				final ProgressDialog dialog = ProgressDialog.show(ctx, "", ctx.getResources().getString(R.string.MsgLoading)+"...", true, true);

				String vehicle_selected = Settings.vehicles_list[pos].getId()+","+Settings.vehicles_list[pos].getType()+";";

				StringBuilder uri = new StringBuilder(Settings.serverURL);
				uri.append("posizioni.cfm");

				List<NameValuePair> postValue = new ArrayList<NameValuePair>(2);
				postValue.add(new BasicNameValuePair("IDutente", ""+Settings.userID));
				postValue.add(new BasicNameValuePair("IDsessione", ""+Settings.sessionID));
				postValue.add(new BasicNameValuePair("IDazienda", ""+Settings.companyID));
				postValue.add(new BasicNameValuePair("IDvetture", ""+vehicle_selected));

				Handler responseFromDB = new Handler() { 
					@SuppressWarnings("deprecation")
					@Override
					public void handleMessage(Message msg) {super.handleMessage(msg);
					if (msg.obj != null)
					{
						// [IDVettura],[LatPos],[LnqPos],[VelImm],[GPSacceso],[StatoGPS],[DataOraPos],[DataOraPart],[PercKm],[VelMedia],[VelMax],[Stato]
						String[] tokens = ((String) msg.obj).split("[,]");

						// An error reply is "0|message".
						if (!((String) msg.obj).split("[|]")[0].equals("0"))
						{
							try
							{
								// The whole reply is treated as one record split on ",". Field 0,
								// the id, is not read, since pos already identifies the vehicle.
								double	lat 						= Double.parseDouble(tokens[1]);
								double	lon 						= Double.parseDouble(tokens[2]);
								short	speed 						= Short.parseShort(tokens[3]);
								boolean	gps 						= tokens[4].equals("1");
								boolean	quadro 						= tokens[5].equals("1");
								String	data_ora_posizione 			= tokens[6];
								String	data_ora_partenza			= tokens[7]; 	// datetime
								double 	km_perc						= Double.parseDouble(tokens[8]);
								short	speed_avg 					= Short.parseShort(tokens[9]);
								short	speed_max 					= Short.parseShort(tokens[10]);
								String	status 						= tokens[11];

								// The vehicle is updated in place, so the list and map overlays
								// see the new values too.
								Settings.vehicles_list[pos].setPosition(new GeoPoint((int)Math.floor(lat*1000000),(int)Math.floor(lon*1000000)));
								Settings.vehicles_list[pos].setSpeed(speed);
								Settings.vehicles_list[pos].setSpeedAvg(speed_avg);
								Settings.vehicles_list[pos].setSpeedMax(speed_max);
								Settings.vehicles_list[pos].setGps(gps);
								Settings.vehicles_list[pos].setQuadro(quadro);
								Settings.vehicles_list[pos].setKm(km_perc);
								Settings.vehicles_list[pos].setPositionDate(data_ora_posizione);
								Settings.vehicles_list[pos].setStartDate(data_ora_partenza);
								Settings.vehicles_list[pos].setStatus(status);

								/*************************************************************************************************/
								Geocoder geo = new Geocoder(ctx, Settings.locale);
								String address_cap = "";
								String city = "";
								String nation = "";

								try
								{
									// A synchronous reverse lookup asks for at most one address.
									// Its first three lines are used as street, city and nation.
									List<Address> addresses = geo.getFromLocation(lat, lon, 1);

									// An empty list throws in get(0), which the general catch
									// turns into "not available". A null line throws
									// NullPointerException, which leaves whatever fields were
									// already set, and an IOException leaves all three empty.
									if (addresses != null)
									{
										Address returnedAddress = addresses.get(0);
										address_cap = returnedAddress.getAddressLine(0).toString();
										city = returnedAddress.getAddressLine(1).toString();
										nation = returnedAddress.getAddressLine(2).toString();
									}
									else address_cap = ctx.getResources().getString(R.string.NotAvailable);
								}
								catch (NullPointerException npe) {}
								catch (IOException e) {}
								catch (Exception e) {address_cap = ctx.getResources().getString(R.string.NotAvailable);}
								// The result has the street on the first line and "city nation "
								// on the second.
								String address = address_cap+"\n"+city+" "+nation+" ";

								StreetDistance streetdistance = new StreetDistance(ctx);
								// Measures the distance from Map.currentPosition to the freshly
								// updated position, and passes StreetDistance's string on
								// unchanged.
								String distance = streetdistance.getDistance(Map.currentPosition, Settings.vehicles_list[pos].getPosition());
								/*************************************************************************************************/

								VehiclePopup vp = new VehiclePopup(ctx, avt, popup, Settings.vehicles_list[pos], address, distance);
								// The detail popup is shown before the loading dialog is
								// dismissed, so the two never leave a gap.
								vp.show();
								
								// On success the loading dialog is closed only after the detail
								// popup is shown.
								dialog.dismiss();
							}
							catch (Exception e) {dialog.dismiss(); Toast.makeText(ctx, R.string.PositionNotFound, Toast.LENGTH_LONG).show();}
						}
						else {dialog.dismiss(); Toast.makeText(ctx, ""+((String) msg.obj).split("[|]")[1], Toast.LENGTH_LONG).show();}
					}
					else {dialog.dismiss(); Toast.makeText(ctx, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();}
					}
				};

				if (vehicle_selected != null && !vehicle_selected.equals(""))
				{
					// Runs the request on ConnectionToDB's thread; the reply goes to
					// responseFromDB.
					new ConnectionToDB(uri, postValue, responseFromDB).start();
				}
			}
			else 
			{
				// Offline, the message is spoken in Settings.locale instead of shown as a toast.
				String response = ctx.getResources().getString(R.string.MsgNoNetwork);
				talker.setLanguage(Settings.locale);
				talker.speak(response, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
		
		/**
		 * The engine's init status is ignored.
		 */
		@Override
		public void onInit(int status) {}

		/**
		 * Item ids are simply the positions.
		 */
		public long getItemId(int position) {return position;}
		public Object getItem(int position) {return Settings.vehicles_list[position];}

		public int getCount() 
		{
			// Returns 0 both for an empty list and when reading it throws, for example if it is
			// null.
			try {if (Settings.vehicles_list.length != 0) return Settings.vehicles_list.length;} 
			catch (Exception e) {}
			return 0;
		}
	}
}
