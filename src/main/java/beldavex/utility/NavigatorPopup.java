/*
 * Shows a title-less dialog with two buttons that pass the stored coordinates to an external
 * navigation app through a google.navigation: URI, one for driving and one for walking. Each
 * button tries to start a view intent, and shows a short message if that fails, for example when
 * no installed app handles the URI. Either way, it dismisses the dialog afterwards.
 */
package beldavex.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import beldavex.activity.R;

public class NavigatorPopup extends Dialog implements OnItemClickListener {
	
	private double latitude;
	private double longitude;
	private Context ctx;
	
	public  NavigatorPopup(Context ctx, Activity avt, double latitude, double longitude) {
		super(ctx);
		this.ctx = ctx;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.navigator_popup);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(this.ctx.getResources().getString(R.string.NAVIGATOR));
        
        ImageView image = (ImageView) findViewById(R.id.image);
        image.setImageResource(R.drawable.navigator);
        
        ImageButton drive = (ImageButton) findViewById(R.id.drive);
        drive.setOnClickListener(new driveListener());
        
        ImageButton walk = (ImageButton) findViewById(R.id.walk);
        walk.setOnClickListener(new walkListener());
        
    }

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
	
	private class driveListener implements View.OnClickListener {
		
		public void onClick(View v) {
			try {
				// Double.toString formats the coordinates, so latitude 45.5 and longitude 9.2 give
				// google.navigation:q=45.5,9.2; an ActivityNotFoundException from a missing
				// handler is caught below.
				ctx.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
												Uri.parse("google.navigation:q="
														+ Double.toString(latitude)
														+ ","
														+ Double.toString(longitude))
							  )); //driving mode
			} catch (Exception e) {
				Toast.makeText(ctx, R.string.MsgNavigator, Toast.LENGTH_SHORT).show();
			}
			// Runs whether or not the launch succeeded, so the dialog never stays open after a
			// tap.
			dismiss();
		}
    }
	
	
	private class walkListener implements View.OnClickListener {
		
		public void onClick(View v) {
			try {
				// Same URI as the drive button with &mode=w appended; for example,
				// google.navigation:q=45.5,9.2&mode=w.
				ctx.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
												Uri.parse("google.navigation:q="
														+ Double.toString(latitude)
														+ ","
														+ Double.toString(longitude)
														+ "&mode=w"))); //walking mode
			} catch (Exception e) {
				Toast.makeText(ctx, R.string.MsgNavigator, Toast.LENGTH_SHORT).show();
			}
			dismiss();
		}
    }
}
