/*
 * Draws one vehicle on a Google Maps MapView as an icon whose bottom-centre sits on the vehicle's
 * position, with the vehicle's name on a translucent grey label above it. The icon comes from
 * VehicleIcon.getBitmapIcon and is scaled to a fixed dp size. That size also defines the tap area,
 * so the hit test in onTap and the drawing in draw agree. A tap inside that area checks the
 * network and shows a loading dialog. A worker thread then reverse-geocodes the position and
 * computes a street distance, and the popup is opened back on the Activity's UI thread.
 */
package beldavex.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.util.TypedValue;
import android.widget.Toast;

import beldavex.activity.Map;
import beldavex.activity.R;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.io.IOException;
import java.util.List;

public class VehicleOverlay extends Overlay {
	
	/**
	 * The Context supplies resources, the network check, the geocoder and the popup. avt is the
	 * Activity whose UI thread receives the popup after the background lookup.
	 */
	private Context ctx;
	private Activity avt;
	/**
	 * The one vehicle this overlay draws and reacts to; its position is read on every draw and
	 * tap, so a moved vehicle appears at the next redraw.
	 */
	private Vehicle vehicle;
	/**
	 * Rebuilt on every non-shadow draw and read only inside draw.
	 */
	private Bitmap icon;
	/**
	 * Marker size in pixels, shared by the hit test in onTap and the scaling in draw, so the
	 * tappable area matches the drawn icon.
	 */
	private float width_Image, height_Image;
	
