/*
 * Collects a username and password and offers links to registration and password recovery through
 * the SMS verification screen. It sends the login request through HttpPostRequest tagged login.
 * onTaskCompleted handles the reply: on code 0 it copies the profile fields from msgDesc into the
 * tt_account preferences, marks the account as logged in and finishes with RESULT_OK. Code 20
 * shows a wrong-password message. The favorites fragments read the stored user id from these same
 * preferences.
 */
package com.norlavex.android.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class LoginActivity extends Activity implements Network.AsyncNetworkTaskInterface {

	private ImageButton btnReturn;
	private Button btnLogin;
	private TextView tvRegister;
	private TextView tvForget;
	private EditText etUsername;
	private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account_login);

		initiateViewComponents();
	}


	private void initiateViewComponents()
	{
		btnReturn = (ImageButton) findViewById(R.id.account_login_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		tvRegister = (TextView) findViewById(R.id.account_login_register);
		tvRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, SMSVerifyActivity.class);
				startActivity(intent);
			}
		});

		tvForget = (TextView) findViewById(R.id.account_login_forget);
		tvForget.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, SMSVerifyActivity.class);
				// Opens the same verification screen as registration, told apart only by the
				// sms_target extra; registration passes none.
				intent.putExtra("sms_target", SMSVerifyActivity.SMS_TARGET.PASSWORD_FORGET);
				startActivity(intent);
			}
		});
		
		etUsername = (EditText) findViewById(R.id.account_login_username);
		etPassword = (EditText) findViewById(R.id.account_login_password);
		
		SharedPreferences sp = getSharedPreferences("tt_account", 0);
		String username = sp.getString("tt_account_username", "");
		// The fields start filled with the last credentials stored by the login button or by a
		// successful login.
		String password = sp.getString("tt_account_password", "");
		etUsername.setText(username);
		etPassword.setText(password);

		btnLogin = (Button) findViewById(R.id.account_login_submit);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Check input fields
				String username = etUsername.getText().toString().trim();
				String password = etPassword.getText().toString().trim();
				// Trimmed values are checked, so input made only of spaces counts as empty.
				if (username.isEmpty() || password.isEmpty()) 
				{
					String message = getString(R.string.msg_input_empty);
					MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
					return;
				}


				// Store username
				SharedPreferences sp = getSharedPreferences("tt_account", 0);
				// Written before the request is sent, so these values stay stored whatever the
				// request's outcome.
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("tt_account_username", etUsername.getText().toString().trim());
				editor.putString("tt_account_password", etPassword.getText().toString().trim());
				editor.commit();


				// Login
				String url = "";
				JSONObject postData = new JSONObject();
				HttpPostRequest request = new HttpPostRequest(LoginActivity.this, "login", true, LoginActivity.this, url, postData, "");
				request.execute();
			}
		});
	}


	@Override
	public void onTaskCompleted(String identify, JSONObject json) {
		// An error key from the request layer wins over the login tag, and its msg text is shown
		// directly.
		if (json.containsKey("error")) 
		{
			String message = json.get("msg").toString();
			MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
		}
		else if (identify.equals("login"))
		{
			if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("0"))
			{
				// Save to shared preferences
				String id = ((JSONObject)json.get("msgDesc")).get("id").toString();
				String name = ((JSONObject)json.get("msgDesc")).get("nickname").toString();
				String email = ((JSONObject)json.get("msgDesc")).get("email").toString();
				String gender = ((JSONObject)json.get("msgDesc")).get("gender").toString();
				String mobile = ((JSONObject)json.get("msgDesc")).get("mobile").toString();
				String token = ((JSONObject)json.get("msgDesc")).get("token").toString();
				String image = ((JSONObject)json.get("msgDesc")).get("profile_img").toString();
				// profile_img arrives as a JSON string; when non-empty it becomes cat/image_key,
				// e.g. cat tour and image_key abc give tour/abc. If parsing fails, the raw string
				// is stored unchanged.
				if (image.length() > 0)
				{
					JSONParser parser = new JSONParser();
					JSONObject imageObject;
					try 
					{
						imageObject = (JSONObject) parser.parse(image);
						image = imageObject.get("cat").toString() + "/" + imageObject.get("image_key").toString();
					} 
					catch (ParseException e) 
					{
						e.printStackTrace();
					}
				}

				SharedPreferences sp = getSharedPreferences("tt_account", 0);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("tt_account_userid", id);
				editor.putString("tt_account_username", etUsername.getText().toString().trim());
				editor.putString("tt_account_password", etPassword.getText().toString().trim());
				editor.putString("tt_account_nickname", name);
				editor.putString("tt_account_mobile", mobile);
				editor.putString("tt_account_email", email);
				editor.putString("tt_account_gender", gender);
				editor.putString("tt_account_image", image);
				editor.putString("tt_account_token", token);
				// This flag and the user id above record the logged-in state for other screens to
				// read.
				editor.putBoolean("tt_account_login", true);
				editor.commit();

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("20"))
			{
				String message = getString(R.string.msg_login_password);
				MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
			}
		}
	}

}
