/*
 * Lets the user edit nickname, email and gender, starting from values cached in the tt_account
 * preferences. Saving posts the edited values to the account update endpoint through
 * HttpPostRequest, which reports back through onTaskCompleted with the tag updateInfo. Only a
 * success code there writes the new values back to the preferences and closes the screen with
 * RESULT_OK. The gender field is shared by the two toggle listeners and the save path.
 */
package com.norlavex.android.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import org.json.simple.JSONObject;

public class InfoActivity extends Activity implements Network.AsyncNetworkTaskInterface {

	/**
	 * Holds "M", "F" or empty for unset; both icons are redrawn from this single value, so at most
	 * one shows as selected.
	 */
	private String gender = "";
	private EditText etNickname;
	private EditText etEmail;
	private ImageView ivGenderM;
	private ImageView ivGenderF;
	private ImageButton btnReturn;
	private ImageButton btnSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_account_info);

		initiateViewComponents();
	}


	private void initiateViewComponents()
	{
		// Nickname
		etNickname = (EditText) findViewById(R.id.account_info_nickname);


		// Email
		etEmail = (EditText) findViewById(R.id.account_info_email);


		// Account Information
		SharedPreferences sp = getSharedPreferences("tt_account", 0);
		String username = sp.getString("tt_account_username", "");
		String nickname = sp.getString("tt_account_nickname", "");
		String email = sp.getString("tt_account_email", "");
		gender = sp.getString("tt_account_gender", "");

		// Falls back to the username when no nickname is stored.
		etNickname.setText(nickname.length() > 0 ? nickname : username);
		etEmail.setText(email);


		// Gender
		ivGenderM = (ImageView) findViewById(R.id.account_info_gender_m);
		ivGenderF = (ImageView) findViewById(R.id.account_info_gender_f);
		ivGenderM.setImageResource(gender.equals("M") ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
		ivGenderM.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Tapping the selected gender clears it, and tapping the other one switches to it;
				// e.g. with "F" set, tapping M gives "M" and the F icon turns unselected.
				gender = gender.equals("M") ? "" : "M";

				ivGenderM.setImageResource(gender.equals("M") ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
				ivGenderF.setImageResource(gender.equals("F") ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
			}
		});

		ivGenderF.setImageResource(gender.equals("F") ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
		ivGenderF.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				gender = gender.equals("F") ? "" : "F";

				ivGenderF.setImageResource(gender.equals("F") ? R.mipmap.icon_gender_f : R.mipmap.icon_gender_f_u);
				ivGenderM.setImageResource(gender.equals("M") ? R.mipmap.icon_gender_m : R.mipmap.icon_gender_m_u);
			}
		});


		// Return
		btnReturn = (ImageButton) findViewById(R.id.account_info_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		// Save
		btnSave = (ImageButton) findViewById(R.id.account_info_save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checked before the fields are read, so nothing is sent while offline.
				if (!Network.isNetworkAvailable(InfoActivity.this)) 
				{
					String message = getString(R.string.msg_network_invalid);
					MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
					return;
				}

				String nickname = etNickname.getText().toString().trim();
				String email = etEmail.getText().toString().trim();

				String url = getString(R.string.sys_api_root) + getString(R.string.api_account_update);
				JSONObject postData = new JSONObject();
				postData.put("nickname", nickname);
				postData.put("gender", gender);
				postData.put("email", email);
				// The tag updateInfo is what onTaskCompleted matches to route this response.
				HttpPostRequest request = new HttpPostRequest(InfoActivity.this, "updateInfo", true, InfoActivity.this, url, postData, getString(R.string.msg_request));
				request.execute();
			}
		});
	}


	@Override
	public void onTaskCompleted(String identify, JSONObject json) {
		// An error key takes precedence over the request tag, and its msg text is shown as is.
		if (json.containsKey("error")) 
		{
			String message = json.get("msg").toString();
			MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
		}
		else if (identify.equals("updateInfo"))
		{
			if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("0"))
			{
				SharedPreferences sp = getSharedPreferences("tt_account", 0);
				SharedPreferences.Editor editor = sp.edit();
				// Fields are re-read when the response arrives, so what gets stored is the fields'
				// current text, not necessarily what was sent.
				String nickname = etNickname.getText().toString().trim();
				String email = etEmail.getText().toString().trim();
				
				editor.putString("tt_account_nickname", nickname);
				editor.putString("tt_account_email", email);
				editor.putString("tt_account_gender", gender);
				editor.commit();

				String message = getString(R.string.msg_api_account_info_0);
				MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
			else if (json.containsKey("msgCode") && json.get("msgCode").toString().equals("12"))
			{
				String message = getString(R.string.msg_api_12);
				MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
			}
		}
	}

}
