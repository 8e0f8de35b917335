package com.norlavex.android.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.message.ChannelRoomActivity;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.RequestResponseBasicObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.tour.TourDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class RequestResponseListAdapter extends BaseAdapter implements Network.AsyncNetworkTaskInterface{
    private LayoutInflater create_inflate;

    private Context ct;

    private List<RequestResponseBasicObject> responses = new ArrayList<RequestResponseBasicObject>();

    public RequestResponseListAdapter(Context context) {
        create_inflate = LayoutInflater.from(context);
        ct = context;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        //General ListView optimization code.
        //Initialize the view holder for the current listview item.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            //Inflate the view according to the list item view structure.
            convertView = create_inflate.inflate(
                    R.layout.listitem_request_response, null);
            holder.agentName = (TextView) convertView.findViewById(
                    R.id.response_listitem_agent_name);
            holder.responseTxt = (TextView) convertView.findViewById(
                    R.id.response_listitem_response_txt);
            holder.snapshotContainer = (FrameLayout) convertView.findViewById(
                    R.id.snapshot_basic_container);
            holder.snapshotName = (TextView) convertView.findViewById(
                    R.id.snapshot_basic_title);
            holder.snapshotDesc = (TextView) convertView.findViewById(
                    R.id.snapshot_basic_desc);
            holder.contactBtn = (Button)convertView.findViewById(
                    R.id.response_listitem_contact_agent);
            convertView.setTag(holder);
        }
        else {
            //Using an existing view holder.
            holder = (ViewHolder) convertView.getTag();
        }

        //Display the response info.
        holder.agentName.setText(responses.get(position).agentName);
        holder.responseTxt.setText(responses.get(position).responseTxt);
        //Display the snapshot info.
        holder.snapshotName.setText(responses.get(position).snapshotName);
        holder.snapshotDesc.setText(responses.get(position).snapshotDesc);
        // A response without a snapshot keeps its id at -1 and shows no snapshot to open.
        holder.snapshotContainer.setVisibility(responses.get(position).snapshotID > -1 ? View.VISIBLE : View.GONE);

        //When clicking on the snapshot, open the snapshot details.
        holder.snapshotContainer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //Enter to the snapshot details.
                Intent intent = new Intent(ct, TourDetailsActivity.class);
                intent.putExtra("snapshot_id", responses.get(position).snapshotID);
                ct.startActivity(intent);
            }
        });

        //Enter to the contact agent process.
        holder.contactBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //Enter to the contact agent function.
                contactAgent(responses.get(position).id);
            }
        });

        return convertView;
    }

    //Replace the responses and refresh the list.
    public void update(List<RequestResponseBasicObject> responses) {
        this.responses = responses;
        notifyDataSetChanged();
    }

    //View Holder optimization.
    static class ViewHolder {
        private TextView agentName;//Agent name.
        private TextView responseTxt;//Response text.
        private FrameLayout snapshotContainer;//Snapshot container.
        private TextView snapshotName;//Snapshot name.
        private TextView snapshotDesc;//Snapshot desc.
        private Button contactBtn;//Contact the agent button.
    }

    //Request contacting the agent of the given response.
    private void contactAgent(int responseID) {
        //Generate the request URL.
        String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_request_accept);

        //Generate the request parameters.
        JSONObject postData = new JSONObject();
        postData.put("response", responseID);

        //Execute the network request.
        HttpPostRequest request = new HttpPostRequest(this, "contactAgent", true, this.ct, url, postData, ct.getString(R.string.msg_request));
        request.execute();
    }

    @Override
    public int getCount() {
        return (responses == null) ? 0 : responses.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void enterMessageCR(int channel, String code, String topic) {
        //Intent for entering the channel room.
        Intent intent = new Intent(ct, ChannelRoomActivity.class);
        intent.putExtra("channel_id", channel);
        intent.putExtra("channel_topic", topic);
        intent.putExtra("channel_type", "cr");
        intent.putExtra("channel_code", code);
        ct.startActivity(intent);
    }

    //Asynchronous task callback function.
    @Override
    public void onTaskCompleted(String identify, JSONObject json) {
        if (json.containsKey("error")) {//Network error.
            //Prompt the error message to the user.
            String message = json.get("msg").toString();
            MyToast.showToastMessage(ct, message, Toast.LENGTH_LONG);
        } else if (identify.equals("contactAgent")) {//Contacting an agent, entering to a message channel.
            //Check the returned json object.
            if (json.containsKey("msgCode") && (json.get("msgCode").toString().equals("0"))) {
                //Get the CR channel ID.
                int channelID = Integer.parseInt(((JSONObject) json.get("msgDesc")).get("channel").toString());
                String code = ((JSONObject) json.get("msgDesc")).get("code").toString();
                //Get the current logged in user ID.
                SharedPreferences pref = ct.getSharedPreferences("tt_account", 0);
                String tempID = pref.getString("tt_account_userid", "-1");
                tempID = (tempID.length() > 0) ? tempID : "-1";
                int selfID = Integer.parseInt(tempID);
                String topic = ct.getString(R.string.account_request_response_contact);
                //Store the CR channel locally.
                MessageDbHandler db = new MessageDbHandler(selfID);
                db.insertCRChannel(ct, channelID, topic, code);
                //Enter to the message channel.
                enterMessageCR(channelID, code, topic);
            }
        }
    }
}
