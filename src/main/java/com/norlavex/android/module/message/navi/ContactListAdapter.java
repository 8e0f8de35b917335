/*
 * Shows contacts in rows, ordered by the first letter of each topic's pinyin initials. A letter
 * header appears on the first row of each letter group, and each row has an avatar and the topic.
 * update sorts the given list in place and redraws. Avatars use the same two maps as the channel
 * adapter: imagePool holds loaded bitmaps and bufferPool holds keys whose load is running. A
 * finished load triggers a redraw that reads from imagePool. getItem returns the entity, and
 * ContactFragment uses it to build its letter index.
 */
package com.norlavex.android.module.message.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannorix.alib.utils.PinYin;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.service.network.HttpRequestHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends BaseAdapter
{
    private LayoutInflater create_inflate;
    private Context ct;

    private List<ChannelInfoEntity> contacts = new ArrayList<>();
    private Map<String, Bitmap> imagePool = new HashMap<>();
    private Map<String, Boolean> bufferPool = new HashMap<>();

    public ContactListAdapter(Context context)
    {
        this.create_inflate = LayoutInflater.from(context);
        this.ct = context;
    }

    public void update(List<ChannelInfoEntity> cs)
    {
        contacts = cs;
        // Only the first lowercase pinyin initial is compared. Collections.sort is stable, so
        // contacts with the same initial keep the order they arrived in.
        Collections.sort(contacts, new Comparator<ChannelInfoEntity>()
        {
            @Override
            public int compare(ChannelInfoEntity c1, ChannelInfoEntity c2)
            {
                String t1 = PinYin.getPinYinHeadChar(c1.topic).substring(0, 1).toLowerCase();
                String t2 = PinYin.getPinYinHeadChar(c2.topic).substring(0, 1).toLowerCase();
                return t1.compareTo(t2);
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_message_contact, null);

            holder.letter = (TextView) convertView.findViewById(R.id.message_contact_listitem_letter);
            holder.info = (TextView) convertView.findViewById(R.id.message_contact_listitem_info);
            holder.photo = (ImageView) convertView.findViewById(R.id.message_contact_listitem_photo);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        final ChannelInfoEntity user = contacts.get(position);

        /* letter */
        String curLetter = PinYin.getPinYinHeadChar(contacts.get(position).topic).substring(0, 1);
        // The letter header is shown on row 0 and on any row whose initial differs from the
        // previous row's. Initials a, a, b show headers on rows 0 and 2 only.
        if (position == 0 || ! curLetter.equals(PinYin.getPinYinHeadChar(contacts.get(position - 1).topic.substring(0, 1))))
        {
            holder.letter.setText(curLetter.toUpperCase());
            holder.letter.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.letter.setVisibility(View.GONE);
        }

        /* photo */
        final String imageKey = user.image;
        // Same three avatar cases as the channel adapter, except the fallback is always the
        // default user icon.
        if (imageKey.length() > 0 && imagePool.containsKey(imageKey))
        {
            holder.photo.setImageBitmap(imagePool.get(imageKey));
        }
        else if (imageKey.length() > 0 && !bufferPool.containsKey(imageKey))
        {
            // The key is marked before the load starts, so other rows with the same key wait
            // instead of requesting it again.
            bufferPool.put(imageKey, true);
            String url = HttpRequestHelper.genImageThumbURL(ct, imageKey);
            ImageLoader.getInstance().displayImage(url, holder.photo, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // Clearing the mark after a failure allows a retry on a later getView.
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
                    // The cached bitmap is shown through the first branch on the redraw that
                    // follows.
                    imagePool.put(imageKey, loadedImage);
                    notifyDataSetChanged();
                }
            });
        }
        else
        {
            holder.photo.setImageResource(R.mipmap.default_user);
        }

        /* info */
        holder.info.setText(user.topic);

        return convertView;
    }

    public ChannelInfoEntity getContact(int position)
    {
        return contacts.get(position);
    }

    @Override
    public int getCount()
    {
        return contacts.size();
    }

    @Override
    public ChannelInfoEntity getItem(int position)
    {
        // Unlike ChannelListAdapter.getItem, this returns the ChannelInfoEntity itself.
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    static class ViewHolder
    {
        private TextView letter;
        private TextView info;
        private ImageView photo;
    }
}
