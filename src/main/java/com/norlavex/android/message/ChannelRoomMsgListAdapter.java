/*
 * Binds chat message records to list rows, picking a sent or received row layout by comparing the
 * sender id with selfID. It picks a text, image or product body by parsing the message content.
 * Avatar and picture bitmaps are cached in imagePool under their image key. bufferPool marks keys
 * whose download is in progress, so each key is fetched at most once at a time. Messages the user
 * sends go in through insertSelf, which records their ids so that insert later skips the same
 * records when they come back from elsewhere. A tap opens the full image or the product snapshot,
 * and a long press offers view, copy and delete, where delete removes the record from the database
 * before removing it from the list.
 */
package com.norlavex.android.message;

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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.norlavex.android.R;
import com.norlavex.android.system.activity.FullImageActivity;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.library.actionbar.ActionItem;
import com.norlavex.android.system.library.actionbar.QuickAction;
import com.norlavex.android.system.library.view.RoundAngleImageView;
import com.norlavex.android.system.object.MessageRecordObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;
import com.norlavex.android.tour.TourDetailsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ChannelRoomMsgListAdapter extends BaseAdapter {
	/**
	 * Row layout kinds returned by getItemViewType; getViewTypeCount reports LAYOUT_COUNT, so
	 * these must stay within 0 and 1.
	 */
	public static final int LAYOUT_SEND = 0;
	public static final int LAYOUT_RECEIVE = 1;
	public static final int LAYOUT_COUNT = 2;

	/**
	 * Body kinds returned by getMsgType, kept apart from the layout kinds; a row of either layout
	 * can show any of the three bodies.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_PRODUCT = 2;

	private ChannelRoomActivity ct;
	private MessageDbHandler db;
	private LayoutInflater create_inflate;
	private List<MessageRecordObject> messages;
	/**
	 * Ids added through insertSelf; both insert methods drop incoming records whose id is listed
	 * here.
	 */
	private List<Integer> justSentMessages;
	private int selfID = -1;
	/**
	 * Gates only chat picture downloads; avatar downloads ignore it.
	 */
	private boolean asyncTaskFlag = true;
	/**
	 * Shared by avatars and message pictures, keyed by the image key, and never cleared by this
	 * class.
	 */
	private Map<String, Bitmap> imagePool = new HashMap<String, Bitmap>();
	private Map<String, Boolean> bufferPool = new HashMap<String, Boolean>();

	private static final int ID_VIEW = 1;
	private static final int ID_COPY = 2;
	private static final int ID_DELETE = 3;

	/**
	 * Static, so each long press replaces the bar built by the previous one.
	 */
	private static QuickAction quickAction;

	public ChannelRoomMsgListAdapter(ChannelRoomActivity context, List<MessageRecordObject> messages, int selfID) {
		create_inflate = LayoutInflater.from(context);
		this.ct = context;
		this.messages = messages;
		this.selfID = selfID;
		this.justSentMessages = new ArrayList<Integer>();

		db = new MessageDbHandler(selfID);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MessageRecordObject msg = messages.get(position);
		ViewHolder holder = null;

		// The list recycles a convertView only into a row of the same view type, so a reused
		// view's tag holds the holder of that layout.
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

				// Only received rows show the sender's topic as a name.
				holder.nickname.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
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
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.contentText = (TextView) convertView.findViewById(R.id.msgitem_text_content);
			}
			break;
		}

		// The sender's topic is shown as it is.
		holder.nickname.setText(msg.sender.topic);
		holder.time.setText(ChannelRoomMsgParser.parseSentDate(ct, msg.time));

		final String imageKey = msg.sender.image;
		// An empty image key gets the built-in default avatar and no download.
		if (imageKey.length() <= 0) {
			holder.photo.setImageResource(R.mipmap.default_user);
		} else {
			if (imagePool.containsKey(imageKey)) {
				holder.photo.setImageBitmap(imagePool.get(imageKey));
			} else {
				// Once a load has started the key stays in bufferPool until it fails or is
				// cancelled, so only then is it requested again.
				if (!bufferPool.containsKey(imageKey)) {
					bufferPool.put(imageKey, true);
					// The URL is the API root, then the image-load path, then the key, then the
					// thumbnail suffix.
					String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) + imageKey + ct.getString(R.string.api_system_image_thumb);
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
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							imagePool.put(imageKey, loadedImage);
							// Redrawing the list lets every row with this avatar key pick the
							// bitmap from the pool on its next bind.
							ChannelRoomMsgListAdapter.this.notifyDataSetChanged();
						}
					});

				}
			}
		}

		// content handling
		switch (getMsgType(position)) {
		case TYPE_TEXT:
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentImage.setVisibility(View.GONE);
			holder.contentProductContainer.setVisibility(View.GONE);
			holder.contentText.setText(ChannelRoomMsgParser.parseEmojiinMsg(ct, msg.content, holder.contentText.getLineHeight()));

			break;
		case TYPE_IMAGE:
			holder.contentText.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.VISIBLE);
			holder.contentProductContainer.setVisibility(View.GONE);

			final String pic = ChannelRoomMsgParser.parseImageMsg(msg.content);
			if (imagePool.containsKey(pic)) {
				holder.contentImage.setImageBitmap(imagePool.get(pic));
			} else {
				// While loads are disabled, or while this picture is already downloading, the row
				// shows the default image. This also stops a recycled row from keeping another
				// message's picture.
				if (asyncTaskFlag && !bufferPool.containsKey(pic)) {
					bufferPool.put(pic, true);
					String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) + pic + ct.getString(R.string.api_system_image_thumb);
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
							// Only bitmaps wider than 300 pixels are passed to
							// Tool.getResizedBitmap with 200; a 640-pixel-wide picture is resized,
							// a 300-wide one is stored as is. No redraw is requested, so rows use
							// the cached bitmap only when they are next bound.
							imagePool.put(pic, (loadedImage.getWidth() > 300 ? Tool.getResizedBitmap(loadedImage, 200) : loadedImage));
						}
					});
				} else {
					holder.contentImage.setImageResource(R.mipmap.app_image_default);
				}
			}

			break;
		case TYPE_PRODUCT:
			holder.contentText.setVisibility(View.GONE);
			holder.contentImage.setVisibility(View.GONE);
			holder.contentProductContainer.setVisibility(View.VISIBLE);

			// The product body is JSON whose "content" object holds "product" and "snapshot". The
			// title is product.name and the description is snapshot.c_time.
			String parsedProduct = ChannelRoomMsgParser.parseSelfTypeMsg(msg.content);
			try {
				JSONParser parser = new JSONParser();
				JSONObject decoded = (JSONObject) parser.parse(parsedProduct);
				decoded = (JSONObject) decoded.get("content");
				JSONObject product = (JSONObject) decoded.get("product");
				JSONObject snapshot = (JSONObject) decoded.get("snapshot");
				holder.contentProductTitle.setText(product.get("name").toString());
				holder.contentProductDesc.setText(snapshot.get("c_time").toString());
			} catch (Exception e) {
				// Any parse or lookup failure leaves the product texts empty.
				holder.contentProductTitle.setText("");
				holder.contentProductDesc.setText("");
			}
			break;

		}

		// click to expand
		holder.container.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping a text message does nothing; only image and product messages react.
				switch (getMsgType(position)) {
				case TYPE_IMAGE:
					String pic = ChannelRoomMsgParser.parseImageMsg(msg.content);
					// The full-size URL leaves off the thumbnail suffix used for the list.
					String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) + pic;
					Intent intent = new Intent(ct, FullImageActivity.class);
					intent.putExtra("image_url", url);
					ct.startActivity(intent);
					break;
				case TYPE_PRODUCT:
					try {
						String parsedProduct = ChannelRoomMsgParser.parseSelfTypeMsg(msg.content);
						JSONParser parser = new JSONParser();
						JSONObject decoded = (JSONObject) parser.parse(parsedProduct);
						decoded = (JSONObject) decoded.get("content");
						JSONObject product = (JSONObject) decoded.get("product");
						JSONObject snapshot = (JSONObject) decoded.get("snapshot");
						
						Intent _intent = new Intent(ct, TourDetailsActivity.class);
						// The snapshot id must parse as an int. Any failure in the parse chain
						// only prints the stack trace and opens nothing.
						_intent.putExtra("snapshot_id", Integer.parseInt(snapshot.get("id").toString()));
						_intent.putExtra("snapshot_action", product.get("name").toString() + " " + snapshot.get("c_time").toString());
						// CHANNEL_VIEW_SNAPSHOT is the request code the hosting activity receives
						// back from the tour details screen.
						ct.startActivityForResult(_intent, ChannelRoomActivity.CHANNEL_VIEW_SNAPSHOT);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;
				}
			}
		});

		// long press to action bar
		holder.container.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The menu is chosen only by whether the content yields an image key, not by
				// getMsgType.
				String pic = ChannelRoomMsgParser.parseImageMsg(msg.content);
				if (pic.length() > 0) {
					initiateQuickActionBar(v, position, "image");
				} else {
					initiateQuickActionBar(v, position, "text");
				}
				// Returning true consumes the long press.
				return true;
			}
		});

		return convertView;
	}

	/**
	 * target is the row position captured when the row was bound, and the message is looked up by
	 * it again when an item is tapped. The View item is added for every type except "text".
	 */
	private void initiateQuickActionBar(View v, final int target, String type) {
		quickAction = new QuickAction(ct, 0);

		if (!type.equals("text"))
			quickAction.addActionItem(new ActionItem(ID_VIEW, ct.getString(R.string.message_channel_room_actionbar_view)));
		quickAction.addActionItem(new ActionItem(ID_COPY, ct.getString(R.string.message_channel_room_actionbar_copy)));
		quickAction.addActionItem(new ActionItem(ID_DELETE, ct.getString(R.string.message_channel_room_actionbar_delete)));

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == ID_VIEW) {
					// VIEW
					String pic = ChannelRoomMsgParser.parseImageMsg(messages.get(target).content);
					if (pic.length() > 0) {
						String url = ct.getString(R.string.sys_api_root) + ct.getString(R.string.api_system_image_load) + pic;
						Intent intent = new Intent(ct, FullImageActivity.class);
						intent.putExtra("image_url", url);
						ct.startActivity(intent);
					}
				} else if (actionId == ID_COPY) {
					// COPY
					Tool.setClipboard(ct, messages.get(target).content);
					String message = ct.getString(R.string.message_channel_room_actionbar_copied);
					MyToast.showToastMessage(ct.getApplicationContext(), message, Toast.LENGTH_SHORT);
				} else if (actionId == ID_DELETE) {
					// DELETE
					if (db.deleteMessageRecord(ct, messages.get(target))) {
						messages.remove(target);
						ChannelRoomMsgListAdapter.this.notifyDataSetChanged();
					}
				}
			}
		});

		quickAction.show(v);
	}

	/**
	 * Only ids recorded by insertSelf are filtered out. Other records are appended even if the
	 * same id is already in the list. The whole list is then sorted by ascending id; for example
	 * [1, 4] plus incoming 5 and 3 becomes [1, 3, 4, 5].
	 */
	public void insert(List<MessageRecordObject> msgs) {
		for (int i = 0; i < msgs.size(); i++) {
			if (!justSentMessages.contains(msgs.get(i).id))
				messages.add(msgs.get(i));
		}

		Collections.sort(messages, new Comparator<MessageRecordObject>() {
			public int compare(MessageRecordObject c1, MessageRecordObject c2) {
				// xxx.compareTo(xxx) = 0 means c1=c2; > 0 means c1>c2; <0 means c1<c2
				return c1.id - c2.id;
			}
		});

		this.notifyDataSetChanged();

	}

	/**
	 * Unlike the list version, this sorts and redraws only when the record was actually added.
	 */
	public void insert(MessageRecordObject msg) {
		if (!justSentMessages.contains(msg.id)) {
			messages.add(msg);

			Collections.sort(messages, new Comparator<MessageRecordObject>() {
				public int compare(MessageRecordObject c1, MessageRecordObject c2) {
					// xxx.compareTo(xxx) = 0 means c1=c2; > 0 means c1>c2; <0 means c1<c2
					return c1.id - c2.id;
				}
			});

			this.notifyDataSetChanged();
		}

	}

	/**
	 * Appends without sorting, so a sent message stays at the end until a later insert sorts the
	 * list. Its id is recorded so the same record arriving again is ignored.
	 */
	public void insertSelf(MessageRecordObject msg) {
		messages.add(msg);
		justSentMessages.add(msg.id);
		this.notifyDataSetChanged();
	}

	/**
	 * Product is tested before image, so content that parses as both counts as a product. A
	 * position outside the list falls back to BaseAdapter's view type, 0, which equals TYPE_TEXT.
	 */
	public int getMsgType(int position) {
		if (messages != null && position < messages.size()) {
			MessageRecordObject msg = messages.get(position);
			String parsedProduct = ChannelRoomMsgParser.parseSelfTypeMsg(msg.content);
			String pic = ChannelRoomMsgParser.parseImageMsg(msg.content);
			if (parsedProduct.length() > 0) {
				return TYPE_PRODUCT;
			} else if (pic.length() > 0) {
				return TYPE_IMAGE;
			} else {
				return TYPE_TEXT;
			}
		} else {
			return super.getItemViewType(position);
		}
	}

	/**
	 * Re-allows picture downloads; rows already bound keep their placeholder until they are bound
	 * again.
	 */
	public void enableAsyncTask() {
		asyncTaskFlag = true;
	}

	/**
	 * Stops new picture downloads from being started in getView; downloads already started still
	 * finish and fill the pool.
	 */
	public void disableAsyncTask() {
		asyncTaskFlag = false;
	}

	@Override
	public int getCount() {
		return this.messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the message record.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// A message whose sender id equals selfID uses the sent layout; every other sender uses
		// the received layout.
		if (messages != null && position < messages.size()) {
			MessageRecordObject msg = messages.get(position);
			return msg.sender.id == selfID ? LAYOUT_SEND : LAYOUT_RECEIVE;
		} else {
			return super.getItemViewType(position);
		}
	}

	@Override
	public int getViewTypeCount() {
		return LAYOUT_COUNT;
	}

	/**
	 * Cached in each row's tag so a recycled row skips the findViewById lookups, except for
	 * contentText, which getView looks up again on reuse.
	 */
	static class ViewHolder {
		private LinearLayout container;
		private LinearLayout content;
		private ImageView photo;
		private TextView nickname;
		private TextView time;

		// content
		private TextView contentText;
		private ImageView contentImage;
		private FrameLayout contentProductContainer;
		private RoundAngleImageView contentProductImage;
		private TextView contentProductTitle;
		private TextView contentProductDesc;

	}

}
