/*
 * Turns a list of channels into rows showing sender, a preview of the last message, its time, an
 * unread marker and an avatar. update stores and sorts the list and then redraws. Avatar
 * thumbnails are fetched through Universal Image Loader and shared between rows by image key.
 * imagePool holds the bitmaps already loaded, and bufferPool marks keys whose load is still
 * running, so each key is requested once at a time. A finished load stores its bitmap and triggers
 * a redraw, and getView then takes the bitmap from imagePool.
 */
package com.norlavex.android.module.message.navi;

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
import com.norlavex.android.entity.message.ChannelEntity;
import com.norlavex.android.module.message.room.RoomMsgParser;
import com.norlavex.android.service.network.HttpRequestHelper;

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

    private List<ChannelEntity> channels = new ArrayList<>();
    private Map<String, Bitmap> imagePool = new HashMap<>();
    private Map<String, Boolean> bufferPool = new HashMap<>();

    public ChannelListAdapter(Context context)
    {
        this.create_inflate = LayoutInflater.from(context);
        this.ct = context;
    }

    public void update(List<ChannelEntity> chs)
    {
        // Stores the caller's list by reference and sorts it in place, so the caller's list is
        // reordered as well.
        channels = chs;
        Collections.sort(channels, new Comparator<ChannelEntity>()
        {
            @Override
            public int compare(ChannelEntity c1, ChannelEntity c2)
            {
                // Channels with a last message (id not -1) come before those without, and two
                // channels without one compare equal. Among the rest, a lower status comes first.
                // For equal status, the later time comes first: if c1's time is after c2's,
                // Long.compare(d2, d1) is negative and c1 sorts first. If a time fails to parse, r
                // stays 0 and the pair counts as equal.
                int r = 0;
                if (c1.lastMsg.id != -1 || c2.lastMsg.id != -1)
                {
                    if (c1.lastMsg.id == -1)
                    {
                        r = 1;
                    }
                    else if (c2.lastMsg.id == -1)
                    {
                        r = -1;
                    }
                    else
                    {
                        if (c1.lastMsg.status != c2.lastMsg.status)
                        {
                            r = c1.lastMsg.status - c2.lastMsg.status;
                        }
                        else
                        {
                            // A fixed locale keeps parsing of the numeric pattern independent of
                            // the device's default locale.
                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                            try
                            {
                                Date d1 = df.parse(c1.lastMsg.time);
                                Date d2 = df.parse(c2.lastMsg.time);
                                r = Long.compare(d2.getTime(), d1.getTime());
                            }
                            catch (Exception ignored) {}
                        }
                    }
                }
                return r;
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // A recycled row carries its ViewHolder in its tag, so the findViewById lookups happen
        // only when a row is first inflated.
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_message_channel, null);

            holder.sender = (TextView) convertView.findViewById(R.id.message_channel_listitem_sender);
            holder.lastMsg = (TextView) convertView.findViewById(R.id.message_channel_listitem_lastmsg);
            holder.lastMsgTime = (TextView) convertView.findViewById(R.id.message_channel_listitem_lastmsg_time);
            holder.photo = (ImageView) convertView.findViewById(R.id.message_channel_listitem_photo);
            holder.unread = (ImageView) convertView.findViewById(R.id.message_channel_listitem_unread);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChannelEntity channel = channels.get(position);

        final String imageKey = channel.sender.image;
        // Avatar has three cases: a cached bitmap is shown at once; a non-empty key with no load
        // running starts a load; anything else shows a default icon, group for type "cr" and user
        // otherwise. This covers an empty key and a key whose load is still running, so a second
        // row with the same pending key shows the default icon until the load finishes.
        if (imageKey.length() > 0 && imagePool.containsKey(imageKey))
        {
            holder.photo.setImageBitmap(imagePool.get(imageKey));
        }
        else if (imageKey.length() > 0 && !bufferPool.containsKey(imageKey))
        {
            // The key is marked before the load starts, so rows drawn in the meantime do not start
            // a second request for it.
            bufferPool.put(imageKey, true);
            String url = HttpRequestHelper.genImageThumbURL(ct, imageKey);
            ImageLoader.getInstance().displayImage(url, holder.photo, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // Clearing the mark after a failure lets a later getView try the same key
                    // again.
                    bufferPool.remove(imageKey);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {
                    bufferPool.remove(imageKey);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    // Caching the bitmap and redrawing lets every row with this key pick it up
                    // through the first branch.
                    imagePool.put(imageKey, loadedImage);
                    notifyDataSetChanged();
                }
            });
        }
        else
        {
            holder.photo.setImageResource(channel.sender.type.equals("cr") ? R.mipmap.default_group : R.mipmap.default_user);
        }

        // Group channels ("cr") prefix the preview with the last message's sender topic and a
        // colon.
        String prefix = "";
        if (channel.sender.type.equals("cr"))
        {
            prefix = channel.lastMsg.sender.topic + ct.getString(R.string.common_colon);
        }

        // The preview is chosen in order: product-type content shows a fixed product label, then
        // image content shows an image label, and anything else shows the text with emoji rendered
        // at the line height of the TextView.
        String productInfo = RoomMsgParser.parseSelfTypeMsg(channel.lastMsg.content);
        if (productInfo.length() > 0)
        {
            holder.lastMsg.setText(prefix + ct.getString(R.string.message_type_product));
        }
        else if (RoomMsgParser.parseImageMsg(channel.lastMsg.content).length() > 0)
        {
            holder.lastMsg.setText(prefix + ct.getString(R.string.message_type_image));
        }
        else
        {
            SpannableString ss = RoomMsgParser.parseEmojiinMsg(ct, prefix + channel.lastMsg.content, holder.lastMsg.getLineHeight());
            holder.lastMsg.setText(ss);
        }

        holder.sender.setText(channel.sender.topic);
        holder.lastMsgTime.setText(RoomMsgParser.parseSentDate(ct, channel.lastMsg.time));
        holder.unread.setVisibility(channel.sender.unread ? View.VISIBLE : View.GONE);

        return convertView;
    }

    public ChannelEntity getChannel(int position)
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
        // Returns the position itself, not the entity; getChannel is the way to get the
        // ChannelEntity for a row.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    static class ViewHolder
    {
        private ImageView photo;
        private ImageView unread;
        private TextView sender;
        private TextView lastMsg;
        private TextView lastMsgTime;
    }
}
