package com.norlavex.android.system.network;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;

import com.norlavex.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Send POST Request to server with AsyncTask class.
 * 
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD) 
public class HttpPostRequest extends AsyncTask<Object, Object, Object> {

	/** Request name. */
	public static final String REQUEST_LOGIN= "login";
	
	/** Event listener. */
	private Network.AsyncNetworkTaskInterface listener;
	
	/** The identify. */
	private String identify;
	
	/** Current context. */
	private Context ct;
	
	/** Request address. */
	private String urlString;
	
	/** Post parameters. */
	private JSONObject data;
	
	/** Progress dialog. */
	private ProgressDialog progressDialog;
	
	/** Loading string to displaying on progress dialog. */
	private String loadString;
	
	/** The result. */
	private JSONObject result;
	
	/** Is authen request */
	private boolean authFlag= false;
	
	/** Is upload request */
	private boolean fileFlag= false;
	
	/**
	 * Created up front so setFile can attach parts before execution. processRequest builds a fresh
	 * entity from fileParts, so parts added here are never sent twice.
	 */
	MultipartEntity entity = new MultipartEntity(); 
	
	/** File parts attached to the upload request */
	private List<FormBodyPart> fileParts = new ArrayList<FormBodyPart>();
	

	/**
	 * Constructor.
	 * 
	 * @param listener
	 * 				AsyncNetworkTask interface
	 * @param id
	 * 				AsyncNetworkTask identify
	 * @param auth
	 * 				Whether the stored user id and token are added to the request
	 * @param ct
	 * 				Current context.
	 * @param url
	 * 				The request address
	 * @param data
	 * 				Post parameters
	 * @param load_string
	 * 				Loading string to displaying on progress dialog.
	 */
	public HttpPostRequest(Network.AsyncNetworkTaskInterface listener, String id, boolean auth, Context ct, String url, JSONObject data, String load_string) {
		this.listener 		= listener;
		this.identify		= id;
		this.authFlag		= auth;
		this.ct				= ct;
		this.urlString		= url;
		this.data			= data;
		this.loadString		= load_string;
	}

	/**
	 * Perform HTTPS request and receive JSON object.
	 */
	@SuppressWarnings("unchecked")
	private void processRequest(){
		//add authen
		if(this.authFlag){
			// Mode 0 is private. id and token go into data before the hmac below, so the signature
			// covers them; on a retry this overwrites the old token.
			SharedPreferences sp= ct.getSharedPreferences("tt_account", 0);
			String userid 	= sp.getString("tt_account_userid", "");
			String token	= sp.getString("tt_account_token", "");
			this.data.put("id", userid);
			this.data.put("token", token);
		}
		// The hmac covers this exact JSON text plus the secret. data must not change between here
		// and the "data" field below, or the sent text will differ from the signed text.
		String hmac = Network.getMd5Hash(this.data.toJSONString()+this.ct.getString(R.string.sys_api_secret));
		String chnl = this.ct.getString(R.string.sys_api_channel);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", data.toJSONString()));
		nameValuePairs.add(new BasicNameValuePair("hmac", hmac));
		nameValuePairs.add(new BasicNameValuePair("channel", chnl));
		
		try{
			HttpClient httpclient = HttpSSL.createMyHttpClient();
			HttpPost httppost = new HttpPost(this.urlString);
			/* Choose encoding: multipart when a file is attached, url-encoded form otherwise */
			if(this.fileFlag){
				entity = new MultipartEntity();
				for(FormBodyPart part : fileParts){
					entity.addPart(part);
				}
				// Form fields travel as text parts next to the files.
				for(int i=0;i< nameValuePairs.size();i++){
					entity.addPart(nameValuePairs.get(i).getName(), new StringBody(nameValuePairs.get(i).getValue()));
				}
				httppost.setEntity(entity);
			}else{
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF_8"));
			}
			
			HttpResponse response = httpclient.execute(httppost);
			InputStream is = response.getEntity().getContent();
			BufferedReader reader_resp = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader_resp.readLine()) != null) {
				sb.append(line).append("\n");
			}
			is.close();
			/* Check HTTP response */
			System.out.println("api-"+this.identify+"-"+sb.toString());
			
