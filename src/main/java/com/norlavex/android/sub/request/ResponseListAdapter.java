/*
 * Shows the responses to a request, one row each with the agent name, the response text and an
 * optional snapshot card. Tapping the card opens tour details for that snapshot id. The contact
 * button posts the response id to the accept endpoint. The adapter is also the HTTP callback
 * target: on a reply tagged "API_response_okay" it reads the channel id, code and topic, stores
 * that channel in the current account's message database and then opens the room. update swaps in
 * a new list and redraws, and request failures show a translated toast.
 */
package com.norlavex.android.sub.request;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.entity.sub.ResponseEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponseListAdapter extends BaseAdapter implements JHttpRequestInterface{
    private LayoutInflater create_inflate;
    /**
     * Starts empty but is replaced wholesale by update, which may pass null; getCount treats null
     * as zero rows.
     */
    private List<ResponseEntity> responses = new ArrayList<ResponseEntity>();
    private Context ct;

    public ResponseListAdapter(Context context){
        create_inflate = LayoutInflater.from(context);
        ct = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // ViewHolder pattern: views are looked up once when a row is first inflated and kept in
        // the tag, so a recycled row skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_request_response, null);
            holder.agentName = (TextView) convertView.findViewById(R.id.response_listitem_agent_name);
            holder.responseTxt = (TextView) convertView.findViewById(R.id.response_listitem_response_txt);
            holder.snapshotContainer = (FrameLayout) convertView.findViewById(R.id.snapshot_basic_container);
            holder.snapshotName = (TextView) convertView.findViewById(R.id.snapshot_basic_title);
            holder.snapshotDesc = (TextView) convertView.findViewById(R.id.snapshot_basic_desc);
            holder.contactBtn = (Button) convertView.findViewById(R.id.response_listitem_contact_agent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.agentName.setText(responses.get(position).agentName);
        holder.responseTxt.setText(responses.get(position).responseTxt);
        holder.snapshotName.setText(responses.get(position).snapshotName);
        holder.snapshotDesc.setText(responses.get(position).snapshotDesc);
        // A response without a snapshot keeps its id at -1 and shows no snapshot to open.
        holder.snapshotContainer.setVisibility(responses.get(position).snapshotID > -1 ? View.VISIBLE : View.GONE);
        // Listeners are set again on every bind because a recycled row may now show another
        // position. They read responses at click time, so they use whatever list is current when
        // tapped.
        holder.snapshotContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ct, TourDetailsActivity.class);
                intent.putExtra("snapshot_id", responses.get(position).snapshotID);
                ct.startActivity(intent);
            }
        });
        holder.contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactAgent(responses.get(position).id);
            }
        });

        return convertView;
    }

    /**
     * The list reference is kept, not copied, and notifyDataSetChanged makes the ListView call
     * getCount and getView again.
     */
    public void update(List<ResponseEntity> list){
        responses = list;
        notifyDataSetChanged();
    }

    /**
     * Sends {"response": responseID} through the shared param builder. The tag "API_response_okay"
     * is what routes the reply back into onJHttpRequestSuccess.
     */
    private void contactAgent(int responseID){
        HashMap<String, Object> data = new HashMap<>();
        data.put("response", responseID);
        String url = HttpRequestHelper.genURL(ct, R.string.api_request_accept);
        Map<String, String> params = HttpRequestHelper.genParams(ct, data, true);
        JHttpPostRequest request = new JHttpPostRequest(ct, this, "API_response_okay", url, params, ct.getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    @Override
    public int getCount() {
        return responses==null?0:responses.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder{
        private TextView agentName, responseTxt, snapshotName, snapshotDesc;
        private FrameLayout snapshotContainer;
        private Button contactBtn;
    }

    /**
     * Wraps the channel as a ChannelInfoEntity of type "cr" and hands it to RoomActivity under the
     * "channel_info" extra.
     */
    private void enterMessageCR(int channelID, String channelCode, String channelTopic){
        ChannelInfoEntity channelInfo = new ChannelInfoEntity();
        channelInfo.id = channelID;
        channelInfo.type = "cr";
        channelInfo.code = channelCode;
        channelInfo.topic = channelTopic;

        Intent intent = new Intent(ct, RoomActivity.class);
        intent.putExtra("channel_info", channelInfo);
        ct.startActivity(intent);
    }

    //JHTTP callback method - success
    @Override
    public void onJHttpRequestSuccess(String tag, Object result) {
        switch (tag){
            case "API_response_okay":
                // Missing fields fall back to channel -1, an empty code and a topic from string
                // resources. The channel is written to the local database first and then opened
                // with the same three values.
                JSimpleJSONObject json = new JSimpleJSONObject(result.toString());
                int room_id = json.getInteger("channel", -1);
                String room_code = json.getString("code", "");
                String room_topic = json.getString("topic", ct.getString(R.string.request_response_contact));
                TTAccount account = TTAccount.getInstance(ct);
                MessageDbHandler handler = new MessageDbHandler(account.getID());
                handler.insertCRChannel(ct, room_id, room_topic, room_code);
                enterMessageCR(room_id, room_code, room_topic);
                break;

        }
    }

    //JHTTP callback method - fail
    @Override
    public void onJHttpRequestFailed(String tag, int status) {
        // A toast appears only when the translated message is non-empty; otherwise the failure
        // produces no visible feedback.
        String errorMsg = HttpRequestHelper.translateErrorCode(ct, tag, status);
        if(errorMsg.length()>0)
            JToast.customize(ct, errorMsg, R.mipmap.icon_toast, JToast.DFT_SHORT);
    }
}
