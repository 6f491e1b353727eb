/*
 * Maps the device's screen size class and density to a layout name string. Only specific size and
 * density pairs are recognised, and every other combination, including extra-large screens,
 * returns the default "n.d.". Only the context given to the constructor is used, to read the
 * configuration and the display metrics.
 */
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

		
		// The mask keeps only the size bits of screenLayout, which also carries other flags such
		// as the long/notlong aspect.
		int screen_size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		int screen_density = dm.densityDpi;
		
		// Small screens are recognised only at low density; any other small-screen density falls
		// through to the default.
		if((screen_size == Configuration.SCREENLAYOUT_SIZE_SMALL) && (screen_density == DisplayMetrics.DENSITY_LOW)) {
			layout = "qvga_low";
			return layout;
		}
		if(screen_size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			if(screen_density == DisplayMetrics.DENSITY_LOW) {
				layout = "wqvga_low";
				return layout;
			}
			if(screen_density == DisplayMetrics.DENSITY_MEDIUM) {
				layout = "hvga_medium";
				return layout;
			}
			if(screen_density == DisplayMetrics.DENSITY_HIGH) {
				layout = "wvga_large";
				return layout;
			}	
			if(screen_density == DisplayMetrics.DENSITY_XHIGH) {
				layout = "wxvga_large";
				return layout;
			}
			if(screen_density == DisplayMetrics.DENSITY_XXHIGH) {
				layout = "full_hd_large";
				return layout;
			}		
		}	
		// A large screen at high density matches none of these branches and returns the default.
		if(screen_size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if(screen_density == DisplayMetrics.DENSITY_LOW) {
				layout = "wvga_low";
				return layout;
			}	
			if(screen_density == DisplayMetrics.DENSITY_MEDIUM) {
				layout = "wvga_medium";
				return layout;
			}	
			if(screen_density == DisplayMetrics.DENSITY_XHIGH) {
				layout = "wxvga_xlarge";
				return layout;
			}	
		}
		return layout;
	}
}
