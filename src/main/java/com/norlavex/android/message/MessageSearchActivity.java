/*
 * Looks up a user by username on the server, shows the match with name and thumbnail, and lets the
 * user save that match as a local contact. The search button posts the username. onTaskCompleted
 * fills the shared user object and shows the result panel. The add button writes that same object
 * to the database and returns RESULT_OK, which makes the caller reload its contact list.
 */
package com.norlavex.android.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.library.view.CircleImageView;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.MessageSenderObject;
import com.norlavex.android.system.tool.MyToast;

import org.json.simple.JSONObject;

public class MessageSearchActivity extends FragmentActivity implements Network.AsyncNetworkTaskInterface {
	private ImageButton btnReturn;
	private EditText etSeachInput;
	private ImageButton ivSearchBtn,btnAdd;
	private RelativeLayout resultPanel;
	private CircleImageView ivPhoto;
	private TextView tvName;
	/**
	 * Holds the latest search match; each successful search overwrites it and the add button reads
	 * it.
	 */
	private MessageSenderObject user = new MessageSenderObject();
	private int selfID = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove android default title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_message_search);
		String tempID = getSharedPreferences("tt_account",
				Context.MODE_PRIVATE).getString("tt_account_userid", "-1");
		// An empty stored id is replaced by "-1" so parseInt never receives an empty string.
		if (tempID.length() <= 0) {
			tempID = "-1";
		}
		selfID = Integer.parseInt(tempID);

		initiateViewComponents();
	}

	private void initiateViewComponents() {
		btnReturn = (ImageButton) findViewById(R.id.message_search_return);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		etSeachInput = (EditText) findViewById(R.id.message_search_input);
		ivSearchBtn = (ImageButton) findViewById(R.id.message_search_btn);
		ivSearchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				search();
			}
		});
		
		resultPanel = (RelativeLayout)findViewById(R.id.message_search_result);
		ivPhoto = (CircleImageView)findViewById(R.id.message_search_photo);
		tvName = (TextView)findViewById(R.id.message_search_name);
		btnAdd = (ImageButton)findViewById(R.id.message_search_add);
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Adding one's own account is ignored: the screen stays open and no result is set.
				if(user.id != selfID){
					addToContact();
					Intent intent  = new Intent();
					setResult(Activity.RESULT_OK,intent);
					finish();
				}
			}
		});
	}

	private void addToContact(){
		MessageDbHandler db = new MessageDbHandler(selfID);
		// Stores the contact id first and then the user record built from the last search.
		db.insertContact(MessageSearchActivity.this, user.id);
		db.insertMessageUser(MessageSearchActivity.this,user);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void search(){
		String username = etSeachInput.getText().toString();
		String url = getString(R.string.sys_api_root) + getString(R.string.api_message_pr_search);						
		JSONObject postData = new JSONObject();
		// The request is tagged "search", the identifier onTaskCompleted matches on.
		postData.put("username", username);

		HttpPostRequest request = new HttpPostRequest(this, "search", true, this, url,
				postData, getString(R.string.msg_request));
		request.execute();

	}
	@Override
	public void onTaskCompleted(String identify, JSONObject json) {
		// An error reply is shown by its msg text and nothing else is updated.
		if (json.containsKey("error")) {
			String message = json.get("msg").toString();
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
			.show();
		} else {
			if (identify.equals("search")) {
				if (json.containsKey("msgCode")
						&& json.get("msgCode").toString().equals("0")) {
					JSONObject temp = (JSONObject)json.get("msgDesc");
					user.id = Integer.parseInt(temp.get("id").toString());
					// The server's nickname is kept in the topic field and shown as the result
					// name.
					user.topic = temp.get("nickname").toString();
					// An empty profile_img means there is no photo, so the image path and ivPhoto
					// are cleared. Otherwise the field is expected to be an object holding cat
					// and image_key.
					if(temp.get("profile_img").toString().length() > 0){
						JSONObject imageObj = (JSONObject)temp.get("profile_img");
						// The image path is cat/image_key; for example, cat "users" and key "k1"
						// give "users/k1", which is placed between the image-load path and the
						// thumbnail suffix to build the URL.
						user.image = imageObj.get("cat").toString() + "/" + imageObj.get("image_key").toString();
						String url = getString(R.string.sys_api_root) + getString(R.string.api_system_image_load) 
								+ user.image + getString(R.string.api_system_image_thumb);
						ImageLoader.getInstance().displayImage(url, ivPhoto);
					}else{
						user.image = "";
						ImageLoader.getInstance().displayImage(null, ivPhoto);
					}
					tvName.setText(user.topic);
					// The panel first appears after a successful search; a later not-found reply
					// leaves the previous result visible.
					resultPanel.setVisibility(View.VISIBLE);
				}else if (json.containsKey("msgCode")
						&& json.get("msgCode").toString().equals("50")) {
					// msgCode "50" shows the message_search_na string; any other code is ignored.
					String message = getString(R.string.message_search_na);
					MyToast.showToastMessage(getApplicationContext(), message,Toast.LENGTH_LONG);
				}
			}
		}
	}
}
