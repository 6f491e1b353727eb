/*
 * Runs one HTTP POST on its own thread. run first checks that a target and a handler exist, then
 * SendData form-encodes the name/value pairs, posts them and reads the reply body as a string. The
 * result reaches the Handler as Message.obj. Callers must use start(), and must treat a null obj
 * as a failure or an empty reply.
 */
package beldavex.utility;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/*
 * send POST values to the given uri and pass the response to the handler
 */
public class ConnectionToDB extends Thread{
	
	private StringBuilder uri;
	private List<NameValuePair> postValue;
	private Handler handler;
	
	public ConnectionToDB(StringBuilder uri, List<NameValuePair> postValue, Handler handler) {
		this.uri = uri;
		this.postValue = postValue;
		this.handler = handler;
	}
	
	public void run(){
		if(uri!=null && handler!=null){
			// Message.obtain takes a message from the shared pool instead of allocating a new one.
			Message msg = Message.obtain();
			msg.obj = SendData();

			// Failure and an empty body are folded into one null value, so the receiver tests a
			// single case.
			if(msg.obj==null || msg.obj.equals("")) 
				msg.obj = null;

			handler.sendMessage(msg);
		}
	}
	
	private String SendData(){
		String response=null;
		DefaultHttpClient hc = new DefaultHttpClient();
		ResponseHandler res = new BasicResponseHandler();
		HttpPost postMethod = new HttpPost(uri.toString());
		 
		 try {
			 postMethod.setEntity(new UrlEncodedFormEntity(postValue));
			 // BasicResponseHandler returns the body as a string for 2xx status codes and throws
			 // for any other status; the throw lands in the catch blocks below and leaves response
			 // null.
			 response = (String) hc.execute(postMethod,res);
		 } 
		 catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		 } 
		 catch (ClientProtocolException e) {
			 e.printStackTrace();
		 } 
		 catch (IOException e) {
			 e.printStackTrace();
		 } 
		 catch (IllegalStateException e) {
			 e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();}
		// The client's connections are closed once the reply is read or the request failed.
		hc.getConnectionManager().shutdown();
		
		return response;
	}
}
