/*
 * Shows a title-less dialog listing six tool entries, each drawn with an icon chosen by comparing
 * its label against string resources. Tapping an entry dismisses the dialog. Position 4 toggles
 * position tracking through the shared Map.upd, and any other position opens the Webview activity
 * with the entry's label as the "cmd" extra. The labels are fixed in the constructor, so the
 * tracking label reflects the state when the dialog is built, and Map.upd must already be set by
 * then.
 */
package beldavex.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import beldavex.activity.Map;
import beldavex.activity.R;
import beldavex.activity.Webview;

public class ManagePopup extends Dialog implements OnItemClickListener{
	
	Context ctx;
	/**
	 * Fixed-order array; onItemClick relies on index 4 being the tracking entry.
	 */
	Function[] function_list;
	ListView list;
	private Activity avt;

	/**
	 * Wraps a localized label, which is both the displayed text and the command passed to Webview.
	 */
	private class Function{
				
		String name;
		
		public Function(String name) {
			this.name = name;
		}
		
		public String getName(){
			return name;
		}
	}
	
	private class ListAdapter extends BaseAdapter{
		
		@Override
		public Object getItem(int pos) {
			return function_list[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		public int getCount() {
			return function_list.length;
		}

		/**
		 * Reuses convertView when the list offers a recycled row, and otherwise inflates a new
		 * item layout.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = null;
			if(convertView != null){view = convertView;}
			else{view = getLayoutInflater().inflate(R.layout.manage_item, null);}
			
			ImageView image = (ImageView) view.findViewById(R.id.image);
			TextView name = (TextView) view.findViewById(R.id.name);
			
			Drawable img = null;
						
			// Icon selection compares localized text, so it follows the current language; a label
			// that matches none of these leaves img null and the ImageView cleared.
			if(function_list[pos].getName().equals(ctx.getResources().getString(R.string.Schedule)))
				img = ctx.getResources().getDrawable(R.drawable.scadenzario);
			else if(function_list[pos].getName().equals(ctx.getResources().getString(R.string.Maintenance)))
					img = ctx.getResources().getDrawable(R.drawable.manutenzione);
				else if(function_list[pos].getName().equals(ctx.getResources().getString(R.string.Fuel)))
						img = ctx.getResources().getDrawable(R.drawable.carburante);
					else if(function_list[pos].getName().equals(ctx.getResources().getString(R.string.Alarms)))
							img = ctx.getResources().getDrawable(R.drawable.allarmi);
						else if(function_list[pos].getName().equals(ctx.getResources().getString(R.string.TrackingDisable)))
								img = ctx.getResources().getDrawable(R.drawable.tracking_off);
					else if(function_list[pos].getName().equals(ctx.getResources().getString(R.string.TrackingEnable)))
							img = ctx.getResources().getDrawable(R.drawable.tracking_on);
						else if(function_list[pos].getName().equals(ctx.getResources().getString(R.string.ReservedArea)))
								img = ctx.getResources().getDrawable(R.drawable.area_riservata);
			
			image.setImageDrawable(img);
			name.setText(function_list[pos].getName());
			name.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			return view;
		}	
	}

	public ManagePopup(Context ctx, Activity avt) {
		super(ctx);
		this.ctx = ctx;
		this.avt = avt;
		
		function_list = new Function[6];
		function_list[0] = new Function(ctx.getResources().getString(R.string.Schedule));
		function_list[1] = new Function(ctx.getResources().getString(R.string.Maintenance));
		function_list[2] = new Function(ctx.getResources().getString(R.string.Fuel));
		function_list[3] = new Function(ctx.getResources().getString(R.string.Alarms));
		// The slot 4 label names the action a tap would perform: disabling when tracking is
		// running, enabling otherwise.
		if(Map.upd.checkTracking()){
			function_list[4] = new Function(ctx.getResources().getString(R.string.TrackingDisable));
		}else{if(!Map.upd.checkTracking()){
			function_list[4] = new Function(ctx.getResources().getString(R.string.TrackingEnable));}}
		function_list[5] = new Function(ctx.getResources().getString(R.string.ReservedArea));
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_popup);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(this.ctx.getResources().getString(R.string.TOOLS));
        
        ImageView image = (ImageView) findViewById(R.id.image);
        image.setImageResource(R.drawable.gestione);
        
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(this);
        list.setAdapter(new ListAdapter());
    }

	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    	dismiss();
    	
    	if(pos==4){
			if(!Map.upd.checkTracking()){
				// Tracking is resumed by building a fresh UpdatePosition on this context, which
				// replaces the shared instance, and starting it.
				Map.upd = new UpdatePosition(this.ctx);
				Map.upd.start();
				Toast.makeText(this.ctx, R.string.MsgTrackingEnabled, Toast.LENGTH_LONG).show();
			}else{if(Map.upd.checkTracking()){
					Map.upd.stopTracking();
					Toast.makeText(this.ctx, R.string.MsgTrackingDisabled, Toast.LENGTH_LONG).show();
				}
			}
    	}else{
    	Intent i = new Intent(this.ctx, Webview.class);
    	// The label text itself becomes the command, so what Webview receives depends on the
    	// current locale's strings.
    	i.putExtra("cmd", function_list[pos].getName());
    	avt.startActivity(i);
    	
    	}	
	}
}
