/*
 * Lists the user's contacts sorted by pinyin initial, with a tappable letter index beside them.
 * refresh runs a database task with request id 2001. Its result replaces the adapter data and
 * rebuilds the index only when images or topics changed. A tapped contact opens its private
 * channel if one is stored locally; otherwise a server request creates it, and the response stores
 * the channel before opening the room.
 */
package com.norlavex.android.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.database.MessageDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.MessageSenderObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.PinYin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class ContactFragment extends Fragment implements Network.AsyncNetworkTaskInterface, DBRequestInterface {
	
	private View 								view;
	private ListView							lvMessageContact;
	private ContactListAdapter					lvAdapterMessageContact;
	private LinearLayout						lvContactndexContainer;
	private TextView							tvEmptyHint;
	/**
	 * Maps each index letter to the list position of its first contact. Because the map is linked,
	 * the letters keep list order.
	 */
	private HashMap<String, Integer>			lvContactIndex;			
	private int 								selfID				= -1;
	private List<MessageSenderObject>			contacts			= new ArrayList<MessageSenderObject>();
	/**
	 * The last tapped contact, which the initiatePR response reads; a second tap before that
	 * response arrives changes which contact the new channel is stored under.
	 */
	private	MessageSenderObject					pickReceiver		= new MessageSenderObject();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {         
    	// The inflated view is kept and reused, so a recreated fragment view skips reinflating and
    	// reloading. onDestroyView detaches it from its old parent so it can be added again.
    	if (view != null) {
    		return view;
    	}    	
        view = inflater.inflate(R.layout.activity_message_contact_tab, container, false);
        initiateViewComponents();
        refresh();
        return view;
    }
    
    private void initiateViewComponents() {
    	// A missing account id defaults to "-1", and an empty stored id is also mapped to "-1" so
    	// parseInt never receives "".
    	String		tempID	= (getActivity().getSharedPreferences("tt_account", Context.MODE_PRIVATE)).getString("tt_account_userid", "-1");
		tempID				= (tempID.length() > 0) ? tempID : "-1";
		selfID				= Integer.parseInt(tempID);
		lvMessageContact	= (ListView)view.findViewById(R.id.message_contact_listview);
		lvAdapterMessageContact = new ContactListAdapter(getActivity());
		lvMessageContact.setAdapter(lvAdapterMessageContact);
		lvMessageContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				initiateMessagePR(position);
			}
		});
		lvContactndexContainer	= (LinearLayout)view.findViewById(R.id.message_contact_index);
		tvEmptyHint				= (TextView)view.findViewById(R.id.message_contact_empty);
    }
    
    private void setContactIndexList() {
    	// Skipped while detached, because creating the index labels needs the activity.
    	if (getActivity() != null) {
	    	lvContactndexContainer.removeAllViewsInLayout();
	    	lvContactIndex			= new LinkedHashMap<String, Integer>();
	    	for (int i = 0; i < lvAdapterMessageContact.getCount(); i++) {
	    		MessageSenderObject contact	= lvAdapterMessageContact.getItem(i);
		    	// Each topic's first character becomes an upper-cased pinyin letter. Since the
		    	// adapter has sorted the list, the first position recorded per letter is where
		    	// that letter begins. For example, positions 0 to 2 under A and 3 under B give A→0
		    	// and B→3.
		    	String 	indexStr	= PinYin.getPinYinHeadChar(contact.topic.substring(0, 1)).toUpperCase();
		    	if (lvContactIndex.get(indexStr) == null) {
		    		lvContactIndex.put(indexStr, i);
		    	}
	    	}
	    	List<String> indexList = new ArrayList<String>(lvContactIndex.keySet());
	    	for (String indexStr : indexList) {
				TextView 	tv		= ViewCreator.createTextView(getActivity(), ViewCreator.LABEL_INDEX);
				tv.setText(indexStr);
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView selectedIndex = (TextView) v;
						// The tapped label's text is the map key, so the list jumps to the first
						// contact under that letter.
						lvMessageContact.setSelection(lvContactIndex.get(selectedIndex.getText()));
					}
				});
				lvContactndexContainer.addView(tv);    		
	    	}    	    	    	
    	}
    }
    
    public void refresh() {
    	// onDBRequestTaskCompleted matches the result by request id 2001; the result arrives
    	// asynchronously.
    	MessageDbRequestTask dbTask = new MessageDbRequestTask(this, getActivity(), 2001, selfID, "");
    	dbTask.execute();
    }
    
    private void initiateMessagePR(int position) {
    	pickReceiver			= lvAdapterMessageContact.getContact(position);
    	MessageDbHandler	db	= (new MessageDbHandler(selfID));
    	// -1 means no private channel is stored locally. In that case the server is asked for one
    	// under the identify tag "initiatePR", which onTaskCompleted matches.
    	int	channelID			= db.getPRChannel(getActivity(), pickReceiver.id);
    	if (channelID != -1) {
    		enterMessagePR(channelID);
    	}
    	else {
	    	String 		url					= getString(R.string.sys_api_root) + getString(R.string.api_message_pr_initiate);
	        JSONObject	postData			= new JSONObject();
	        postData.put("receiver", pickReceiver.id);
			boolean 	showProgressBar 	= true;
			HttpPostRequest m_post			= new HttpPostRequest(this, "initiatePR", showProgressBar, this.getActivity(), url, postData, getString(R.string.msg_request));
			m_post.execute();
    	}
    }
    
    private void enterMessagePR(int channelID) {
       Intent intent = new Intent(getActivity(), ChannelRoomActivity.class);
       intent.putExtra("channel_id", channelID);
       intent.putExtra("channel_topic", pickReceiver.topic);
       intent.putExtra("channel_type", "pr");
       intent.putExtra("channel_code", pickReceiver.code);
       // Started through the activity, so result code CONTACT_ENTER_PR reaches the activity and
       // not this fragment.
       this.getActivity().startActivityForResult(intent, MessageMainActivity.CONTACT_ENTER_PR);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
	    if (view != null) {
	        ViewGroup parentViewGroup = (ViewGroup) view.getParent();
	        if (parentViewGroup != null) {
	            parentViewGroup.removeView(view);
	        }
	    }
    }
      	    	    	    	
	@SuppressWarnings("unchecked")
	@Override
	public void onTaskCompleted(String identify, JSONObject json) { 
		// Runs once; each break replaces nesting. An error key shows its msg. For initiatePR, only
		// msgCode "0" counts as success. The channel in msgDesc is then saved for the picked
		// contact, so the next tap finds it locally, and the room is opened.
		while (true) {												
			if (json.containsKey("error")) {													// Managed error code
				String message	= (json.get("msg").toString());
				MyToast.showToastMessage(this.getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT);
				break;
			}
			if (identify.equals("initiatePR")) {
				if (!json.containsKey("msgCode") || !json.get("msgCode").toString().equals("0")) {
					break;
				}
				int channelID	= Integer.parseInt(((JSONObject)json.get("msgDesc")).get("channel").toString());
				MessageDbHandler	db	= (new MessageDbHandler(selfID));
				db.insertPRChannel(getActivity(), pickReceiver.id, channelID);
				enterMessagePR(channelID);
				break;				
			} 
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDBRequestTaskCompleted(int request_id, List<?> list) {
		if (request_id == 2001) {
			// Other field changes, such as id or code, don't refresh the adapter, because
			// compareLists checks only image and topic. The empty hint is updated on every result.
			if (!compareLists(this.contacts, (List<MessageSenderObject>)list)) {
				this.contacts = (List<MessageSenderObject>)list;
				lvAdapterMessageContact.update(this.contacts);
				setContactIndexList();
			}
			tvEmptyHint.setVisibility(this.contacts.size() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Returns false on a size difference or at the first pair whose image or topic differs. Two
	 * empty lists count as equal, so an empty first result leaves the adapter untouched.
	 */
	private boolean compareLists(List<MessageSenderObject> l1, List<MessageSenderObject> l2) {
		boolean res 	= false;
		int		size1	= l1.size();
		if (size1 == l2.size()) {
			for (int i = 0; i < size1; i++) {
				MessageSenderObject o1	= l1.get(i);
				MessageSenderObject	o2	= l2.get(i);
				if (!TextUtils.equals(o1.image, o2.image) || !TextUtils.equals(o1.topic, o2.topic)) {
					return res;
				}
			}
			res = true;
		}
		return res;
	}
	
}
