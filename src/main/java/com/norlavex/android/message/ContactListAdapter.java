/*
 * Supplies contact rows, each showing the topic, a photo, and a letter header when the row starts
 * a new pinyin initial. update sorts the list before notifying, and getView relies on that order
 * to place headers. Photos load through Universal Image Loader once per image key. bufferPool
 * marks keys loading or loaded, and imagePool caches the bitmaps, after which the list is redrawn.
 */
package com.norlavex.android.message;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.norlavex.android.system.object.MessageSenderObject;
import com.norlavex.android.system.tool.PinYin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends BaseAdapter {

    private LayoutInflater 						create_inflate;
    private Context		 						ct;
    private List<MessageSenderObject> 			contacts			= new ArrayList<MessageSenderObject>();
    /**
     * Never cleared, so loaded bitmaps stay for the adapter's lifetime.
     */
    private Map<String, Bitmap>					imagePool			= new HashMap<String, Bitmap>();
	/**
	 * A key here is loading or loaded. It is removed on failure or cancel so a later getView
	 * retries the load.
	 */
	private Map<String, Boolean>				bufferPool			= new HashMap<String, Boolean>();
    
    public ContactListAdapter(Context context) {
    	create_inflate		= LayoutInflater.from(context);
    	ct					= context;
    }
    
    /**
     * Collections.sort sorts the caller's list in place and is stable. It compares only the
     * lowercased first pinyin letter of each topic, so contacts with the same initial keep their
     * incoming order.
     */
    public void update(List<MessageSenderObject> cs) {
    	contacts = cs;
		Collections.sort(contacts, new Comparator<MessageSenderObject>() {
			@Override
			public int compare(MessageSenderObject c1, MessageSenderObject c2) {
				String t1	= PinYin.getPinYinHeadChar(c1.topic).substring(0, 1).toLowerCase();
				String t2	= PinYin.getPinYinHeadChar(c2.topic).substring(0, 1).toLowerCase();
				return t1.compareTo(t2);
			}
		});
		notifyDataSetChanged();
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
		ViewHolder holder;
        if (convertView == null) {
			holder 				= new ViewHolder();
            convertView 		= create_inflate.inflate(R.layout.listitem_message_contact, null);
			holder.letter 		= (TextView)convertView.findViewById(R.id.message_contact_listitem_letter);
			holder.info 		= (TextView)convertView.findViewById(R.id.message_contact_listitem_info);
			holder.photo 		= (ImageView)convertView.findViewById(R.id.message_contact_listitem_photo);
            convertView.setTag(holder);
        } else {
        	holder 				= (ViewHolder)convertView.getTag();
        }
        MessageSenderObject user	= contacts.get(position);
		String curLetter 	= PinYin.getPinYinHeadChar(contacts.get(position).topic).substring(0,1); 
        // A header shows at position 0 or when the initial differs from the previous row's. For
        // example, "An", "Bo", "Bu" show A, B and no header.
        if (position == 0 || !curLetter.equals(PinYin.getPinYinHeadChar(contacts.get(position-1).topic.substring(0,1)))) {
        	holder.letter.setText(curLetter.toUpperCase());
			holder.letter.setVisibility(View.VISIBLE);
        } else {
        	holder.letter.setVisibility(View.GONE);
        }
        String 	imageKey 			= user.image;
        // A cached bitmap is used directly, and a new non-empty key starts a load into this row.
        // An empty key, or a key already loading, shows the default image.
        if (imageKey.length() > 0 && imagePool.containsKey(imageKey)) {
        	holder.photo.setImageBitmap(imagePool.get(imageKey));
        }
        else if (imageKey.length() > 0 && !bufferPool.containsKey(imageKey)) {
        	bufferPool.put(imageKey, true);
    		String 	url 		= ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) + imageKey + ct.getString(R.string.api_system_image_thumb);
    		ImageLoader.getInstance().displayImage(url, holder.photo, new SimpleImageLoadingListener() {
    			@Override
    			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    				bufferPool.remove(imageKey);
    			}

    			@Override
    			public void onLoadingCancelled(String imageUri, View view) {
    				bufferPool.remove(imageKey);
    			}

    			@Override
    			public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
    				imagePool.put(imageKey, loadedImage);
    				// Rows that showed the default image while loading pick up the cached bitmap
    				// on redraw.
    				notifyDataSetChanged();
    			}
    		});
        }
        else {
        	holder.photo.setImageResource(R.mipmap.default_user);
        } 
        holder.info.setText(user.topic);
		return convertView;
    }

	public MessageSenderObject getContact(int position) {
		return contacts.get(position);
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public MessageSenderObject getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the item id.
		return position;
	}

	static class ViewHolder {
		private TextView info;
		private TextView letter;
		private ImageView photo;
	}
	
}