	public VehicleOverlay(Context ctx, Activity avt, Vehicle vehicle) {
		this.ctx = ctx;
		this.avt = avt;
		this.vehicle = vehicle;
		
		// DIP values are multiplied by the display density: at density 1.5, 23 dp gives 34.5 px
		// and 30 dp gives 45 px. draw truncates these to 34 by 45 when scaling.
		width_Image = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, ctx.getResources().getDisplayMetrics());
		height_Image = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, ctx.getResources().getDisplayMetrics());
	}
	
	@SuppressLint("HandlerLeak")
	public boolean onTap(GeoPoint p, MapView mapView) {
		
		// A vehicle without a position has no marker, so taps are not tested against it.
		if (vehicle.getPosition() != null) {
			Point pointTap = mapView.getProjection().toPixels(p, null);
			Point pointMap = mapView.getProjection().toPixels(vehicle.getPosition(), null);
			
			// The hit box is width_Image wide, centred on the vehicle's x, and height_Image tall
			// above its y, matching the bottom-centre anchor in draw. Example: with the vehicle at
			// (100, 200) and a size of 34.5 by 45 px, taps with x from 82.75 to 117.25 and y from
			// 155 to 200 match, edges included.
			if ((pointTap.x - (pointMap.x - width_Image / 2)) >= 0 && (pointTap.x - (pointMap.x - width_Image / 2)) <= width_Image && (pointMap.y - pointTap.y) >= 0 && (pointMap.y - pointTap.y) <= height_Image) {
				// With no connection, only a toast is shown and no lookup starts.
				if (! new Network(ctx).checkInternetConnection()) {
					Toast.makeText(ctx, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();
				}
				else {
					// Indeterminate and cancelable; it is dismissed from the UI-thread runnable
					// below once the popup is shown.
					final ProgressDialog dialog = ProgressDialog.show(ctx, "", ctx.getResources().getString(R.string.MsgLoading)+"...", true, true);
					
					// The address and the street distance are network lookups: they run on their own
					// thread, and the popup is shown on the UI thread once they are done.
					new Thread() {
					public void run() {
						// Settings.locale sets the language of the returned address lines.
						Geocoder geo  = new Geocoder(ctx, Settings.locale);
					    String address_cap = "";
					    String city = "";
					    String nation = "";
				    
					    // An IOException or NullPointerException keeps whatever was read so far
					    // (all three strings empty if the lookup itself failed). Any other
					    // exception sets the first line to the NotAvailable text.
					    try {
					    	// Positions are held in microdegrees, so dividing by 1E6 gives
					    	// degrees; at most one result is requested.
					    	List<Address> addresses = geo.getFromLocation(vehicle.getPosition().getLatitudeE6() / 1E6, vehicle.getPosition().getLongitudeE6() / 1E6, 1);
					    	if (addresses != null) {
					    		// An empty list throws IndexOutOfBoundsException here, which the
					    		// last catch turns into the NotAvailable text.
					    		Address returnedAddress = addresses.get(0);
					    		address_cap = returnedAddress.getAddressLine(0).toString();
					    		city = returnedAddress.getAddressLine(1).toString();
					    		nation = returnedAddress.getAddressLine(2).toString();
					    	}
					    	else {
					    		address_cap = ctx.getResources().getString(R.string.NotAvailable);
					    	}
					    }catch (IOException io) { }
		     			catch (NullPointerException npe) { }
					    catch (Exception e) {
		     				address_cap = ctx.getResources().getString(R.string.NotAvailable);
					    }
				    
					    // First address line on its own line, then city and nation separated by a
					    // space, with a trailing space.
					    final String address = address_cap + "\n" + city + " " + nation + " ";
					    // The distance is also computed on this worker thread, from
					    // Map.currentPosition to the vehicle, so the popup waits for both results.
					    final String distance = new StreetDistance(ctx).getDistance(Map.currentPosition, vehicle.getPosition());
					    // The popup and the dialog are views, so they are handled through
					    // runOnUiThread rather than from this worker thread.
					    avt.runOnUiThread(new Runnable() {
					    public void run() {
					    	new VehiclePopup(ctx, avt, null, vehicle, address, distance).show();
				    
					    	// Dismissed only after show, so the loading dialog covers the whole
					    	// wait.
					    	dialog.dismiss();
					    }});
					}}.start();
				}
			}
		}
		
		// The base result is returned whether or not the icon was hit, so this overlay does not
		// claim the tap itself.
		return super.onTap(p, mapView);
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Only the non-shadow pass draws the marker.
		if (!shadow) {
			if (vehicle.getPosition() != null) {
				icon = VehicleIcon.getBitmapIcon(ctx, vehicle);
				// Decoded and scaled again on every draw, so a status or icon change on the
				// vehicle shows at the next redraw.
				icon = Bitmap.createScaledBitmap(icon, (int)width_Image, (int)height_Image, true);
				
				// 12 dp converted to pixels; it also serves as the label box height and as the
				// per-character width estimate.
				float text_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, ctx.getResources().getDisplayMetrics());
				Paint paint = new Paint();
				paint.setTextSize(text_size);
				paint.setFilterBitmap(true);
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				// Opaque white text; paint2 is a grey at alpha 150 of 255 for the label
				// background.
				paint.setARGB(255, 255, 255, 255);
				Paint paint2 = new Paint();
				paint2.setARGB(150, 100, 100, 100); 

				Point point = new Point();
				Projection projection = mapView.getProjection();
				projection.toPixels(vehicle.getPosition(), point);
				
				// The bitmap's bottom-centre is placed on the projected position, the same point
				// that onTap tests against.
				float x_image = point.x - icon.getWidth()/2;
				float y_image = point.y - icon.getHeight();
				float margin_width_px = 0, margin_height_px = 0, margin_width_px2 = 0;
				
				// Only the screen part of the layout name (before "_") is compared. Any layout other
				// than the five listed keeps all three margins at 0.
				String layout = new Layout(ctx).getLayout().split("_")[0];
				
				// Margins are set per layout in dp: qvga and wqvga share one set, wvga and wxvga
				// share another, and hvga has its own.
				if (layout.equals("qvga")) {
					margin_width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
					margin_height_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, ctx.getResources().getDisplayMetrics());
					margin_width_px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
				}
				else if (layout.equals("wqvga")) {
					margin_width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
					margin_height_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, ctx.getResources().getDisplayMetrics());
					margin_width_px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, ctx.getResources().getDisplayMetrics());
				}
				else if (layout.equals("hvga")) {
					margin_width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.2f, ctx.getResources().getDisplayMetrics());
					margin_height_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, ctx.getResources().getDisplayMetrics());
					margin_width_px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.7f, ctx.getResources().getDisplayMetrics());
				}
				else if (layout.equals("wvga")) {
					margin_width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.6f, ctx.getResources().getDisplayMetrics());
					margin_height_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, ctx.getResources().getDisplayMetrics());
					margin_width_px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, ctx.getResources().getDisplayMetrics());
				}
				else if (layout.equals("wxvga")) {
					margin_width_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.6f, ctx.getResources().getDisplayMetrics());
					margin_height_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, ctx.getResources().getDisplayMetrics());
					margin_width_px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, ctx.getResources().getDisplayMetrics());
				}
				
				// The box works out centred on point.x. With d = x_square_2 - x_square_1 = name
				// length × text_size / 2 + margin_width_px2 + margin_width_px, its edges are
				// point.x - d/2 and point.x + d/2. It is text_size tall, and its bottom sits
				// margin_width_px above the icon top. Example: a 6-character name, text_size 18 px
				// and zero margins give d = 54, so the box spans point.x ± 27.
				float y_square = point.y - (height_Image + text_size + margin_width_px);
				float x_square_2 = point.x + ((vehicle.getName().length() * text_size) / 2 + margin_width_px2);
				float x_square_1 = point.x - margin_width_px;
				float y_square_2 = point.y - height_Image - margin_width_px;
				
				RectF r = new RectF(x_square_1 - (x_square_2 - x_square_1) / 2 + margin_width_px, y_square, x_square_2 - (x_square_2 - x_square_1) / 2 + margin_width_px, y_square_2);
				
				// The text starts half the box width left of centre, shifted further left by half
				// the name length in pixels. drawText then adds margin_width_px and puts the
				// baseline margin_height_px above the icon top.
				float x_text = point.x - vehicle.getName().length()/2 - (x_square_2 - x_square_1) / 2;
				float y_text = point.y - height_Image;
				
				// Drawing order matters: the background first, then the name over it, then the
				// icon on top.
				canvas.drawRect(r, paint2);
				canvas.drawText(vehicle.getName(), x_text + margin_width_px, y_text - margin_height_px, paint);
				canvas.drawBitmap(icon, x_image, y_image, null);
			}
		}
		
		// Passes false, so the base class draws its non-shadow pass.
		super.draw(canvas, mapView, false);
	}
}
