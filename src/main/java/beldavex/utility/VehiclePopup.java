/*
 * Shows a dialog with one vehicle's details and buttons to phone it, read its details aloud,
 * navigate to it or centre the shared map on it. The constructor only stores its inputs. onCreate
 * picks a layout, fills the labelled fields, attaches the button listeners and creates the
 * TextToSpeech engine. The audio, tracking and chronology listeners and the back key all use that
 * engine. The maps listener rebuilds the overlays of the static map in Map from
 * Settings.vehicles_list, then closes this dialog and the optional list popup behind it.
 */
package beldavex.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import beldavex.activity.Map;
import beldavex.activity.R;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * It is passed as the TextToSpeech init callback, but onInit does nothing, so the engine's init
 * status is never recorded.
 */
public class VehiclePopup extends Dialog implements TextToSpeech.OnInitListener{

	    Context ctx;
	    Activity avt;
	    /**
	     * May be null; only the maps listener uses it, after a null check.
	     */
	    VehiclesListPopup back_popup;
	    Vehicle vehicle;
	    /**
	     * Both are shown exactly as passed in; addr is also the opening phrase of the spoken text.
	     */
	    String dist,addr;
	    /**
	     * Created at the end of onCreate, so the listeners and onBackPressed may only use it after
	     * onCreate has run.
	     */
	    TextToSpeech talker;

