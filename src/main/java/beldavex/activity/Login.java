/*
 * Signs a user in and opens the vehicle map, with two requests that must run in order. Pressing
 * login checks the network, then posts user and password to login.cfm on a ConnectionToDB thread.
 * The reply fills the shared Settings session fields and company list, saves or deletes the
 * remembered credentials, then posts the new session to vetture.cfm. That second reply goes to
 * Map.setVehicles before Map starts. The vehicles request can only follow the login reply, because
 * it reads the user, session and company IDs that the login reply stores.
 */
package beldavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import beldavex.utility.ConnectionToDB;
import beldavex.utility.Network;
import beldavex.utility.Pair;
import beldavex.utility.Remember;
import beldavex.utility.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*-------------------------------------------------------------------
 * Activity di accesso: utente e password, poi la mappa dei veicoli
 *------------------------------------------------------------------*/

@SuppressLint("HandlerLeak")
public class Login extends Activity {
	EditText user, password;
	CheckBox remember;
	/**
	 * File of saved credentials: read once at creation, then written or deleted after every
	 * successful login, depending on the checkbox.
	 */
	Remember credentials;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		user = (EditText)this.findViewById(R.id.user);
		password = (EditText)this.findViewById(R.id.password);
		remember = (CheckBox)this.findViewById(R.id.remember);

		//Credenziali salvate: "utente|password"
		credentials = new Remember(this);
		if(credentials.checkFile()){
			// The saved text is "user|password". The pattern is the class [|] because a bare |
			// means alternation in a regex.
			String[] saved = credentials.read().split("[|]");
			user.setText(saved[0]);
			password.setText(saved[1]);
			remember.setChecked(true);
		}

		Button login = (Button)this.findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// No request is sent without a connection, so the offline case only shows a toast
				// and never reaches the handlers.
				if(new Network(Login.this).checkInternetConnection()==false){
					Toast.makeText(Login.this, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();
				}else{
					sendLogin();
				}
			}});
	}

	/*The reply's records, or null once the reason is shown: no reply, or "0|message"*/
	private String[] replyTokens(Message msg){
		// A null obj means the request got no reply, and this is reported like a missing network.
		// Any reply whose first record is "0" is an error whose second record is the text to show.
		if(msg.obj==null){
			Toast.makeText(Login.this, R.string.MsgNoNetwork, Toast.LENGTH_LONG).show();
			return null;
		}
		String[] tokens = ((String) msg.obj).split("[|]");
		if(tokens[0].equals("0")){
			Toast.makeText(Login.this, ""+tokens[1], Toast.LENGTH_LONG).show();
			return null;
		}
		return tokens;
	}

	/*Invio utente e password al server*/
	private void sendLogin(){
		StringBuilder uri = new StringBuilder(Settings.serverURL);
		uri.append("login.cfm");

		List<NameValuePair> postValue = new ArrayList<NameValuePair>(2);
		postValue.add(new BasicNameValuePair("utente", user.getText().toString()));
		postValue.add(new BasicNameValuePair("password", password.getText().toString()));

		// Reply: "IDutente,IDsessione|IDazienda,Name|IDazienda,Name..." or "0|message".
		Handler responseFromDB = new Handler(){
			// Runs on the main thread, because the Handler was built there without a looper
			// argument, so it may touch the widgets and the Settings fields directly.
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String[] tokens = replyTokens(msg);
				if(tokens==null) return;
				// Example: the reply "7,55|10,Nord|20,Sud" gives userID 7, sessionID 55, two
				// companies, and companyID 10.
				Settings.userID = Integer.parseInt(tokens[0].split("[,]")[0]);
				Settings.sessionID = Integer.parseInt(tokens[0].split("[,]")[1]);
				Settings.company = new Pair[tokens.length-1];
				for(int i=1;i<tokens.length;i++){
					String[] company = tokens[i].split("[,]");
					Settings.company[i-1] = new Pair(Integer.parseInt(company[0]), company[1]);
				}
				// The first listed company becomes the active one until the user picks another.
				Settings.companyID = Settings.company[0].getID();
				Settings.locale = Locale.getDefault();

				// Credentials are stored or forgotten only after the server accepts them, so a
				// wrong password never changes the saved file.
				if(remember.isChecked()){
					credentials.encrypt(user.getText().toString(), password.getText().toString());
					credentials.write();
				}else{
					credentials.delete();
				}
				// Called last, since getVehicles reads the userID, sessionID and companyID set
				// just above.
				getVehicles();
			}
		};

		new ConnectionToDB(uri,postValue,responseFromDB).start();
	}

	/*Recupero vetture dell'azienda e apro la mappa*/
	private void getVehicles(){
		StringBuilder uri = new StringBuilder(Settings.serverURL);
		uri.append("vetture.cfm");

		List<NameValuePair> postValue = new ArrayList<NameValuePair>(3);
		postValue.add(new BasicNameValuePair("IDutente", ""+Settings.userID));
		postValue.add(new BasicNameValuePair("IDsessione", ""+Settings.sessionID));
		postValue.add(new BasicNameValuePair("IDazienda", ""+Settings.companyID));

		Handler responseFromDB = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(replyTokens(msg)==null) return;
				// The whole raw reply is handed over, records and separators included; Map parses
				// it.
				Map.setVehicles((String) msg.obj);
				startActivity(new Intent(Login.this, Map.class));
			}
		};

		new ConnectionToDB(uri,postValue,responseFromDB).start();
	}
}