			JSONParser parser=new JSONParser();
			// A body that is not a JSON object throws here and falls into the catch below.
			this.result= (JSONObject) parser.parse(sb.toString());
		}catch(Exception e){
			// Every failure becomes error "101" with a readable message, so result is never null
			// when the listener is called.
			this.result= new JSONObject();
			this.result.put("error", "101");
			this.result.put("msg", this.ct.getString(R.string.msg_request_invalid));
			e.printStackTrace();
		}
	}
	
	/**
	 * Get new token when token expired
	 */
	@SuppressWarnings("unchecked")
	private void login(){
		// Login uses the stored username and password. Its response replaces result, so when a
		// re-login fails the listener receives the login response, not the original one.
		SharedPreferences sp= ct.getSharedPreferences("tt_account", 0);
		String username 	= sp.getString("tt_account_username", "");
		String password		= sp.getString("tt_account_password", "");
		String device_token	= sp.getString("tt_account_xgtoken", "");
		
		String uString = this.ct.getString(R.string.sys_api_root) + this.ct.getString(R.string.api_account_login);
		JSONObject postData= new JSONObject();
		postData.put("username", username);
		postData.put("pwd", password);
		postData.put("device_type", "a");
		postData.put("device_token", device_token);
		String hmac = Network.getMd5Hash(postData.toJSONString()+this.ct.getString(R.string.sys_api_secret));
		String chnl = this.ct.getString(R.string.sys_api_channel);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("data", postData.toJSONString()));
		nameValuePairs.add(new BasicNameValuePair("hmac", hmac));
		nameValuePairs.add(new BasicNameValuePair("channel", chnl));
		
		try{
			HttpClient httpclient = HttpSSL.createMyHttpClient();
			HttpPost httppost = new HttpPost(uString);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF_8"));
			
			HttpResponse response = httpclient.execute(httppost);
			InputStream is = response.getEntity().getContent();
			BufferedReader reader_resp = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader_resp.readLine()) != null) {
				sb.append(line).append("\n");
			}
			is.close();
			JSONParser parser=new JSONParser();
			this.result= (JSONObject) parser.parse(sb.toString());
		}catch(Exception e){
			this.result= new JSONObject();
			this.result.put("error", "101");
			this.result.put("msg", this.ct.getString(R.string.msg_request_invalid));
			e.printStackTrace();
		}
	}		
	
	/**
	 * Performed on the UI thread basically initializing progress dialog.
	 */
	protected void onPreExecute() {
		//progress dialog
		if(!this.loadString.isEmpty()){
			// Shown only for a non-empty loadString; onPostExecute tests the same condition before
			// cancelling.
			progressDialog = new ProgressDialog(this.ct);
			progressDialog.setMessage(this.loadString);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
		super.onPreExecute();
	}
	
	/**
	 * Sends the request to the server, logging in again and resending once if the token has expired.
	 * 
	 * @return null
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object doInBackground(Object... params) {
		if(identify.equals(REQUEST_LOGIN))
			this.login();
		else{
			this.processRequest();
			// msgCode is compared as text, so 12 matches whether it was sent as a number or a
			// string. Only one re-login and one resend are tried.
			if(this.result.containsKey("msgCode") && this.result.get("msgCode").toString().equals("12")){
				//token expired, get new a token
				this.login();
				if(this.result.containsKey("msgCode") && this.result.get("msgCode").toString().equals("0")){
					JSONObject data= (JSONObject) this.result.get("msgDesc");
					String token= data.get("token").toString();
					//update stored token
					SharedPreferences sp = ct.getSharedPreferences("tt_account", 0);
					Editor et	= sp.edit();
					et.putString("tt_account_token", token);
					// commit writes synchronously, so the resend below reads the new token from
					// preferences.
					et.commit();
					//re send request
					this.processRequest();
				}				
			}
		}
		return null;
	}
	
	/**
	 * Call before execute. Every file is declared image/jpeg, and any file switches the request to
	 * multipart.
	 */
	public void setFile(String name, File file){
		FormBodyPart part = new FormBodyPart(name, new FileBody(file, "image/jpeg"));
		entity.addPart(part);
		fileParts.add(part);
		this.fileFlag= true;
	}
	
	/**
	 * Performed on the UI thread after the HTTP Post Request. 
	 * Closes the progress dialog and passes the response to the listener.
	 * 
	 * @param result
	 * 				NULL
	 */
	protected void onPostExecute(Object result) {
		if(!this.loadString.isEmpty()){progressDialog.cancel();}
	    
		// The listener gets this.result, not the null returned by doInBackground.
		this.listener.onTaskCompleted(this.identify, this.result);
	    
	    super.onPostExecute(result);
	}

}
