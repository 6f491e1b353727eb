/*
 * Stores a username and a password in two files under the app's private files directory, each
 * encrypted with an RSA instance built from the Settings keys. encrypt must run before write,
 * because write outputs the byte arrays that encrypt sets. read decrypts both files and joins the
 * results, checkFile tells whether both files exist, and delete removes the folders. Failures are
 * shown to the user as short toasts rather than thrown.
 */
package beldavex.utility;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import beldavex.activity.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/* 
 * Credential (User and Password) Manager.
 * Files are stored on AppName/config folder.
 * You can check the existence of the two files,
 * you can read credential, write, wipe both.
 */

public class Remember extends Activity {
		
	private String file_user = "user.dat";
	private String file_pwd = "pwd.dat";
	private File dir;
	private File file;
	private File file2;
	/**
	 * Set by encrypt and read only by write; null until encrypt has run.
	 */
	private byte[] username_encrypted;
	private byte[] password_encrypted;
	RSA rsa;
	
	Context ctx;
	String appName;
		
	//Constructor to initialize crypt keys util project folder/file
	public Remember(Context ctx){
		this.ctx = ctx;
		appName = ctx.getResources().getString(R.string.app_name);
		// Resolves to <filesDir>/<app_name>/config; the folders are created on demand in write.
		dir = new File(ctx.getFilesDir(), appName+"/config");
		file = new File(dir, file_user);
		file2 = new File(dir, file_pwd);
		rsa = new RSA(Settings.publicKey, Settings.privateKey, Settings.module);
	}

	//Encrypt credentials
	public void encrypt(String user, String pwd){
		this.username_encrypted = rsa.encrypt(user.getBytes());
		this.password_encrypted = rsa.encrypt(pwd.getBytes());
	}
	
	//Write On flash memory
	public void write(){
		try{
			// mkdirs creates the app folder and the config folder in one call.
			if(!dir.exists()) dir.mkdirs();
			
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			out.write(username_encrypted);
			
			DataOutputStream out2 = new DataOutputStream(new FileOutputStream(file2));
			out2.write(password_encrypted);
			
			out.close();
			out2.close();
			
		}catch (IOException e) {
			Toast.makeText(ctx, "write failed: file user.dat or pwd.dat not exist", Toast.LENGTH_SHORT).show();
		}catch (Exception e) {
		}
	}
	
	//Read From flash memory
	public String read(){
		try{
			if(!file.exists() || !file2.exists()){
				Toast.makeText(ctx, "read failed: file user.dat or pwd.dat not exist", Toast.LENGTH_SHORT).show();
			}else{
				DataInputStream dis = new DataInputStream(new FileInputStream(file));
				// The buffer is sized to the whole file, so readFully fills it with exactly the
				// file's contents.
				byte[] keyBytes = new byte[(int) file.length()];
				dis.readFully(keyBytes);
				dis.close();
				
				DataInputStream dis2 = new DataInputStream(new FileInputStream(file2));
				byte[] keyBytes2 = new byte[(int) file2.length()];
				dis2.readFully(keyBytes2);
				dis2.close();
				
				byte[] user= rsa.decrypt(keyBytes);
				byte[] pwd = rsa.decrypt(keyBytes2);
				
				// Returns both plain texts joined by a vertical bar, for example "u1|p1"; null is
				// returned when either file is missing or reading fails.
				return new String(user)+"|"+new String(pwd);
			}
		
		}catch (IOException e) {
			Toast.makeText(ctx, "read failed: file user.dat or pwd.dat not exist", Toast.LENGTH_SHORT).show();
		}
		return null;
	}
	
	//Delete Folders
	public void delete(){
		//delete config folder and files
		deleteDirectory(this.dir);
		// File.delete removes a directory only when it is empty, so deleteDirectory clears the
		// files first.
		this.dir.delete();
		//delete app folder
		File dir = new File(ctx.getFilesDir(),appName);
		// The app folder is removed only if the config folder was its last content.
		dir.delete();
	}
	
	public void deleteDirectory(File path){
		File[] list;
		if(path.exists()){
			list=path.listFiles();
			for(int i=0;i<list.length;i++){
				if(list[i].isDirectory()){
					deleteDirectory(list[i]);
				}else{
					list[i].delete();
				}
			}
		}
	}
	
	//check if exist credential files
	public boolean checkFile(){
		boolean encoded = false;
		if(file.exists() && file2.exists()) encoded = true;
		else encoded = false;
		return encoded;
	}
}