	    public VehiclePopup(Context ctx, Activity avt, VehiclesListPopup back_popup, Vehicle vehicle, String addr, String dist){
	          super(ctx);
	          this.ctx = ctx;
	          this.avt = avt;
	          this.back_popup = back_popup;
	          this.vehicle = vehicle;
	          this.addr = addr;
	          this.dist = dist;
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        // A phone of "0" marks a vehicle without a phone and selects the layout without the
	        // phone button, which is why R.id.phone is looked up only under the same test below.
	        if (!vehicle.getPhone().equals("0")){
	        	setContentView(R.layout.vehicle_popup_with_phone);
	        }else{
	        	setContentView(R.layout.vehicle_popup);
	        }
	        	TextView title = (TextView) findViewById(R.id.title);
		        title.setText(vehicle.getName());
		        ImageView image = (ImageView) findViewById(R.id.image);
		        image.setImageResource(VehicleIcon.getImageResourceIcon(vehicle));
	            if (!vehicle.getPhone().equals("0")){
	            	ImageButton phone = (ImageButton) findViewById(R.id.phone);
		            phone.setOnClickListener(new phoneListener());
			    }
	            ImageButton audio = (ImageButton) findViewById(R.id.audio);
	            audio.setOnClickListener(new audioListener());
	            ImageButton tracking = (ImageButton) findViewById(R.id.tracking);
	            tracking.setOnClickListener(new trackingListener());
		        ImageButton chronology = (ImageButton) findViewById(R.id.chronology);
		        chronology.setOnClickListener(new chronologyListener());
		        ImageButton navigator = (ImageButton) findViewById(R.id.navigator);
		        navigator.setOnClickListener(new navigatorListener());
		        ImageButton maps = (ImageButton) findViewById(R.id.maps);
		        maps.setOnClickListener(new mapsListener());
		        TextView address = (TextView) findViewById(R.id.address);
		        // Each field is built as HTML with a bold label and an italic value, so any markup
		        // characters inside addr or the vehicle values are read as HTML.
		        address.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Address) + ": </b>" + "<i>" + addr + "</i> "));
		        TextView distance = (TextView) findViewById(R.id.dist); 
		        distance.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Distance) + ": </b>" + "<i>" + dist + "</i> "));
		        TextView model = (TextView) findViewById(R.id.model);
		        // Each field uses its own marker for "missing": model, plate and position date use
		        // "", the driver uses "0" and the start date uses a single space; a match shows
		        // the NotAvailable string instead.
		        model.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Type) + ": </b>" + "<i>" + (!vehicle.getModel().equals("") ? vehicle.getModel() : ctx.getResources().getString(R.string.NotAvailable)) + "</i> "));
		        TextView plate = (TextView) findViewById(R.id.plate); 
		        plate.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Plate) + ": </b>" + "<i>" + (!vehicle.getTarga().equals("") ? vehicle.getTarga() : ctx.getResources().getString(R.string.NotAvailable)) + "</i> "));
		        TextView driver = (TextView) findViewById(R.id.driver);
		        driver.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Driver) + ": </b>" + "<i>" + (!vehicle.getDriver().equals("0") ? vehicle.getDriver() : ctx.getResources().getString(R.string.NotAvailable)) + "</i> "));
		        TextView last_pos = (TextView) findViewById(R.id.last_pos);  
		        last_pos.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.LastPosition) + ": </b>" + "<i>" + (!vehicle.getPositionDate().equals("") ? vehicle.getPositionDate() : ctx.getResources().getString(R.string.NotAvailable)) + "</i> "));
		        TextView speed = (TextView) findViewById(R.id.speed);  
		        speed.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Speed) + ": </b>" + "<i>" + vehicle.getSpeed() + " km/h" + "</i> "));
		        TextView status_gps = (TextView) findViewById(R.id.status_gps);  
		        // The two branches cover true and false, so gps is always set before it is used.
		        String gps = null;
		        if (vehicle.getGps()){
		        	gps = ctx.getResources().getString(R.string.Visible);
		        }else if (!vehicle.getGps()){
		        	gps = ctx.getResources().getString(R.string.NotVisible);
		        }
		        status_gps.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.GPS) + ": </b>" + "<i>" + gps + "</i> "));
		        TextView panel = (TextView) findViewById(R.id.panel);  
		        String quadro = null;
		        if (vehicle.getQuadro()){
		        	quadro = ctx.getResources().getString(R.string.On);
		        }else if (!vehicle.getQuadro()){
		        	quadro = ctx.getResources().getString(R.string.Off);
		        }
		        panel.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Power) + ": </b>" + "<i>" + quadro + "</i> "));
		        TextView start = (TextView) findViewById(R.id.start);  
		        start.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Started) + ": </b>" + "<i>" + (!vehicle.getStartDate().equals(" ") ? vehicle.getStartDate() : ctx.getResources().getString(R.string.NotAvailable)) + "</i> "));
		        TextView path = (TextView) findViewById(R.id.path);  
		        path.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.Journey) + ": </b>" + "<i>" + vehicle.getKm() + " km" + "</i> "));  
		        TextView speed_max = (TextView) findViewById(R.id.speed_max);  
		        speed_max.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.MaxSpeed) + ": </b>" + "<i>" + vehicle.getSpeedMax() + " km/h" + "</i> ")); 
		        TextView speed_avg = (TextView) findViewById(R.id.speed_avg); 
		        speed_avg.setText(Html.fromHtml("<b>" + ctx.getResources().getString(R.string.AverageSpeed) + ": </b>" + "<i>" + vehicle.getSpeedAvg() + " km/h" + "</i> "));
		        // Passing this registers onInit as the engine's start-up callback.
		        talker = new TextToSpeech(ctx,this);
	
	    }
	    
	    @Override
	    public void onBackPressed() {
	        super.onBackPressed();
	        // Stops any speech at once, before onStop shuts the engine down.
	        talker.stop();
	        this.dismiss();
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        // Every way of closing the dialog ends here: speech stops and its engine is released.
	        talker.shutdown();
	    }

	    /**
	     * Places a call straight away with ACTION_CALL rather than opening the dialer.
	     */
	    private class phoneListener implements android.view.View.OnClickListener{
				@Override
				public void onClick(View v) {
					try{
						// Any failure to start the call, such as a missing permission or no
						// handling activity, is caught and only shown as a toast.
						ctx.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel: " + vehicle.getPhone())));									
				    }
				    catch (Exception e) {
				        Toast.makeText(ctx, R.string.CallNotAvailable, Toast.LENGTH_SHORT).show();
				    }
					// Runs on both success and failure, so the dialog always closes after a call
					// attempt.
					dismiss();
			}
	    }
	    
	    private class audioListener implements android.view.View.OnClickListener{
			@Override
			public void onClick(View v) {
				// Empty model or plate parts become empty strings but keep their commas; with addr
				// "A", no model, plate "P1" and speed 40 the text reads "A, , <Plate> P1, <Speed>
				// 40 <Km_h>".
				String response = addr + ", " + (!vehicle.getModel().equals("") ? ctx.getResources().getString(R.string.Type) + " " + vehicle.getModel(): "") + ", " + (!vehicle.getTarga().equals("") ? ctx.getResources().getString(R.string.Plate) + " " + vehicle.getTarga(): "") + ", " + ctx.getResources().getString(R.string.Speed) + " " + vehicle.getSpeed() + " " + ctx.getResources().getString(R.string.Km_h);
				// The language is set on every click from Settings.locale, so a locale change
				// takes effect the next time the button is pressed.
				int result = talker.setLanguage(Settings.locale);
				// When language data is missing or unsupported, nothing is spoken; instead the
				// system activity that installs TTS data is started.
				if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
					Toast.makeText(ctx,R.string.IntallTTS, Toast.LENGTH_LONG).show();
				    Intent installIntent = new Intent();
				    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				    avt.startActivity(installIntent);							
				}else{
					// QUEUE_FLUSH drops anything still being spoken, so repeated clicks restart
					// the text rather than queueing it.
					talker.speak(response, TextToSpeech.QUEUE_FLUSH, null);
				}
		    }
	    }
	    
	    private class trackingListener implements android.view.View.OnClickListener{
			@Override
			public void onClick(View v) {
				// These buttons only stop the speech and show a toast; the dialog stays open.
				talker.stop();
				Toast.makeText(ctx, R.string.ServiceNotActive, Toast.LENGTH_LONG).show();
		    }
	    }
	    
	    private class chronologyListener implements android.view.View.OnClickListener{
			@Override
			public void onClick(View v) {
				talker.stop();
				Toast.makeText(ctx, R.string.ServiceNotActive, Toast.LENGTH_LONG).show();
		    }
	    }
	    
	    private class navigatorListener implements android.view.View.OnClickListener{
			@Override
			public void onClick(View v) {
				if (vehicle.getPosition()!=null){
					// The GeoPoint keeps degrees times one million as integers; 45123456 / 1E6
					// gives 45.123456 degrees.
					double latitude = (vehicle.getPosition().getLatitudeE6()/1E6);
    				double longitude = (vehicle.getPosition().getLongitudeE6()/1E6);
    				new NavigatorPopup(ctx,null,latitude,longitude).show();
				}else{
					Toast.makeText(ctx, R.string.PositionNotFound, Toast.LENGTH_SHORT).show();
				}
				// Runs whether or not a position exists, so this dialog closes in both cases.
				dismiss();
			}
	    }
	    
	    private class mapsListener implements android.view.View.OnClickListener{
			@Override
			public void onClick(View v) {
				List<Overlay> mapOverlays = Map.map.getOverlays();
				// All overlays are removed, then the user's marker is added first, so it is drawn
				// below every vehicle marker.
				mapOverlays.clear();
				mapOverlays.add(Map.my_marker);
            	for (int i=0;i<Settings.vehicles_list.length;i++){
            		// Only vehicles marked as checked in the shared list get a marker; this
            		// vehicle appears only if it is checked.
            		if (Settings.vehicles_list[i].getChecked()){
            			VehicleOverlay vehicle_marker = new VehicleOverlay(ctx, avt, Settings.vehicles_list[i]);
            			mapOverlays.add(vehicle_marker);
            		}
            	}
				// The map keeps zoom level 20 after the dialog closes, because the controller is
				// static.
				Map.mapController.setZoom(20);
	            Map.mapController.animateTo(new GeoPoint(vehicle.getPosition().getLatitudeE6(),vehicle.getPosition().getLongitudeE6()));
	            // postInvalidate only asks for a redraw, so the new overlays appear on the next
	            // pass.
	            Map.map.postInvalidate();
	            
	            if (back_popup!= null){
	    			// The list popup is closed before this dialog so that both are gone and the
	    			// map is visible.
	    			back_popup.closePopup();
	    		}
	            
	            dismiss();
				
				
			}
	    }
	    
		/**
		 * Empty, so the init status is ignored and the engine is used by the audio listener
		 * without any readiness check.
		 */
		@Override
		public void onInit(int status) {
			
		}

}
