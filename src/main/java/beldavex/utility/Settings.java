/*
 * Holds process-wide static values shared between classes: the server and maps base URLs, session
 * and user state filled in at runtime, and the key strings from which Remember builds its RSA
 * instance.
 */
package beldavex.utility;

import java.util.Locale;

/*
 * Global variables to facilitate settings between classes
 */
public class Settings {
	
	public static String serverURL = "http://server.example/";
	/**
	 * StreetDistance appends the directions path and query to this base.
	 */
	public static String mapsURL = "http://maps.google.com/";
	public static short distance = 100;
	public static short grade = 20;
	
	public static int sessionID;
	public static String imei;
	public static Vehicle[] vehicles_list;
	public static int userID;
	public static Pair[] company;
	public static int companyID;
	public static Locale locale;
	
	/*cryptografic keys*/
	public static String publicKey = "2343665039";
	public static String privateKey = "144045233395875785553181260920785374107";
	public static String module = "168020807300157125315061599306887649441";
}
