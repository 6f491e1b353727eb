/*
 * Shows one server page in a full-screen WebView. The intent's "cmd" extra names the .cfm page,
 * and the user, session and company IDs from Settings are appended as query parameters, so they
 * must be set before this starts.
 */
package beldavex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import beldavex.utility.Settings;

/*-------------------------------------------------------------------
 * Pagina del server indicata dal parametro "cmd", con i dati di sessione
 *------------------------------------------------------------------*/
public class Webview extends Activity {
	
	WebView web;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		web = new WebView(this);
		setContentView(web);
		
		String cmd = getIntent().getStringExtra("cmd");
		web.loadUrl(Settings.serverURL + cmd + ".cfm"
				+ "?IDutente=" + Settings.userID
				+ "&IDsessione=" + Settings.sessionID
				+ "&IDazienda=" + Settings.companyID);
	}
}
