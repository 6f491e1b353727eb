package beldavex.utility;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/*
 * screen resolution recognition
 */
public class Layout extends Activity{
	
	Context ctx;
	
	public Layout(Context ctx) {
		this.ctx = ctx;
	}
	
	public String getLayout(){
		Configuration config = ctx.getResources().getConfiguration();
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		String layout = "n.d.";

		
		int screen_size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int screen_density = dm.densityDpi;
		
		if((screen_size == 1) && (screen_density == 120)) {
			layout = "qvga_low";
			return layout;
		}
		if(screen_size == 2) {
			if(screen_density == 120) {
				layout = "wqvga_low";
				return layout;
			}
			if(screen_density == 160) {
				layout = "hvga_medium";
				return layout;
			}
			if(screen_density == 240) {
				layout = "wvga_large";
				return layout;
			}	
			if(screen_density == 320) {
				layout = "wxvga_large";
				return layout;
			}
			if(screen_density == 480) {
				layout = "full_hd_large";
				return layout;
			}		
		}	
		if(screen_size == 3) {
			if(screen_density == 120) {
				layout = "wvga_low";
				return layout;
			}	
			if(screen_density == 160) {
				layout = "wvga_medium";
				return layout;
			}	
			if(screen_density == 320) {
				layout = "wxvga_xlarge";
				return layout;
			}	
		}
		return layout;
	}
}
