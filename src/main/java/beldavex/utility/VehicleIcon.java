/*
 * Maps a vehicle's status string and numeric icon code to one of 28 drawable resources, and
 * returns it in one of three forms: a newly decoded Bitmap, the raw resource id, or a Drawable.
 * All three methods share one decision table. The status picks a colour set ("rosso", "spento",
 * "giallo" or "verde", where "spento" uses the _grigio drawables). The icon code 1 to 7 picks the
 * shape: auto, camion, bus, barca, bici, persona and scuolabus, in that order. Any pair outside
 * the table falls through to a sentinel result instead of throwing. The three tables must be
 * edited together, or callers using different methods will show different images for the same
 * vehicle.
 */
package beldavex.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import beldavex.activity.R;

/**
 * Holds only static lookups and keeps no cache, so each call repeats the string and code
 * comparisons, and each Bitmap call decodes the image again.
 */
public class VehicleIcon {
	
	/**
	 * Returns a new Bitmap decoded from the matching drawable, or null when the status or icon
	 * code is not in the table. Example: status "giallo" with icon 3 fails the "rosso" and
	 * "spento" tests, enters the third block and decodes bus_giallo.
	 */
	public static Bitmap getBitmapIcon(Context ctx, Vehicle vehicle) {
		// Status is compared with case-sensitive equals, so "Rosso" or a trailing space misses
		// every branch. A null status throws NullPointerException before any branch is tried. The
		// status tests come first, so an unknown status returns null without looking at the icon
		// code.
		if (vehicle.getStatus().equals("rosso")) {
			// Icon codes are checked from 1 to 7 in order. A status match with any other code (0,
			// 8, negative) leaves this block without returning and reaches the final null.
			if (vehicle.getIcon() == 1) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.auto_rosso);
			} else if (vehicle.getIcon() == 2) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camion_rosso);
			} else if (vehicle.getIcon() == 3) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bus_rosso);
			} else if (vehicle.getIcon() == 4) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.barca_rosso);
			} else if (vehicle.getIcon() == 5) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bici_rosso);
			} else if (vehicle.getIcon() == 6) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.persona_rosso);
			} else if (vehicle.getIcon() == 7) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.scuolabus_rosso);
			}
		} else if (vehicle.getStatus().equals("spento")) {
			if (vehicle.getIcon() == 1) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.auto_grigio);
			} else if (vehicle.getIcon() == 2) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camion_grigio);
			} else if (vehicle.getIcon() == 3) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bus_grigio);
			} else if (vehicle.getIcon() == 4) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.barca_grigio);
			} else if (vehicle.getIcon() == 5) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bici_grigio);
			} else if (vehicle.getIcon() == 6) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.persona_grigio);
			} else if (vehicle.getIcon() == 7) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.scuolabus_grigio);
			}
		} else if (vehicle.getStatus().equals("giallo")) {
			if (vehicle.getIcon() == 1) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.auto_giallo);
			} else if (vehicle.getIcon() == 2) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camion_giallo);
			} else if (vehicle.getIcon() == 3) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bus_giallo);
			} else if (vehicle.getIcon() == 4) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.barca_giallo);
			} else if (vehicle.getIcon() == 5) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bici_giallo);
			} else if (vehicle.getIcon() == 6) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.persona_giallo);
			} else if (vehicle.getIcon() == 7) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.scuolabus_giallo);
			}
		} else if (vehicle.getStatus().equals("verde")) {
			if (vehicle.getIcon() == 1) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.auto_verde);
			} else if (vehicle.getIcon() == 2) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camion_verde);
			} else if (vehicle.getIcon() == 3) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bus_verde);
			} else if (vehicle.getIcon() == 4) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.barca_verde);
			} else if (vehicle.getIcon() == 5) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bici_verde);
			} else if (vehicle.getIcon() == 6) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.persona_verde);
			} else if (vehicle.getIcon() == 7) {
				return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.scuolabus_verde);
			}
		}
		
		// Reached for an unknown status or an icon code outside 1 to 7. VehicleOverlay.draw passes
		// this result directly to Bitmap.createScaledBitmap, so a vehicle shown on the map needs a
		// pair that matches.
		return null;
	}
	
	/**
	 * Same table as getBitmapIcon, but returns only the resource id, so no Context is needed and
	 * nothing is decoded. A null status throws here as well.
	 */
	public static int getImageResourceIcon(Vehicle vehicle) {
		// Branch order and status strings must stay identical to the other two methods for the
		// three forms to agree.
		if (vehicle.getStatus().equals("rosso")) {
			if (vehicle.getIcon() == 1) {
				return R.drawable.auto_rosso;
			} else if (vehicle.getIcon() == 2) {
				return R.drawable.camion_rosso;
			} else if (vehicle.getIcon() == 3) {
				return R.drawable.bus_rosso;
			} else if (vehicle.getIcon() == 4) {
				return R.drawable.barca_rosso;
			} else if (vehicle.getIcon() == 5) {
				return R.drawable.bici_rosso;
			} else if (vehicle.getIcon() == 6) {
				return R.drawable.persona_rosso;
			} else if (vehicle.getIcon() == 7) {
				return R.drawable.scuolabus_rosso;
			}
		} else if (vehicle.getStatus().equals("spento")) {
			if (vehicle.getIcon() == 1) {
				return R.drawable.auto_grigio;
			} else if (vehicle.getIcon() == 2) {
				return R.drawable.camion_grigio;
			} else if (vehicle.getIcon() == 3) {
				return R.drawable.bus_grigio;
			} else if (vehicle.getIcon() == 4) {
				return R.drawable.barca_grigio;
			} else if (vehicle.getIcon() == 5) {
				return R.drawable.bici_grigio;
			} else if (vehicle.getIcon() == 6) {
				return R.drawable.persona_grigio;
			} else if (vehicle.getIcon() == 7) {
				return R.drawable.scuolabus_grigio;
			}
		} else if (vehicle.getStatus().equals("giallo")) {
			if (vehicle.getIcon() == 1) {
				return R.drawable.auto_giallo;
			} else if (vehicle.getIcon() == 2) {
				return R.drawable.camion_giallo;
			} else if (vehicle.getIcon() == 3) {
				return R.drawable.bus_giallo;
			} else if (vehicle.getIcon() == 4) {
				return R.drawable.barca_giallo;
			} else if (vehicle.getIcon() == 5) {
				return R.drawable.bici_giallo;
			} else if (vehicle.getIcon() == 6) {
				return R.drawable.persona_giallo;
			} else if (vehicle.getIcon() == 7) {
				return R.drawable.scuolabus_giallo;
			}
		} else if (vehicle.getStatus().equals("verde")) {
			if (vehicle.getIcon() == 1) {
				return R.drawable.auto_verde;
			} else if (vehicle.getIcon() == 2) {
				return R.drawable.camion_verde;
			} else if (vehicle.getIcon() == 3) {
				return R.drawable.bus_verde;
			} else if (vehicle.getIcon() == 4) {
				return R.drawable.barca_verde;
			} else if (vehicle.getIcon() == 5) {
				return R.drawable.bici_verde;
			} else if (vehicle.getIcon() == 6) {
				return R.drawable.persona_verde;
			} else if (vehicle.getIcon() == 7) {
				return R.drawable.scuolabus_verde;
			}
		}
		
		// 0 marks no match here, in place of the null the other two methods return, because an int
		// cannot be null; callers must test for it before using the value as an id.
		return 0;
	}
	
	/**
	 * Same table again, returning the Drawable that the Context's Resources give for the matched
	 * id, or null when nothing matches.
	 */
	public static Drawable getDrawableIcon(Context ctx, Vehicle vehicle) {
		if (vehicle.getStatus().equals("rosso")) {
			if (vehicle.getIcon() == 1) {
				// The Resources come from the Context passed in, so the Drawable is resolved
				// against that Context's current configuration.
				return ctx.getResources().getDrawable(R.drawable.auto_rosso);
			} else if (vehicle.getIcon() == 2) {
				return ctx.getResources().getDrawable(R.drawable.camion_rosso);
			} else if (vehicle.getIcon() == 3) {
				return ctx.getResources().getDrawable(R.drawable.bus_rosso);
			} else if (vehicle.getIcon() == 4) {
				return ctx.getResources().getDrawable(R.drawable.barca_rosso);
			} else if (vehicle.getIcon() == 5) {
				return ctx.getResources().getDrawable(R.drawable.bici_rosso);
			} else if (vehicle.getIcon() == 6) {
				return ctx.getResources().getDrawable(R.drawable.persona_rosso);
			} else if (vehicle.getIcon() == 7) {
				return ctx.getResources().getDrawable(R.drawable.scuolabus_rosso);
			}
		} else if (vehicle.getStatus().equals("spento")) {
			if (vehicle.getIcon() == 1) {
				return ctx.getResources().getDrawable(R.drawable.auto_grigio);
			} else if (vehicle.getIcon() == 2) {
				return ctx.getResources().getDrawable(R.drawable.camion_grigio);
			} else if (vehicle.getIcon() == 3) {
				return ctx.getResources().getDrawable(R.drawable.bus_grigio);
			} else if (vehicle.getIcon() == 4) {
				return ctx.getResources().getDrawable(R.drawable.barca_grigio);
			} else if (vehicle.getIcon() == 5) {
				return ctx.getResources().getDrawable(R.drawable.bici_grigio);
			} else if (vehicle.getIcon() == 6) {
				return ctx.getResources().getDrawable(R.drawable.persona_grigio);
			} else if (vehicle.getIcon() == 7) {
				return ctx.getResources().getDrawable(R.drawable.scuolabus_grigio);
			}
		} else if (vehicle.getStatus().equals("giallo")) {
			if (vehicle.getIcon() == 1) {
				return ctx.getResources().getDrawable(R.drawable.auto_giallo);
			} else if (vehicle.getIcon() == 2) {
				return ctx.getResources().getDrawable(R.drawable.camion_giallo);
			} else if (vehicle.getIcon() == 3) {
				return ctx.getResources().getDrawable(R.drawable.bus_giallo);
			} else if (vehicle.getIcon() == 4) {
				return ctx.getResources().getDrawable(R.drawable.barca_giallo);
			} else if (vehicle.getIcon() == 5) {
				return ctx.getResources().getDrawable(R.drawable.bici_giallo);
			} else if (vehicle.getIcon() == 6) {
				return ctx.getResources().getDrawable(R.drawable.persona_giallo);
			} else if (vehicle.getIcon() == 7) {
				return ctx.getResources().getDrawable(R.drawable.scuolabus_giallo);
			}
		} else if (vehicle.getStatus().equals("verde")) {
			if (vehicle.getIcon() == 1) {
				return ctx.getResources().getDrawable(R.drawable.auto_verde);
			} else if (vehicle.getIcon() == 2) {
				return ctx.getResources().getDrawable(R.drawable.camion_verde);
			} else if (vehicle.getIcon() == 3) {
				return ctx.getResources().getDrawable(R.drawable.bus_verde);
			} else if (vehicle.getIcon() == 4) {
				return ctx.getResources().getDrawable(R.drawable.barca_verde);
			} else if (vehicle.getIcon() == 5) {
				return ctx.getResources().getDrawable(R.drawable.bici_verde);
			} else if (vehicle.getIcon() == 6) {
				return ctx.getResources().getDrawable(R.drawable.persona_verde);
			} else if (vehicle.getIcon() == 7) {
				return ctx.getResources().getDrawable(R.drawable.scuolabus_verde);
			}
		}
		
		// Null for the same unmatched status or icon cases as in getBitmapIcon.
		return null;
	}

}
