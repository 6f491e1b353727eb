/*
 * Draws a scaled marker at the shared current position on a map view, and turns off map following
 * when the user lifts a finger from the map. The constructor converts the icon size from
 * density-independent pixels to screen pixels once. draw reads Map.currentPosition on every
 * redraw, so the marker moves whenever that static field changes.
 */
package beldavex.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.MotionEvent;

import beldavex.activity.Map;
import beldavex.activity.R;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Show and manage current position overlay
 */
public class CurrentPositionOverlay extends Overlay{
	
	private Bitmap icon;
    float width_Image, height_Image;
	
	public CurrentPositionOverlay(Context ctx) {
		//calculate icon dimension according to user screen size
		byte width_dip = 16;
		byte height_dip = 35;
        Resources r = ctx.getResources();
        // applyDimension multiplies dips by the display density; for example, 16 dip at density
        // 1.5 gives 24 pixels, and 35 dip gives 52.5, which is truncated to 52 when scaling.
        width_Image = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width_dip, r.getDisplayMetrics());
        height_Image = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height_dip, r.getDisplayMetrics());
		
		//get icon to display of current position
        icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.gps);
        icon = Bitmap.createScaledBitmap(icon, (int) width_Image, (int) height_Image, true);
	}
	
	/*Stop following current position when the user touches the mapview*/
	public boolean onTouchEvent(MotionEvent e, MapView map) {
		if(e.getAction()==MotionEvent.ACTION_UP){
			Map.follow = false;
		}
		// Returning false lets the map view still handle the touch, so panning keeps working while
		// following is cleared.
		return false;
	}
    
    /*draw on the mapview current position icon*/
    public void draw(Canvas canvas, MapView mapview, boolean shadow){
    	//draw icon only if there is a position
    	if(!shadow && Map.currentPosition!=null){
    		Point point = new Point();  
    		Projection projection = mapview.getProjection();  
    		projection.toPixels(Map.currentPosition, point);  
    		//icon bottom centered 
    		float x=point.x - icon.getWidth()/2;
			// For a 24x52 icon at projected point (100,200), the top-left corner becomes (88,148),
			// which puts the icon's bottom centre on the position.
			float y=point.y - icon.getHeight();
			//shift icon down by 40% of its height
			canvas.drawBitmap(icon, x, (byte) (int) (height_Image * 0.4) + y, null);
    	}
    }
}
