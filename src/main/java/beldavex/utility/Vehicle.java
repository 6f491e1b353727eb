/*
 * Holds one vehicle: identity and display details given at construction, tracking values written
 * by UpdatePosition's reply handler, and a checked flag that selects it for polling and map
 * fitting. setPosition also invalidates Map.map, so that view must exist, and since
 * View.invalidate belongs on the UI thread, the caller should run there.
 */
package beldavex.utility;

import beldavex.activity.Map;

import com.google.android.maps.GeoPoint;

public class Vehicle {
    private int id;
    private String type;
    private String name;
    private String model;
    private String targa;
    private String status;
    private String phone;
    private int icon;
    private String driver;

    /**
     * Null until the first server report; map fitting skips vehicles without a position.
     */
    private GeoPoint position;

    /**
     * Speeds and distance stay 0 until the first report.
     */
    private short speed;
    private short speed_avg;
    private short speed_max;

    private double km_perc;

    private boolean gps;
    private boolean quadro;

    private String data_ora_partenza;
    private String data_ora_posizione;
    
    /**
     * False by default; only checked vehicles are sent to the server and framed on the map, though
     * unchecked ones with a matching id still receive updates.
     */
    private boolean checked;

    /**
     * Note the argument order: targa comes before model, unlike the field order.
     */
    public Vehicle(int id, String type, String name, String targa, String model,
	    String status, String phone, int icon, String driver) {
	this.id = id;
	this.type = type;
	this.name = name;
	this.targa = targa;
	this.model = model;
	this.status = status;
	this.phone = phone;
	this.icon = icon;
	this.driver = driver;
    }

    public int getId() {
	return id;
    }

    public String getType() {
	return type;
    }

    public String getName() {
	return name;
    }

    public String getTarga() {
	return targa;
    }

    public String getModel() {
	return model;
    }

    public void setStatus(String status) {
	this.status = status;
    }

    public String getStatus() {
	return status;
    }

    public void setPhone(String phone) {
	this.phone = phone;
    }

    public String getPhone() {
	return phone;
    }

    public void setIcon(int icon) {
	this.icon = icon;
    }

    public int getIcon() {
	return icon;
    }

    public void setDriver(String driver) {
	this.driver = driver;
    }

    public String getDriver() {
	return driver;
    }

    /**
     * Every position change redraws Map.map, so a reply covering many vehicles triggers one
     * invalidate per vehicle.
     */
    public void setPosition(GeoPoint position) {
	this.position = position;
	
	Map.map.invalidate();
    }

    public GeoPoint getPosition() {
	return position;
    }

    public void setSpeed(short speed) {
	this.speed = speed;
    }

    public short getSpeed() {
	return speed;
    }

    public void setSpeedAvg(short speed_avg) {
	this.speed_avg = speed_avg;
    }

    public short getSpeedAvg() {
	return speed_avg;
    }

    public void setSpeedMax(short speed_max) {
	this.speed_max = speed_max;
    }

    public short getSpeedMax() {
	return speed_max;
    }

    public void setKm(double km_perc) {
	this.km_perc = km_perc;
    }

    public double getKm() {
	return km_perc;
    }

    public void setGps(boolean gps) {
	this.gps = gps;
    }

    public boolean getGps() {
	return gps;
    }
    
    public void setQuadro(boolean quadro) {
	this.quadro = quadro;
    }
    
    public boolean getQuadro() {
	return quadro;
    }
    
    public void setPositionDate(String data_ora_posizione) {
	this.data_ora_posizione = data_ora_posizione;
    }
    
    public String getPositionDate() {
	return data_ora_posizione;
    }
    
    public void setStartDate(String data_ora_partenza) {
	this.data_ora_partenza = data_ora_partenza;
    }
    
    public String getStartDate() {
	return data_ora_partenza;
    }
    
    public void setChecked(boolean checked) {
	this.checked = checked;
    }
    
    /**
     * Read by UpdatePosition both when building the request and when fitting the map.
     */
    public boolean getChecked() {
	return checked;
    }
}
