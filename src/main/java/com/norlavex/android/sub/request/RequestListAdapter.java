/*
 * Binds RequestEntity rows into list items and handles each row's action button. On SOUND rows the
 * button toggles audio playback; on FORM rows it asks the listener to show details. A single
 * playing index marks the row currently playing. Starting playback notifies the listener, then
 * creates a RequestAudioPlayer one second later through pendingStart, which stopPlayer can cancel.
 * stopPlayer, playingCompleted and update keep the play state and the drawn icons consistent by
 * calling notifyDataSetChanged.
 */
package com.norlavex.android.sub.request;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.RequestEntity;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.system.library.interfaces.PlayerInterface;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;

import java.util.ArrayList;
import java.util.List;

public class RequestListAdapter extends BaseAdapter {

    private Context ct;
    private LayoutInflater create_inflate;
    private List<RequestEntity> requests = new ArrayList<>();
    /**
     * List position of the row shown as playing, or -1 when no row is.
     */
    private int playing = -1;
    private RequestAudioPlayer player;
    private PlayerInterface listener;
    /**
     * Created when the adapter is constructed and bound to that thread's looper, which is where
     * the delayed player start runs.
     */
    private Handler handler = new Handler();
    /**
     * Non-null only between scheduling a start and its run, so stopPlayer can tell whether there
     * is anything left to cancel.
     */
    private Runnable pendingStart;

    public RequestListAdapter(Context context, PlayerInterface listener) {
        this.create_inflate = LayoutInflater.from(context);
        this.ct = context;
        this.listener = listener;
    }

    static class ViewHolder {
        private TextView create_dt;
        private TextView departure;
        private LabelContainerView destinations;
        private TextView numDays;
        private TextView num_response;
        private TextView status;

        private ImageButton type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled rows reuse the views cached in their tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = create_inflate.inflate(R.layout.listitem_request, null);
            holder.create_dt = (TextView) convertView.findViewById(R.id.request_listitem_create_dt);
            holder.num_response = (TextView) convertView.findViewById(R.id.request_listitem_num_response);
            holder.destinations = (LabelContainerView) convertView.findViewById(R.id.request_listitem_destinations);
            holder.departure = (TextView) convertView.findViewById(R.id.request_listitem_departure);
            holder.numDays = (TextView) convertView.findViewById(R.id.request_listitem_num_days);
            holder.type = (ImageButton) convertView.findViewById(R.id.request_listitem_type);
            holder.status = (TextView) convertView.findViewById(R.id.request_listitem_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final RequestEntity request = requests.get(position);

        holder.create_dt.setText(ct.getString(R.string.request_create_dt, request.create_dt));
        holder.departure.setText(request.departure);
        // A num_days of "-1" shows the placeholder text instead of a day count.
        holder.numDays.setText(request.num_days.equals("-1") ? ct.getString(R.string.talkie_pick_days_empty) : ct.getString(R.string.request_num_days_post, request.num_days));
        holder.num_response.setText(request.num_response == 0 ? ct.getString(R.string.request_response_0) : ct.getString(R.string.request_response_post, request.num_response));
        // Rows with zero responses use the secondary text color.
        holder.num_response.setTextColor(ct.getResources().getColor(request.num_response == 0 ? R.color.app_theme_text_sub : R.color.app_theme_text_pri));

        holder.destinations.setVisibility(request.destinations.size() == 0 ? View.GONE : View.VISIBLE);
        // Recycled views still hold the previous row's labels, so they are cleared before this
        // row's destinations are added.
        holder.destinations.removeAllViewsInLayout();
        for (String loc : request.destinations) {
            TextView tv = ViewCreator.createTextView(ct, ViewCreator.LABEL_BLUE_TV);
            tv.setText(loc);
            holder.destinations.addView(tv);
        }

        holder.status.setText(ct.getString(R.string.request_status) + request.status);

        // The playing SOUND row shows the stop icon, other SOUND rows show the play icon, and
        // every other type shows the info icon.
        holder.type.setImageResource(request.type == RequestEntity.TYPE.SOUND ? position == playing ? R.mipmap.icon_stop : R.mipmap.icon_play : R.mipmap.icon_info);
        holder.type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (request.type == RequestEntity.TYPE.SOUND) {
                    final String url = HttpRequestHelper.genSoundURL(ct, request.sound_key);
                    // Tapping the playing row stops it. Tapping another row first stops any
                    // current playback, then schedules the new one. Example: with row 2 playing,
                    // tapping row 5 cancels or pauses row 2, sets playing to 5, and the refresh
                    // redraws row 5 with stop and row 2 with play.
                    if (playing == position) {
                        stopPlayer();
                        playing = -1;
                    } else {
                        if (playing != -1) {
                            stopPlayer();
                        }
                        listener.onPlayingStart();
                        pendingStart = new Runnable() {
                            @Override
                            public void run() {
                                // Cleared before the player is built so a later stopPlayer pauses
                                // the player instead of trying to cancel a task that has already
                                // run.
                                pendingStart = null;
                                player = new RequestAudioPlayer(url, listener);
                                player.play();
                            }
                        };
                        handler.postDelayed(pendingStart, 1000);
                        playing = position;
                    }
                    notifyDataSetChanged();
                } else if (request.type == RequestEntity.TYPE.FORM) {
                    listener.onDisplayInfo(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Called through the activity when playback ends; clearing the index redraws every play
     * button.
     */
    public void playingCompleted() {
        playing = -1;
        notifyDataSetChanged();
    }

    /**
     * Handles both stages: it cancels a start that has not run yet, and pauses a player that has
     * already been created.
     */
    private void stopPlayer() {
        if (pendingStart != null) {
            handler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
        if (player != null) {
            player.pause();
            player = null;
        }
    }

    /**
     * Keeps the given list itself as the backing data and redraws the rows.
     */
    public void update(List<RequestEntity> requests) {
        this.requests = requests;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public RequestEntity getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
