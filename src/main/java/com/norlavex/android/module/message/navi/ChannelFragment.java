/*
 * Shows the channel list tab: the channels come from the local database through a background task,
 * and tapping one opens its room. onCreateView builds the view and adapter once and starts a
 * LOAD_CHANNELS task. The task answers through onDBRequestTaskCompleted, which hands the new list
 * to the adapter only when compareLists sees a change. refresh() reruns the same load from outside
 * while the fragment is attached. onDestroyView detaches the cached view from its old parent so
 * onCreateView can return it again later.
 */
package com.norlavex.android.module.message.navi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelEntity;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.service.data.sql.MessageDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;

import java.util.ArrayList;
import java.util.List;

public class ChannelFragment extends Fragment implements DBRequestInterface
{
    private View view;
    private ListView lvChannels;
    private ChannelListAdapter lvAdapterChannel;
    private TextView tvEmptyHint;

    private List<ChannelEntity> channels = new ArrayList<>();
    private ChannelEntity pickChannel = new ChannelEntity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is cached in a field, so the list, the adapter and the click listener are built
        // only once per fragment instance. A repeated onCreateView also starts no second load
        // here; later reloads go through refresh().
        if (view != null) return view;

        view = inflater.inflate(R.layout.activity_message_channel_tab, container, false);

        lvChannels = (ListView) view.findViewById(R.id.message_channel_listview);
        lvAdapterChannel = new ChannelListAdapter(getActivity());
        lvChannels.setAdapter(lvAdapterChannel);
        lvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                enterChannelRoom(position);
            }
        });
        tvEmptyHint = (TextView) view.findViewById(R.id.message_channel_empty);

        // The first load passes the msg_request string to the task, while refresh() passes an
        // empty string.
        MessageDbRequestTask dbTask = new MessageDbRequestTask(getActivity(), this, MessageDbRequestTask.LOAD_CHANNELS, getString(R.string.msg_request));
        dbTask.execute();

        return view;
    }

    private void enterChannelRoom(int position)
    {
        // Keeps the tapped channel in pickChannel, taken from the adapter's list, which is in the
        // adapter's sorted order, so position matches what is on screen.
        pickChannel = lvAdapterChannel.getChannel(position);

        Intent intent = new Intent(getActivity(), RoomActivity.class);
        // Only the channel's sender object goes into the "channel_info" extra, not the whole
        // ChannelEntity.
        intent.putExtra("channel_info", pickChannel.sender);
        // The request is started on the activity, so the result comes back to the activity's
        // onActivityResult under CONTACT_ENTER_PR, not to this fragment.
        getActivity().startActivityForResult(intent, MessageMainActivity.CONTACT_ENTER_PR);
    }

    /* user interactive */

    /* ==================================================================================================================================================== */

    /* entry */
    public void refresh()
    {
        // Without an attached activity there is no context for the task, so a refresh before
        // attach or after detach does nothing.
        if (getActivity() != null)
        {
            MessageDbRequestTask dbTask = new MessageDbRequestTask(getActivity(), this, MessageDbRequestTask.LOAD_CHANNELS, "");
            dbTask.execute();
        }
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

        // onCreateView hands back this same view object, and a view that still has a parent cannot
        // be added to a new container, so it is removed from its old parent here.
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
        if (identify == MessageDbRequestTask.LOAD_CHANNELS)
        {
            // For LOAD_CHANNELS the task's list is treated as a list of ChannelEntity, and it
            // replaces the adapter data only when it differs from the current one.
            if (!compareLists(channels, (List<ChannelEntity>) list))
            {
                channels = (List<ChannelEntity>) list;
                lvAdapterChannel.update(channels);
            }
            // This runs even when nothing changed, so the empty hint matches the list after every
            // load, including the first empty one.
            tvEmptyHint.setVisibility(channels.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    /* util */

    /* ==================================================================================================================================================== */

    private boolean compareLists(List<ChannelEntity> l1, List<ChannelEntity> l2)
    {
        // Returns true only when both lists have the same size and every position has the same
        // lastMsg.id and sender.unread; other fields such as the message text or time are not
        // checked. For example, old [id 5, unread false] against new [id 5, unread true] gives
        // false and the adapter is updated. Positions are compared one by one, and the adapter
        // sorts the stored list in place, so a new list that arrives in a different order counts
        // as changed.
        boolean r = false;

        if (l1.size() == l2.size())
        {
            for (int i = 0; i < l1.size(); i ++)
            {
                ChannelEntity o1 = l1.get(i);
                ChannelEntity o2 = l2.get(i);
                if (o1.lastMsg.id != o2.lastMsg.id || o1.sender.unread != o2.sender.unread)
                {
                    return r;
                }
            }
            r = true;
        }

        return r;
    }
}
