/*
 * Renders message channels as list rows and keeps them ordered. update sorts the given list in
 * place and then notifies the list; getView fills each recycled row from the channel at that
 * position. Sender photos come through the shared ImageLoader and are cached by image key in
 * imagePool, while bufferPool marks keys whose load has started so a key is not requested again
 * while pending. A finished load triggers a redraw so rows take the bitmap from the pool.
 */
package com.norlavex.android.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norlavex.android.R;
import com.norlavex.android.system.object.MessageChannelObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChannelListAdapter extends BaseAdapter
{
    private LayoutInflater create_inflate;
    private Context ct;

    private List<MessageChannelObject> channels = new ArrayList<>();
    private Map<String, Bitmap> imagePool = new HashMap<>();
    /**
     * Keys whose load has started and has not failed or been cancelled; a key also stays here
     * after success, but imagePool is checked first so it is not consulted again.
     */
    private Map<String, Boolean> bufferPool = new HashMap<>();

    public ChannelListAdapter(Context context)
    {
        create_inflate = LayoutInflater.from(context);
        ct = context;
    }

    public void update(List<MessageChannelObject> chs)
    {
        // The list is kept by reference and sorted in place, so the caller's list is reordered
        // too.
        channels = chs;

        Collections.sort(channels, new Comparator<MessageChannelObject>()
        {
            @Override
            public int compare(MessageChannelObject c1, MessageChannelObject c2)
            {
                int result = 0;
                // Channels with a last message (id not -1) come before those without, then lower
                // status first, then newest time first. Ids -1 and 7 give 1, putting the -1
                // channel after; statuses 2 and 1 give 1, putting status 1 first; equal status
                // with times 10:00 and 11:00 gives d2.compareTo(d1) = 1, putting 11:00 first.
                if (c1.lastMsg.id != -1 || c2.lastMsg.id != -1)
                {
                    if (c1.lastMsg.id == -1)
                    {
                        result = 1;
                    }
                    else if (c2.lastMsg.id == -1)
                    {
                        result = -1;
                    }
                    else if (c1.lastMsg.status != c2.lastMsg.status)
                    {
                        result = c1.lastMsg.status - c2.lastMsg.status;
                    }
                    else
                    {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        // A time that fails to parse leaves result 0, so the pair counts as equal.
                        try
                        {
                            Date d1 = df.parse(c1.lastMsg.time);
                            Date d2 = df.parse(c2.lastMsg.time);
                            result = d2.compareTo(d1);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
                return result;
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ViewHolder holder;
        // A new row inflates the layout once and stores its child views in a ViewHolder tag;
        // recycled rows reuse those lookups.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_message_channel, null);
            holder.sender = (TextView) convertView.findViewById(R.id.message_channel_listitem_sender);
            holder.lastMsg = (TextView) convertView.findViewById(R.id.message_channel_listitem_lastmsg);
            holder.lastMsgTime = (TextView) convertView.findViewById(R.id.message_channel_listitem_lastmsg_time);
            holder.photo = (ImageView) convertView.findViewById(R.id.message_channel_listitem_photo);
            holder.unread = (ImageView) convertView.findViewById(R.id.message_channel_listitem_unread);
            convertView.setTag(holder);
        }
        else {

            holder = (ViewHolder) convertView.getTag();
        }

        final MessageChannelObject channel = channels.get(position);

        final String imageKey = channel.sender.image;
        // Three cases: a cached bitmap is shown directly; a non-empty key with no load pending
        // starts one; anything else, including empty keys and loads still in flight, gets the
        // default group or user image by sender type.
        if (imageKey.length() > 0 && imagePool.containsKey(imageKey)) {

            holder.photo.setImageBitmap(imagePool.get(imageKey));
        }
        else if (imageKey.length() > 0 && !bufferPool.containsKey(imageKey)) {

            bufferPool.put(imageKey, true);
            // The URL joins the API root, the image load path, the key and the thumbnail suffix,
            // all from string resources.
            String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) + imageKey + ct.getString(R.string.api_system_image_thumb);
            // displayImage also puts the result into this row's view; the listener fills the pools
            // for later rows with the same key.
            ImageLoader.getInstance().displayImage(url, holder.photo, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Removing the key lets the next getView for it start a new load.
                    bufferPool.remove(imageKey);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    bufferPool.remove(imageKey);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imagePool.put(imageKey, loadedImage);
                    // Redraws so each row with this key takes the bitmap from imagePool instead of
                    // the default image.
                    notifyDataSetChanged();
                }
            });
        }
        else {

            holder.photo.setImageResource(channel.sender.type.equals("cr") ? R.mipmap.default_group : R.mipmap.default_user);
        }

        // Rows whose sender type is "cr" prefix the last message with its own sender's topic and a
        // colon string.
        String prefix = channel.sender.type.equals("cr") ? (channel.lastMsg.sender.topic + ct.getString(R.string.app_colon)) : "";

        // Product-type messages are checked before images, and only plain text goes through emoji
        // parsing, which also gets the TextView's line height.
        if (ChannelRoomMsgParser.parseSelfTypeMsg(channel.lastMsg.content).length() > 0) {

            holder.lastMsg.setText(prefix + ct.getString(R.string.message_type_product));
        }
        else if (ChannelRoomMsgParser.parseImageMsg(channel.lastMsg.content).length() > 0) {

            holder.lastMsg.setText(prefix + ct.getString(R.string.message_type_image));
        }
        else
        {
            SpannableString ss = ChannelRoomMsgParser.parseEmojiinMsg(ct, prefix + channel.lastMsg.content, holder.lastMsg.getLineHeight());
            holder.lastMsg.setText(ss);
        }

        holder.sender.setText(channel.sender.topic);
        holder.lastMsgTime.setText(ChannelRoomMsgParser.parseSentDate(ct, channel.lastMsg.time));

        // The unread marker is shown only while the sender's unread flag is set.
        holder.unread.setVisibility(channel.sender.unread ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class ViewHolder
    {
        private TextView sender;
        private TextView lastMsg;
        private TextView lastMsgTime;
        private ImageView photo;
        private ImageView unread;
    }

    /**
     * Returns the channel object itself, whereas getItem returns the position.
     */
    public MessageChannelObject getReceiver(int position)
    {
        return channels.get(position);
    }

    @Override
    public int getCount()
    {
        return channels.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
}
