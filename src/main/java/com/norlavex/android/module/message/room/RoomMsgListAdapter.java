/*
 * Binds a room's messages to list rows, choosing a sent or received layout by whether the sender
 * is the current account, and filling each row as text, image or product card by what
 * RoomMsgParser finds in the content. Avatars and image thumbnails are requested through
 * ImageLoader once per name and kept in imagePool, with bufferPool tracking loads in flight. Taps
 * open the full image or the product snapshot, and long presses open a quick-action bar to view,
 * copy or delete, where delete goes through MessageDbHandler before the list changes. insert
 * merges incoming messages in ascending id order, skipping ids already added through insertSelf.
 */
package com.norlavex.android.module.message.room;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.MessageEntity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.system.activity.FullImageActivity;
import com.norlavex.android.system.library.actionbar.ActionItem;
import com.norlavex.android.system.library.actionbar.QuickAction;
import com.norlavex.android.system.library.view.RoundAngleImageView;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RoomMsgListAdapter extends BaseAdapter {

    /**
     * Content kinds returned by getMsgType; they are independent of the two row layouts below.
     */
    public static final int TYPE_TEXT       = 0;
    public static final int TYPE_IMAGE      = 1;
    public static final int TYPE_PRODUCT    = 2;

    /**
     * Row layouts returned by getItemViewType; LAYOUT_COUNT has to stay equal to the number of
     * these values because the list recycles rows per layout index.
     */
    public static final int LAYOUT_SEND     = 0;
    public static final int LAYOUT_RECEIVE  = 1;

    /**
     * Action ids for the quick-action bar, matched in its item click listener.
     */
    private static final int ID_VIEW        = 1;
    private static final int ID_COPY        = 2;
    private static final int ID_DELETE      = 3;

    public static final int LAYOUT_COUNT    = 2;

    private RoomActivity ct;
    private LayoutInflater create_inflate;
    private List<MessageEntity> messages;
    private TTAccount account;
    /**
     * Static, so it holds the bar most recently built by any adapter instance; each long press
     * replaces it.
     */
    private static QuickAction quickAction;
    /**
     * Ids of messages added locally by insertSelf. Both insert methods skip these ids, so with 42
     * recorded here an incoming message with id 42 is not listed a second time.
     */
    private List<Integer> justSentMessages;
    private MessageDbHandler db;
    /**
     * While false, getView starts no new message-image loads and shows the default picture
     * instead; avatar loads are not affected.
     */
    private boolean asyncTaskFlag = true;

    /**
     * Decoded bitmaps keyed by image name. bufferPool marks names whose load has already started
     * so that each name is requested only once; a failed or cancelled load unmarks its name.
     */
    private Map<String, Bitmap> imagePool = new HashMap<String, Bitmap>();
    private Map<String, Boolean> bufferPool = new HashMap<String, Boolean>();

    public RoomMsgListAdapter(RoomActivity context, List<MessageEntity> msg) {
        create_inflate = LayoutInflater.from(context);
        ct = context;
        messages = msg;
        account = TTAccount.getInstance(context);
        justSentMessages = new ArrayList<Integer>();
        // Message records are deleted through this handler, opened for the current account's id.
        db = new MessageDbHandler(account.getID());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MessageEntity msg = messages.get(position);
        ViewHolder holder = null;
        switch (getItemViewType(position)) {
            case LAYOUT_SEND:
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = create_inflate.inflate(R.layout.listitem_message_s, null);
                    holder.container = (LinearLayout) convertView.findViewById(R.id.message_s_listitem_container);
                    holder.content = (LinearLayout) convertView.findViewById(R.id.message_s_listitem_content);
                    holder.photo = (ImageView) convertView.findViewById(R.id.message_s_listitem_photo);
                    holder.nickname = (TextView) convertView.findViewById(R.id.message_s_listitem_nickname);
                    holder.time = (TextView) convertView.findViewById(R.id.message_s_listitem_time);

                    holder.contentText = (TextView) convertView.findViewById(R.id.msgitem_text_content);
                    holder.contentImage = (ImageView) convertView.findViewById(R.id.msgitem_image_pic);
                    holder.contentProductContainer = (FrameLayout) convertView.findViewById(R.id.msgitem_product_container);
                    holder.contentProductImage = (RoundAngleImageView) convertView.findViewById(R.id.msgitem_product_image);
                    holder.contentProductTitle = (TextView) convertView.findViewById(R.id.msgitem_product_title);
                    holder.contentProductDesc = (TextView) convertView.findViewById(R.id.msgitem_product_desc);
                    
                    // Sent rows hide the nickname; received rows keep it visible.
                    holder.nickname.setVisibility(View.GONE);
                    
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder) convertView.getTag();
                    holder.contentText = (TextView) convertView.findViewById(R.id.msgitem_text_content);
                }
                break;
            case LAYOUT_RECEIVE:
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = create_inflate.inflate(R.layout.listitem_message_r, null);
                    holder.container = (LinearLayout) convertView.findViewById(R.id.message_r_listitem_container);
                    holder.content = (LinearLayout) convertView.findViewById(R.id.message_r_listitem_content);
                    holder.photo = (ImageView) convertView.findViewById(R.id.message_r_listitem_photo);
                    holder.nickname = (TextView) convertView.findViewById(R.id.message_r_listitem_nickname);
                    holder.time = (TextView) convertView.findViewById(R.id.message_r_listitem_time);

                    holder.contentText = (TextView) convertView.findViewById(R.id.msgitem_text_content);
                    holder.contentImage = (ImageView) convertView.findViewById(R.id.msgitem_image_pic);
                    holder.contentProductContainer = (FrameLayout) convertView.findViewById(R.id.msgitem_product_container);
                    holder.contentProductImage = (RoundAngleImageView) convertView.findViewById(R.id.msgitem_product_image);
                    holder.contentProductTitle = (TextView) convertView.findViewById(R.id.msgitem_product_title);
                    holder.contentProductDesc = (TextView) convertView.findViewById(R.id.msgitem_product_desc);
                    
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder) convertView.getTag();
                    holder.contentText = (TextView) convertView.findViewById(R.id.msgitem_text_content);
                }
                break;
        }
        
        // The nickname field shows the sender's topic as it is.
        holder.nickname.setText(msg.sender.topic);
        holder.time.setText(RoomMsgParser.parseSentDate(ct, msg.time));
        
        final String imageKey = msg.sender.image;
        // An empty image name shows the bundled default avatar without any network request.
        if(imageKey.length() <= 0){
        	holder.photo.setImageResource(R.mipmap.default_user);
		}else if(imagePool.containsKey(imageKey)){
            holder.photo.setImageBitmap(imagePool.get(imageKey));
        }else{
            // If a load for this name is already in flight, nothing new starts and the view is
            // left as it is.
            if(!bufferPool.containsKey(imageKey)){
                bufferPool.put(imageKey, true);
        		String url = HttpRequestHelper.genImageThumbURL(ct, imageKey);
				ImageLoader.getInstance().displayImage(url, holder.photo, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Unmarking the name lets a later getView try this avatar again.
						bufferPool.remove(imageKey);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						bufferPool.remove(imageKey);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imagePool.put(imageKey, loadedImage);
						// Refreshing the list lets rows that skipped the load, because the name
						// was already in bufferPool, bind again and show the cached avatar.
						notifyDataSetChanged();
					}
				});
            }
        }

        switch (getMsgType(position)){
            case TYPE_TEXT:
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentImage.setVisibility(View.GONE);
                holder.contentProductContainer.setVisibility(View.GONE);
                holder.contentText.setText(RoomMsgParser.parseEmojiinMsg(ct, msg.content, holder.contentText.getLineHeight()));
                break;

            case TYPE_IMAGE:
                holder.contentText.setVisibility(View.GONE);
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.contentProductContainer.setVisibility(View.GONE);
                final String pic = RoomMsgParser.parseImageMsg(msg.content);
                if(imagePool.containsKey(pic)){
                    holder.contentImage.setImageBitmap(imagePool.get(pic));
                }else{
                    // The default picture is shown when loading is disabled or when a load for
                    // this name is already in flight.
                    if(asyncTaskFlag && !bufferPool.containsKey(pic)){
                        bufferPool.put(pic, true);
                        String url = HttpRequestHelper.genImageThumbURL(ct, pic);
                        ImageLoader.getInstance().displayImage(url, holder.contentImage, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                bufferPool.remove(pic);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                bufferPool.remove(pic);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Thumbnails wider than 300 pixels are passed to
                                // Tool.getResizedBitmap with 200 before caching, so a 640-wide
                                // bitmap is resized while a 300-wide one is stored as it is. No
                                // list refresh follows here, so the cached bitmap appears the next
                                // time the row is bound.
                                imagePool.put(pic, (loadedImage.getWidth()>300)
                                        ? Tool.getResizedBitmap(loadedImage, 200) : loadedImage);
                            }
                        });
                    }else{
                        holder.contentImage.setImageResource(R.mipmap.app_image_default);
                    }
                }
                break;

            case TYPE_PRODUCT:
                holder.contentText.setVisibility(View.GONE);
                holder.contentImage.setVisibility(View.GONE);
                holder.contentProductContainer.setVisibility(View.VISIBLE);
                // The product JSON is read as content.product.name for the title and
                // content.snapshot.c_time for the description.
                String parsedProduct = RoomMsgParser.parseSelfTypeMsg(msg.content);
                try{
                    JSONParser parser=new JSONParser();
                    JSONObject jobj=(JSONObject)parser.parse(parsedProduct);
                    JSONObject content = (JSONObject)jobj.get("content");
                    JSONObject product = (JSONObject)content.get("product");
                    JSONObject snapshot = (JSONObject)content.get("snapshot");
                    holder.contentProductTitle.setText(product.get("name").toString());
                    holder.contentProductDesc.setText(snapshot.get("c_time").toString());
                }catch (Exception e){
                    // If the product JSON cannot be parsed, or the content, product or snapshot
                    // objects are missing, the product card is shown empty.
                    holder.contentProductTitle.setText("");
                    holder.contentProductDesc.setText("");
                }

                break;
        }
        
        // The listener is set on every bind, so a recycled row always acts on the message at its
        // current position; text messages have no tap action.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (getMsgType(position)){
                    case TYPE_IMAGE:
                        String pic = RoomMsgParser.parseImageMsg(msg.content);
                        String url = HttpRequestHelper.genImageURL(ct, pic);
                        Intent intent = new Intent(ct, FullImageActivity.class);
                        intent.putExtra("image_url", url);
                        ct.startActivity(intent);
                        break;

                    case TYPE_PRODUCT:
                        try {
                            String parsedProduct = RoomMsgParser.parseSelfTypeMsg(msg.content);
                            JSONParser parser = new JSONParser();
                            JSONObject jobj = (JSONObject) parser.parse(parsedProduct);
                            JSONObject content = (JSONObject) jobj.get("content");
                            JSONObject product = (JSONObject) content.get("product");
                            JSONObject snapshot = (JSONObject) content.get("snapshot");
                            Intent snapshotIntent = new Intent(ct, TourDetailsActivity.class);
                            // The snapshot id must parse as an int; a parse failure or a missing
                            // key is caught and only logged, so no screen opens.
                            snapshotIntent.putExtra("snapshot_id",
                                    Integer.parseInt(snapshot.get("id").toString()));
                            snapshotIntent.putExtra("snapshot_action", product.get("name").toString()
                                    + " " + snapshot.get("c_time").toString());
                            // Started for result so RoomActivity receives the outcome under
                            // CHANNEL_VIEW_SNAPSHOT.
                            ct.startActivityForResult(snapshotIntent, RoomActivity.CHANNEL_VIEW_SNAPSHOT);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        
        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View view) {
                // Content without an image name, product messages included, gets the text bar,
                // which has no View entry.
                String pic = RoomMsgParser.parseImageMsg(msg.content);
                if(pic.length()>0){
                    RoomMsgListAdapter.this.initiateQuickActionBar(view, position, "image");
                }else{
                    RoomMsgListAdapter.this.initiateQuickActionBar(view, position, "text");
                }
                // Returning true consumes the long press.
                return true;
            }
        });
        
        return convertView;
    }

    private void initiateQuickActionBar(View view, final int target, String type){
        quickAction = new QuickAction(ct, 0);
        // Only the "text" type leaves out View; copy and delete are always offered.
        if(!type.equals("text")) {
            quickAction.addActionItem(new ActionItem(ID_VIEW, ct
                    .getString(R.string.message_channel_room_actionbar_view)));
        }
        quickAction.addActionItem(new ActionItem(ID_COPY, ct
                .getString(R.string.message_channel_room_actionbar_copy)));
        quickAction.addActionItem(new ActionItem(ID_DELETE, ct
                .getString(R.string.message_channel_room_actionbar_delete)));
        
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if(actionId == ID_VIEW){
                    String pic = RoomMsgParser.parseImageMsg(messages.get(target).content);
                    if(pic.length()>0){
                        String url = HttpRequestHelper.genImageURL(ct, pic);
                        Intent intent = new Intent(ct, FullImageActivity.class);
                        intent.putExtra("image_url", url);
                        ct.startActivity(intent);
                    }
                }else if(actionId == ID_COPY){
                    // Copies the content string as stored, not the text rendered in the row.
                    Tool.setClipboard(ct, messages.get(target).content);
                    String message = ct.getString(R.string.message_channel_room_actionbar_copied);
                    MyToast.showToastMessage(ct.getApplicationContext(), message, Toast.LENGTH_SHORT);
                }else if(actionId == ID_DELETE){
                    // The list entry is removed only if the database delete reports success, so
                    // list and store stay in step. target is the position captured when the bar
                    // was built.
                    if(db.deleteMessageRecord(ct, messages.get(target))){
                        messages.remove(target);
                        RoomMsgListAdapter.this.notifyDataSetChanged();
                    }
                }
            }
        });
        
        quickAction.show(view);
    }

    /**
     * Caches a row's child views in the row's tag so reused rows skip the view lookups.
     */
    static class ViewHolder {
        private TextView nickname, time;
        private RoundAngleImageView contentProductImage;
        private TextView contentProductTitle, contentProductDesc;
        private TextView contentText;
        private ImageView photo, contentImage;
        private LinearLayout container, content;
        private FrameLayout contentProductContainer;
    }

    /**
     * Appends every message whose id is not in justSentMessages, then sorts the whole list
     * ascending by id and refreshes once. With justSentMessages holding 42 and incoming ids 41, 42
     * and 43, only 41 and 43 are added.
     */
    public void insert( List<MessageEntity> msgs) {
        for (int i = 0; i < msgs.size(); i++) {
            if(justSentMessages.contains(msgs.get(i).id)){
                // Do nothing
            }else {
                messages.add(msgs.get(i));
            }
        }
        Collections.sort(messages, new Comparator<MessageEntity>() {
            public int compare(MessageEntity c1, MessageEntity c2) {
                return c1.id - c2.id;
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Single-message form; a skipped message causes no sort and no refresh.
     */
    public void insert( MessageEntity msg) {
        if(justSentMessages.contains(msg.id)){
            // Do nothing
        }else {
            messages.add(msg);
            Collections.sort(messages, new Comparator<MessageEntity>() {
                public int compare(MessageEntity c1, MessageEntity c2) {
                    return c1.id - c2.id;
                }
            });
            notifyDataSetChanged();
        }
    }

    /**
     * Appends at the end without sorting and records the id, so later insert calls skip any
     * message carrying it.
     */
    public void insertSelf( MessageEntity msg) {
        messages.add(msg);
        justSentMessages.add(msg.id);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the MessageEntity; the message has to be read
        // from the list passed to the constructor.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return LAYOUT_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions fall back to BaseAdapter's default type.
        if (messages == null || position >= messages.size()) {
            return super.getItemViewType(position);
        }
        MessageEntity msg = messages.get(position);
        // Messages from the logged-in account use the send layout, and all others use the receive
        // layout.
        return (msg.sender.id == account.getID()) ? LAYOUT_SEND : LAYOUT_RECEIVE;
    }

    public int getMsgType(int position) {
        if (messages == null || position >= messages.size()) {
            return super.getItemViewType(position);
        }
        MessageEntity msg = messages.get(position);
        // Product is checked before image, so content both parsers accept is shown as a product,
        // and content neither accepts is shown as text.
        String parsedProduct = RoomMsgParser.parseSelfTypeMsg(msg.content);
        String pic = RoomMsgParser.parseImageMsg(msg.content);
        return (parsedProduct.length()>0) ? TYPE_PRODUCT
                : (pic.length()>0) ? TYPE_IMAGE : TYPE_TEXT;
    }

    /**
     * Re-enabling does not rebind rows; rows showing the default picture start their load at their
     * next getView.
     */
    public void enableAsyncTask(){
        asyncTaskFlag = true;
    }

    public void disableAsyncTask(){
        asyncTaskFlag = false;
    }
}
