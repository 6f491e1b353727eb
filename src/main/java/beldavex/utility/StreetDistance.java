/*
 * Fetches the route distance between two GeoPoints from a directions web service and returns it as
 * display text. getUrl builds the request from the two points' coordinates. getDistance posts that
 * request, parses the XML reply and takes the text of the last "text" element. A missing point, a
 * failed request or a parse error yields the localized NotAvailable string, and the HTTP client is
 * shut down on every path.
 */
package beldavex.utility;

import android.content.Context;

import beldavex.activity.R;

import com.google.android.maps.GeoPoint;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Calculate street distance between two geographical points (GeoPoint class)
 */
public class StreetDistance {
	
	Context ctx;
	
	public StreetDistance(Context ctx){
		this.ctx = ctx;
	}
	
	//Check Availability of source and destination geoPoints
	String getDistance(GeoPoint source, GeoPoint destination){
		String value = "";
    	if(source!=null && destination!=null){
    			String url = getUrl(source, destination);
		    	// Only one tag is looked up, and its result is read back at index 0.
		    	String[] tag = {"text"};
		        HttpClient httpClient = new DefaultHttpClient();
		        try {
		        	//make Http request
			        HttpContext localContext = new BasicHttpContext();
			        HttpPost httpPost = new HttpPost(url);
			        HttpResponse response = httpClient.execute(httpPost, localContext);
			        InputStream is = response.getEntity().getContent();
			        
			        //parse xml response without expanding entity references
			        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			        factory.setExpandEntityReferences(false);
			        DocumentBuilder builder = factory.newDocumentBuilder();
			        Document doc = builder.parse(is);
			        is.close();
			        
			        if (doc != null){
			        	NodeList nl;
			        	ArrayList<String> args = new ArrayList<String>();
			            for (String s : tag) {
			                nl = doc.getElementsByTagName(s);
			                if (nl.getLength() > 0) {
			                    // Taking the last match returns the final "text" element in
			                    // document order.
			                    Node node = nl.item(nl.getLength() - 1);
			                    args.add(node.getTextContent());
			                } else {
			                	//not available if tag not found on the path
			                	args.add(ctx.getResources().getString(R.string.NotAvailable));
			                }
			            }
			            // Formatting with %s returns the text unchanged.
			            value = String.format("%s", args.get(0));
			            // Returning inside the try still runs the finally block, so the client is
			            // shut down before the value leaves.
			            return value;
			        }
		        }
		        catch (Exception e) {
		        	//not available if there are no roads near to the GeoPoints or there is no connection
		        	value = ctx.getResources().getString(R.string.NotAvailable);
		        }
		        finally {
		        	// The client's connections are closed once the reply is read or the request failed.
		        	httpClient.getConnectionManager().shutdown();
		        }
	    }else value = ctx.getResources().getString(R.string.NotAvailable);
		// Reached with the NotAvailable text after a failure or a missing point.
		return value;
	}
	
	//generate url request
	private String getUrl(GeoPoint source, GeoPoint destination) {
		// Coordinates are converted from microdegrees; for example, 45500000 and 9200000 give
		// origin=45.5,9.2, and units=metric asks for metric distance text.
		String url = Settings.mapsURL + "maps/api/directions/xml?origin=" + Double.toString(source.getLatitudeE6()/1E6)+ "," + Double.toString(source.getLongitudeE6()/1E6) +
					 "&destination=" + Double.toString(destination.getLatitudeE6()/1E6) + "," + Double.toString(destination.getLongitudeE6()/1E6) +
		             "&sensor=false&units=metric";
		return url;
	}
}
