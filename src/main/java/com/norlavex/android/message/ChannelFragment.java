/*
 * Shows the user's message channels in a list filled from a local database query and opens a
 * channel room on tap. onCreateView reads the user id from preferences, builds the list and starts
 * MessageDbRequestTask with request id 2000; the result arrives in onDBRequestTaskCompleted, which
 * replaces the adapter's data only when it differs from what is shown. refresh repeats the query
 * with the stored id. The inflated view is kept across view destruction and detached from its
 * parent in onDestroyView so the same view can be returned again.
 */
package com.norlavex.android.message;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.android.R;
import com.norlavex.android.system.database.MessageDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.MessageChannelObject;
import com.norlavex.android.system.tool.MyToast;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

public class ChannelFragment extends Fragment implements Network.AsyncNetworkTaskInterface, DBRequestInterface
{
	private ListView lvChannels;
    private TextView tvEmptyHint;
	private ChannelListAdapter lvAdapterChannel;
	
	private List<MessageChannelObject> channels = new ArrayList<>();
	private MessageChannelObject pickChannel = new MessageChannelObject();

    private int selfID = -1;
	
	private View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		// A cached view is returned as is, so preferences are not reread and no query runs;
		// refresh is how the list reloads.
		if (view != null)
		{
			return view;
		}

        SharedPreferences settings = getActivity().getSharedPreferences("tt_account", 0);
        String s = settings.getString("tt_account_userid", "-1");
        // An empty stored id falls back to -1; a non-numeric one makes parseInt throw
        // NumberFormatException.
        s = s.length() > 0 ? s : "-1";
        selfID = Integer.parseInt(s);

		view = inflater.inflate(R.layout.activity_message_channel_tab, container, false);
        lvChannels = (ListView) view.findViewById(R.id.message_channel_listview);
        lvAdapterChannel = new ChannelListAdapter(getActivity());
        lvChannels.setAdapter(lvAdapterChannel);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                enterChannelRoom(position);
            }
        });
        tvEmptyHint = (TextView) view.findViewById(R.id.message_channel_empty);

        // 2000 is the identify value that onDBRequestTaskCompleted checks for.
        MessageDbRequestTask dbTask = new MessageDbRequestTask(this, getActivity(), 2000, selfID, getString(R.string.msg_request));
        dbTask.execute();

		return view;
	}

	private void enterChannelRoom(int position)
	{
		// Reads from the adapter, whose list it sorted itself, so the position matches the tapped
		// row.
		pickChannel = lvAdapterChannel.getReceiver(position);

        Intent intent = new Intent(getActivity(), ChannelRoomActivity.class);
        intent.putExtra("channel_id", pickChannel.sender.id);
        intent.putExtra("channel_topic", pickChannel.sender.topic);
        intent.putExtra("channel_type", pickChannel.sender.type);
        intent.putExtra("channel_code", pickChannel.sender.code);
        // Started from the activity, so the activity's onActivityResult gets request code
        // CONTACT_ENTER_PR, not this fragment's.
        getActivity().startActivityForResult(intent, MessageMainActivity.CONTACT_ENTER_PR);
	}

    public void refresh()
    {
        // Skips the query while the fragment is detached; if this runs before onCreateView, selfID
        // is still -1.
        if (getActivity() != null)
        {
            MessageDbRequestTask dbTask = new MessageDbRequestTask(this, getActivity(), 2000, selfID, "");
            dbTask.execute();
        }
    }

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
		    // Detaching lets onCreateView hand the same view to a new container, since a view with
		    // a parent cannot be added again.
		    ViewGroup parentViewGroup = (ViewGroup) view.getParent();
		    if (parentViewGroup != null)
		    {
		        parentViewGroup.removeView(view);
		    }
		} 
	}

    @Override
    public void onTaskCompleted(String identify, JSONObject json)
    {
        // Only error replies are acted on: the reply's msg text is shown as a toast.
        if (json.containsKey("error"))
        {
            String message = json.get("msg").toString();
            MyToast.showToastMessage(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT);
            return;
        }
    }

    @Override
    public void onDBRequestTaskCompleted(int identify, List<?> list)
    {
        if (identify == 2000)
        {
            // Unchanged content skips update, so the list is not re-sorted or redrawn.
            if (!compareLists(channels, (List<MessageChannelObject>) list))
            {
                channels = (List<MessageChannelObject>) list;
                lvAdapterChannel.update(channels);
            }

            // The empty hint is set on every result, changed or not.
            tvEmptyHint.setVisibility(channels.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    private boolean compareLists(List<MessageChannelObject> l1, List<MessageChannelObject> l2)
    {
        // Lists match only when sizes are equal and each pair at the same index has the same last
        // message id and unread flag; two empty lists match, so an empty result keeps the adapter
        // as is but still shows the hint.
        boolean result = false;
        if (l1.size() == l2.size())
        {
            result = true;
            for (int index = 0; index < l1.size(); index++)
            {
                MessageChannelObject o1 = l1.get(index);
                MessageChannelObject o2 = l2.get(index);
                if (o1.lastMsg.id == o2.lastMsg.id && o1.sender.unread == o2.sender.unread)
                {
                    result = true;
                }
                else
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
