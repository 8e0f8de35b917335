/*
 * Shows one agent's details inside a fragment and lets the user favorite the agent, browse its
 * ratings or message it. onCreateView inflates the layout once and keeps it. It then loads the
 * agent named by the host activity's "agent_id" intent extra from the local database and posts a
 * details request. Server replies reach onJHttpRequestSuccess keyed by identifier.
 * "API_agent_info" fills the intro and stores the contact pair, and "API_agent_contact" stores the
 * returned channel and opens the chat room, so the contact button only acts after the details
 * reply has set contact.
 */
package com.norlavex.android.module.search.result;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.ui.viewgroup.JImageTextButton;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.entity.tour.TourAgentEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.tour.TourRatingListActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.activity.ModalTextActivity;
import com.norlavex.android.system.tool.MyToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AgentInfoFragment extends Fragment implements JHttpRequestInterface{
    /**
     * Kept across onCreateView calls so a recreated view hierarchy reuses the same inflated
     * layout, its listeners and the data already loaded.
     */
    private View view;

    // Account
    private TTAccount account;

    // Views
    private TextView tvAgentName;
    private TextView tvAgentCode;
    private TextView tvAgentIntro;
    private JImageTextButton btnAgentFavor;
    private JImageTextButton btnAgentContact;
    private JImageTextButton btnAgentRatings;

    // Data
    private TourAgentEntity agent;
    /**
     * Contact user id and name from the details reply. This stays null until that reply arrives,
     * and becomes -1 and an empty name when the reply lacks those keys.
     */
    private Pair<Integer, String> contact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view skips inflation, listener setup and the network request on
        // later calls.
        if(view != null){
            return view;
        }

        account = TTAccount.getInstance(getActivity());

        view = inflater.inflate(R.layout.activity_search_result_agent, container, false);
        initiateViewComponents();
        fillDataIntoViews();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the cached view from its old container so the next onCreateView can return it;
        // a view that still has a parent cannot be added to another one.
        if(view != null){
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if(parentViewGroup != null){
                parentViewGroup.removeView(view);
            }
        }
    }

    // Initiation----------------------------------------------------------------------------------
    private void initiateViewComponents(){
        tvAgentName = (TextView) view.findViewById(R.id.search_result_agent_name);
        tvAgentCode = (TextView) view.findViewById(R.id.search_result_agent_code);
        tvAgentIntro = (TextView) view.findViewById(R.id.search_result_agent_intro);

        // Favorite
        btnAgentFavor = (JImageTextButton) view.findViewById(R.id.search_result_agent_favor_btn);
        btnAgentFavor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An account ID of -1 blocks favoriting and only shows a toast.
                if(account.getID() == -1){
                    String message = getString(R.string.tour_details_favor_login);
                    MyToast.showToastMessage(getActivity(), message, Toast.LENGTH_SHORT);
                }
                else{
                    AccountDbHandler db = new AccountDbHandler(account.getID());

                    // Toggles the favorite: an existing one is removed and the icon reset,
                    // otherwise one is added and the filled icon shown.
                    if(db.checkFavorite(getActivity(), agent.id, AccountDbHandler.FAVORITE_TYPE_AGENT)){
                        db.removeFavorite(getActivity(), agent.id, AccountDbHandler.FAVORITE_TYPE_AGENT);

                        String message = getString(R.string.tour_details_favored_cancel);
                        btnAgentFavor.setImageResource(R.mipmap.icon_favor);
                        MyToast.showToastMessageCustomize(getActivity(), message, MyToast.TYPE_1);
                    }
                    else{
                        db.addFavorite(getActivity(), agent.id, AccountDbHandler.FAVORITE_TYPE_AGENT);

                        btnAgentFavor.setImageResource(R.mipmap.icon_favored);
                        String message = getString(R.string.tour_details_favored);
                        MyToast.showToastMessageCustomize(getActivity(), message, MyToast.TYPE_1);
                    }
                }
            }
        });

        btnAgentContact = (JImageTextButton) view.findViewById(R.id.search_result_agent_contact_btn);
        btnAgentContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Messaging needs an account ID other than -1. initiateMessagePR also needs the
                // details reply to have set contact, so a tap before then sends nothing.
                if(account.getID() != -1){
                    initiateMessagePR();
                }
                else{
                    String message = getString(R.string.tour_details_not_login);
                    MyToast.showToastMessage(getActivity(), message, Toast.LENGTH_SHORT);
                }
            }
        });

        // Ratings
        btnAgentRatings = (JImageTextButton) view.findViewById(R.id.search_result_agent_ratings_btn);
        btnAgentRatings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TourRatingListActivity.class);
                // The rating list receives the agent id under the same "agent_id" extra name that
                // this fragment reads from its own activity.
                intent.putExtra("agent_id", agent.id);
                startActivity(intent);
            }
        });
    }

    // Data Manipulations------------------------------------------------------------------------
    private void fillDataIntoViews(){
        // Runs only while attached and when the activity was started with "agent_id"; otherwise
        // agent stays null and the views keep their layout defaults.
        if(isAdded() && getActivity().getIntent().hasExtra("agent_id")){
            // Basic
            TourDbHandler db = new TourDbHandler();
            agent = db.loadAgentByID(getActivity(), getActivity().getIntent().getIntExtra("agent_id", -1));

            tvAgentName.setText(agent.name);
            tvAgentCode.setText(getString(R.string.common_bracket, agent.code));

            // Check Favorite
            AccountDbHandler accountDb = new AccountDbHandler(account.getID());
            // The favorite icon starts filled only for an account ID other than -1 that has
            // already favored this agent.
            if(account.getID() != -1 && accountDb.checkFavorite(getActivity(), agent.id, AccountDbHandler.FAVORITE_TYPE_AGENT)){
                btnAgentFavor.setImageResource(R.mipmap.icon_favored);
            }

            // Request Server for Details Info
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
            // Current time as fourteen digits, year through second, sent as the "dt" field. The
            // fixed locale keeps this digit format independent of the device setting.
            String dt = sdf.format(new Date());

            HashMap<String, Object> data = new HashMap<>();
            data.put("agent", agent.id);
            data.put("dt", dt);

            String url = HttpRequestHelper.genURL(getActivity(), R.string.api_agent_details);
            Map<String, String> params = HttpRequestHelper.genParams(getActivity(), data, false);
            // The identifier string routes the reply to the matching case in onJHttpRequestSuccess
            // or onJHttpRequestFailed.
            JHttpPostRequest get_agent_details_request = new JHttpPostRequest(getActivity(), this, "API_agent_info", url, params, getString(R.string.msg_request));
            get_agent_details_request.execute(TTApplication.getInstance());
        }
    }

    private void initiateMessagePR(){
        // Sends the contact id as "receiver"; the reply is handled under "API_agent_contact".
        if(contact != null){
            HashMap<String, Object> data = new HashMap<>();
            data.put("receiver", contact.first);

            String url = HttpRequestHelper.genURL(getActivity(), R.string.api_message_pr_initiate);
            Map<String, String> params = HttpRequestHelper.genParams(getActivity(), data, true);
            JHttpPostRequest message_pr_inititate_request = new JHttpPostRequest(getActivity(), this, "API_agent_contact", url, params, getString(R.string.msg_request));
            message_pr_inititate_request.execute(TTApplication.getInstance());
        }
    }

    private void enterMessagePR(int channelID){
        if(contact != null){
            // Builds a private channel description from the returned id, with an empty code, type
            // "pr" and the contact name as topic, and passes it to RoomActivity.
            ChannelInfoEntity channel = new ChannelInfoEntity();
            channel.id = channelID;
            channel.code = "";
            channel.type = "pr";
            channel.topic = contact.second;

            Intent intent = new Intent(getActivity(), RoomActivity.class);
            intent.putExtra("channel_info", channel);
            startActivity(intent);
        }
    }

    // Network-------------------------------------------------------------------------------------
    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier){
            case "API_agent_info":
                JSimpleJSONObject agentObj = new JSimpleJSONObject(result.toString());

                // Intro
                final String intro = agentObj.getString("intro", "");
                // An empty or missing intro hides the view. Only intros longer than 50 characters
                // become clickable and open the full text in ModalTextActivity; a 50-character
                // intro does not.
                tvAgentIntro.setText(intro);
                tvAgentIntro.setVisibility(intro.length() > 0? View.VISIBLE:View.GONE);
                if(intro.length() > 50){
                    tvAgentIntro.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ModalTextActivity.class);
                            intent.putExtra("display_text", intro);
                            startActivity(intent);
                        }
                    });
                }

                // Contact User ID
                contact = new Pair<>(agentObj.getInteger("contact_id", -1), agentObj.getString("contact_name", ""));
                break;

            case "API_agent_contact":
                // A reply without "channel" gives -1, which is still stored against the contact id
                // and used to open the room.
                int channelID = (new JSimpleJSONObject(result.toString())).getInteger("channel", -1);

                // Store Channel
                MessageDbHandler db = new MessageDbHandler(account.getID());
                db.insertPRChannel(getActivity(), contact.first, channelID);

                // Enter Room
                enterMessagePR(channelID);
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // An empty translated message means no toast is shown for that failure.
        String message = HttpRequestHelper.translateErrorCode(getActivity(), identifier, code);
        if(message.length() > 0) {
            JToast.customize(getActivity(), message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
