/*
 * Shows the contact list tab, with a letter index beside it, and opens a private ("pr") room for
 * the contact that is tapped. Contacts load from the local database through a LOAD_CONTACTS task.
 * onDBRequestTaskCompleted hands the new list to the adapter only when compareLists sees a change,
 * and then rebuilds the index from the adapter's sorted order. On a tap, initiateMessagePR looks
 * up the contact's private channel in the local database. If there is none, it asks the server to
 * create one, and the success callback stores the new channel locally before entering it.
 * pickReceiver carries the tapped contact across that request, so the callback works with
 * whichever contact was tapped last.
 */
package com.norlavex.android.module.message.navi;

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

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.PinYin;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.data.sql.MessageDbRequestTask;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.view.ViewCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactFragment extends Fragment implements JHttpRequestInterface, DBRequestInterface
{
    private View view;
    private TTAccount account;

    /* contact page */
    private ListView lvMessageContact;
    private ContactListAdapter lvAdapterMessageContact;
    private LinearLayout lvContactIndexContainer;
    private HashMap<String, Integer> lvContactIndex;
    private TextView tvEmptyHint;

    private List<ChannelInfoEntity> contacts = new ArrayList<>();
    private ChannelInfoEntity pickReceiver = new ChannelInfoEntity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is cached, so the components are created and the first refresh runs only once
        // per fragment instance.
        if (view != null) return view;

        // The account ID keys the MessageDbHandler used when opening and creating private
        // channels.
        account = TTAccount.getInstance(getActivity());

        view = inflater.inflate(R.layout.activity_message_contact_tab, container, false);

        initiateViewComponents();
        refresh();

        return view;
    }

    /* UI creator */

    /* ==================================================================================================================================================== */

    private void initiateViewComponents()
    {
        lvMessageContact = (ListView) view.findViewById(R.id.message_contact_listview);
        lvAdapterMessageContact = new ContactListAdapter(getActivity());
        lvMessageContact.setAdapter(lvAdapterMessageContact);
        lvMessageContact.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                initiateMessagePR(position);
            }
        });
        lvContactIndexContainer = (LinearLayout) view.findViewById(R.id.message_contact_index);
        tvEmptyHint = (TextView) view.findViewById(R.id.message_contact_empty);
    }

    /**
     * Builds the letter sidebar from the adapter's current, already sorted rows. It maps each
     * uppercase pinyin initial of a topic's first character to the first row with that initial.
     * The LinkedHashMap keeps letters in list order: topics starting with A, A and B give A→0 and
     * B→2.
     */
    private void setContactIndexList()
    {
        if (getActivity() != null)
        {
            // Old labels are cleared first, so a rebuild after a reload does not add a second set
            // of letters.
            lvContactIndexContainer.removeAllViewsInLayout();

            lvContactIndex = new LinkedHashMap<>();

            for (int i = 0; i < lvAdapterMessageContact.getCount(); i ++)
            {
                ChannelInfoEntity contact = lvAdapterMessageContact.getItem(i);

                String index = PinYin.getPinYinHeadChar(contact.topic.substring(0, 1)).toUpperCase();

                // Only the first row for each letter is kept, so tapping a letter jumps to the top
                // of its group.
                if (lvContactIndex.get(index) == null)
                {
                    lvContactIndex.put(index, i);
                }
            }

            List<String> indexList = new ArrayList<>(lvContactIndex.keySet());
            for (String index : indexList)
            {
                TextView tv = ViewCreator.createTextView(getActivity(), ViewCreator.LABEL_INDEX);
                tv.setText(index);
                tv.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        TextView selectedIndex = (TextView) v;
                        // The tapped label's own text is the key back into lvContactIndex, and the
                        // list scrolls to that row.
                        lvMessageContact.setSelection(lvContactIndex.get(selectedIndex.getText()));
                    }
                });
                lvContactIndexContainer.addView(tv);
            }
        }
    }

    /* user interactive */

    /* ==================================================================================================================================================== */

    /* entry */
    public void refresh()
    {
        MessageDbRequestTask dbTask = new MessageDbRequestTask(getActivity(), this, MessageDbRequestTask.LOAD_CONTACTS, "");
        dbTask.execute();
    }

    private void initiateMessagePR(int position)
    {
        pickReceiver = lvAdapterMessageContact.getContact(position);

        MessageDbHandler db = new MessageDbHandler(account.getID());
        int channelID = db.getPRChannel(getActivity(), pickReceiver.id);
        // -1 means the local database holds no private channel for this contact, so one has to be
        // created on the server.
        if (channelID != -1)
        {
            enterMessagePR(channelID);
        }
        else
        {
            HashMap<String, Object> data = new HashMap<>();
            data.put("receiver", pickReceiver.id);

            String url = HttpRequestHelper.genURL(getActivity(), R.string.api_message_pr_initiate);
            Map<String, String> params = HttpRequestHelper.genParams(getActivity(), data, true);

            // The "API_pr_create" identifier routes the response to the matching case in
            // onJHttpRequestSuccess.
            JHttpPostRequest request = new JHttpPostRequest(getActivity(), this, "API_pr_create", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    private void enterMessagePR(int channelID)
    {
        // A minimal ChannelInfoEntity of type "pr" is built from the channel ID plus the tapped
        // contact's topic and code, and is passed to the room as "channel_info".
        ChannelInfoEntity channel = new ChannelInfoEntity();
        channel.id = channelID;
        channel.type = "pr";
        channel.topic = pickReceiver.topic;
        channel.code = pickReceiver.code;

        Intent intent = new Intent(getActivity(), RoomActivity.class);
        intent.putExtra("channel_info", channel);
        getActivity().startActivityForResult(intent, MessageMainActivity.CONTACT_ENTER_PR);
    }

    /* fragment life cycle */

    /* ==================================================================================================================================================== */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (view != null)
        {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null)
            {
                parentViewGroup.removeView(view);
            }
        }
    }

    /* db task callback */

    /* ==================================================================================================================================================== */

    @Override
    public void onDBRequestTaskCompleted(int identify, List<?> list)
    {
        if (identify == MessageDbRequestTask.LOAD_CONTACTS)
        {
            // The index is rebuilt only together with an adapter update, since its positions come
            // from the adapter's sorted order.
            if (! compareLists(contacts, (List<ChannelInfoEntity>) list))
            {
                contacts = (List<ChannelInfoEntity>) list;
                lvAdapterMessageContact.update(contacts);
                setContactIndexList();
            }
            // Runs on every load result, so the hint follows the current list even when it did not
            // change.
            tvEmptyHint.setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /* util */

    /* ==================================================================================================================================================== */

    private boolean compareLists(List<ChannelInfoEntity> l1, List<ChannelInfoEntity> l2)
    {
        // Returns true only when both lists have the same size and every position has equal image
        // and topic; TextUtils.equals counts two nulls as equal. Positions are compared one by
        // one, and the adapter sorts the stored list in place, so the same contacts arriving in
        // another order count as changed and trigger a rebuild.
        boolean r = false;

        if (l1.size() == l2.size())
        {
            for (int i = 0; i < l1.size(); i ++)
            {
                ChannelInfoEntity o1 = l1.get(i);
                ChannelInfoEntity o2 = l2.get(i);
                if (!TextUtils.equals(o1.image, o2.image) || !TextUtils.equals(o1.topic, o2.topic))
                {
                    return r;
                }
            }
            r = true;
        }

        return r;
    }

    /* api call back interface */

    /* ==================================================================================================================================================== */

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result)
    {
        switch (identifier)
        {
            case "API_pr_create" :
                // Reads the new channel ID from the "channel" field of the response, with -1 as
                // the fallback.
                int channelID = new JSimpleJSONObject(result.toString()).getInteger("channel", -1);
                MessageDbHandler db = new MessageDbHandler(account.getID());
                // Stores the contact-to-channel mapping, so the next tap on this contact finds it
                // through getPRChannel without a server request.
                db.insertPRChannel(getActivity(), pickReceiver.id, channelID);
                enterMessagePR(channelID);
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code)
    {
        // An empty translated message means no toast is shown.
        String message = HttpRequestHelper.translateErrorCode(getActivity(), identifier, code);
        if (message.length() > 0)
        {
            JToast.customize(getActivity(), message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
