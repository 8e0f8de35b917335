/*
 * Binds request rows into a list and keeps one sound preview per adapter for rows of SOUND type.
 * The index of the sounding row is kept in playing, and a delayed start waits in pendingStart
 * until it fires, so stopCurrent can cancel either stage. Each change calls notifyDataSetChanged
 * so every row redraws its play or stop icon. FORM rows instead ask the listener to show their
 * details.
 */
package com.norlavex.android.account;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.library.view.CustomTextViewType1;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.network.PlayerInterface;
import com.norlavex.android.system.object.RequestBasicObject;

import java.util.ArrayList;
import java.util.List;

public class RequestListAdapter extends BaseAdapter  {
    private LayoutInflater create_inflate;
    private Context context;
    private PlayerInterface listener;

    private List<RequestBasicObject> requests = new ArrayList<>();
	private RequestAudioPlayer player;
	/**
	 * Created on the thread that constructs the adapter, so the delayed start runs on that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	private Runnable pendingStart;
    /**
     * Position of the sounding row, or -1 when none; getView compares it to each position to pick
     * the stop icon.
     */
    private int playing = -1;

	public RequestListAdapter(Context context, PlayerInterface listener) {
		create_inflate = LayoutInflater.from(context);
		this.context = context;
        this.listener = listener;
	}
	
	static class ViewHolder {
        private TextView create_dt;
        private TextView num_response;
        private LabelContainerView destinations;
        private CustomTextViewType1 departure;
        private CustomTextViewType1 numDays;
        private ImageButton type;
        private TextView status;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Holder reuse: a new row is inflated and its views looked up once, while recycled rows
		// fetch the holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = create_inflate.inflate(R.layout.listitem_request, null);
            holder.create_dt = (TextView) convertView.findViewById(R.id.request_listitem_create_dt);
            holder.num_response = (TextView) convertView.findViewById(R.id.request_listitem_num_response);
            holder.destinations = (LabelContainerView) convertView.findViewById(R.id.request_listitem_destinations);
            holder.departure = (CustomTextViewType1)convertView.findViewById(R.id.request_listitem_departure);
            holder.numDays = (CustomTextViewType1)convertView.findViewById(R.id.request_listitem_num_days);
            holder.type = (ImageButton)convertView.findViewById(R.id.request_listitem_type);
            holder.status = (TextView)convertView.findViewById(R.id.request_listitem_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Every field is set again on each call because a recycled row still shows its previous
        // request.
        final RequestBasicObject request = requests.get(position);
        holder.create_dt.setText(context.getString(R.string.account_request_create_dt) + request.create_dt);
        holder.num_response.setText(request.num_response + "");
        holder.departure.setText(request.departure);
        // A num_days of "-1" shows the empty-days string instead of the number.
        holder.numDays.setText((request.num_days.equals("-1")) ? context.getString(R.string.talkie_pick_days_empty) : request.num_days);
        holder.destinations.setVisibility((request.destinations.size() == 0) ? View.GONE : View.VISIBLE);
        // Labels are cleared before being rebuilt; otherwise a recycled row would pile up
        // destinations from earlier bindings.
        holder.destinations.removeAllViewsInLayout();
        for (String loc : request.destinations) {
            TextView tv = ViewCreator.createTextView(context, ViewCreator.LABEL_BORDER);
            tv.setText(loc);
            holder.destinations.addView(tv);
        }
        holder.status.setText(context.getString(R.string.account_request_status) + request.status);
        // Non-SOUND rows get the info icon; a SOUND row gets the stop icon only when it is the
        // playing row, else the play icon.
        holder.type.setImageResource((request.type != RequestBasicObject.REQUEST_TYPE.SOUND) ? R.mipmap.icon_info :
                    (position == playing) ? R.mipmap.icon_stop : R.mipmap.icon_play);
        // The listener captures this request and position, so a tap acts on the row as bound at
        // that moment.
        holder.type.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                if (request.type == RequestBasicObject.REQUEST_TYPE.SOUND) {
                    final String url = context.getString(R.string.sys_api_root_http) +
                            context.getString(R.string.api_system_sound_load) + request.sound_key;
                    // Tapping the playing row pauses it; tapping any other sound row stops the
                    // earlier one and starts a new player.
                    if (playing == position) {
                        stopCurrent();
                        playing = -1;
                    } else {
                        stopCurrent();
                        listener.onPlayingStart();
                        // The player is created one second after the overlay is shown; a tap
                        // during that delay cancels the pending start.
                        pendingStart = new Runnable() {
                            @Override
                            public void run() {
                                pendingStart = null;
                                player = new RequestAudioPlayer(url, listener);
                                player.play();
                            }
                        };
                        // The position is marked playing at once, before the player exists, so the
                        // row shows stop during the one-second wait.
                        handler.postDelayed(pendingStart, 1000);
                        playing = position;
                    }
                    // Redraws all rows so the previous row returns to play and the tapped row
                    // updates.
                    notifyDataSetChanged();
                } else if (request.type == RequestBasicObject.REQUEST_TYPE.FORM) {
                    listener.onDisplayInfo(position);
                }
            }
        });

		return convertView;
	}

    /**
     * Cancels a start still waiting in the handler and pauses an existing player only while a row
     * is marked playing. It then always drops the player reference, so the next start creates a
     * new one.
     */
    private void stopCurrent() {
        if (pendingStart != null) {
            handler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        if (player != null && playing != -1) {
            player.pause();
        }
        player = null;
    }

    /**
     * Clears the playing mark once playback ends so the row's icon reverts to play.
     */
    public void playingCompleted() {
        playing = -1;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list object as the data source and redraws; later changes the caller
     * makes to that list appear on the next redraw.
     */
    public void update(List<RequestBasicObject> requests) {
        this.requests = requests;
        notifyDataSetChanged();
    }

	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public RequestBasicObject getItem(int position) {
		return requests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
