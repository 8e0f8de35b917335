/*
 * Hosts a two-page ViewPager that holds a channel list and a contact list, with tab images that
 * follow the current page, and keeps the channel data synced with the server. Two seconds after
 * creation, a runnable posted on a Handler requests the channel list and then reposts itself every
 * 60 seconds. A successful reply goes to a database task, and that task's callback refreshes both
 * fragments. While the activity is resumed, a broadcast receiver refreshes the channel fragment on
 * each incoming message. The menu button opens a menu activity whose result either starts a user
 * search or posts a request to create or join a chat room; on success the room is stored locally
 * and opened.
 */
package com.norlavex.android.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norlavex.android.R;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.database.MessageDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.network.AuthImageDownloader;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.MessageInterface;
import com.norlavex.android.system.network.MessageReceiver;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.tool.MyToast;

import java.util.List;

import org.json.simple.JSONObject;

/*****************************************************************************************
 * Bundles the tab bar with a ViewPager, which enables users to
 * switch pages by pressing tabs and swiping
 * 
 *
 ****************************************************************************************/
public class MessageMainActivity extends FragmentActivity implements Network.AsyncNetworkTaskInterface,MessageInterface, DBRequestInterface {
	/**
	 * Request codes for startActivityForResult; onActivityResult uses these values to tell the
	 * returned activities apart.
	 */
	public static final int CONTACT_CALL_MENU = 1001;
	public static final int CONTACT_ADD_NEW = 1002;
	public static final int CONTACT_ENTER_PR = 1003;

	private ViewPager mViewPager;
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Page positions are also the indices into ivTabs and layoutTabs and the positions that
	 * ViewPagerAdapter maps to fragments; TAB_INDEX_COUNT sizes both arrays and the pager.
	 */
	private static final int TAB_INDEX_PR = 0;
	private static final int TAB_INDEX_CR = 1;
	private static final int TAB_INDEX_COUNT = 2;
	/**
	 * Id of the logged-in user, read from shared preferences in onCreate and -1 when none is
	 * stored; it is passed to the database handler and the database task.
	 */
	private int selfID = -1;

	private ImageButton btnReturn,btnMenu;

	private MessageReceiver messageReceiver;

	// channel fetching task
	private Handler handler = new Handler();
	/**
	 * Kept as a field so onDestroy can remove its pending runs from the shared handler.
	 */
	private FetchChannelsTask fetchChannelTask;
	
	// FragementPagerAdapter maintain only fragment instance. While ViewPager detaches fragment view
	// it keeps fragment instance in the memory. After recreation the adapter reuses restored
	// instances, so instantiateItem stores them in these fields
	private ChannelFragment mFragment1 = new ChannelFragment();
	private ContactFragment mFragment2 = new ContactFragment();
	
	private ImageView[] ivTabs = new ImageView[TAB_INDEX_COUNT];
	private FrameLayout[] layoutTabs = new FrameLayout[TAB_INDEX_COUNT];
	/**
	 * Page whose tab image currently shows as selected; selectTab reads it to reset the old tab
	 * before overwriting it.
	 */
	private int curTabIndex = TAB_INDEX_PR;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key yields the default "-1", and an empty stored value is also replaced by
		// "-1" so parseInt never receives an empty string.
		String tempID = getSharedPreferences("tt_account",
				Context.MODE_PRIVATE).getString("tt_account_userid", "-1");
		if (tempID.length() <= 0) {
			tempID = "-1";
		}
		selfID = Integer.parseInt(tempID);

		// remove android default title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The content view must be set before the init methods below, because they look up views
		// by id; the window feature request above must come before this call.
		setContentView(R.layout.activity_message_main);

		initiateGlobalSetting();
		initiateViewComponents();
		setUpViewPager();

		// setup channel fetch task
		fetchChannelTask = new FetchChannelsTask();
		// Start fetching channel data after a short delay
		handler.postDelayed(fetchChannelTask, 2000);
	}

	private void initiateGlobalSetting(){
		// ImageLoader is a process-wide singleton, so it is configured only when not yet
		// initialised and later activities reuse that configuration.
		if(!ImageLoader.getInstance().isInited()){
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			// Images load through AuthImageDownloader on five threads at one below normal
			// priority, with a frequency-limited memory cache capped at 2,000,000 bytes and a disk
			// cache of up to 200 MiB (209,715,200 bytes) or 1000 files named by hash code.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.imageDownloader(new AuthImageDownloader(MessageMainActivity.this,1000,1000))
					.threadPoolSize(5)
					.threadPriority(Thread.NORM_PRIORITY -1)
					.defaultDisplayImageOptions(defaultOptions)
					.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1000 * 1000))
					.diskCacheSize(200 * 1024 * 1024)
					.diskCacheFileCount(1000)
					.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
					.build();

			ImageLoader.getInstance().init(config);
		}

	}

	private void initiateViewComponents(){
		btnReturn = (ImageButton)findViewById(R.id.message_main_return);
		btnReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		btnMenu = (ImageButton)findViewById(R.id.message_main_menu);
		btnMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MessageMainActivity.this,MessageMainMenuActivity.class);
				// The menu's choice comes back in onActivityResult under CONTACT_CALL_MENU.
				startActivityForResult(intent, CONTACT_CALL_MENU);
			}
		});

		layoutTabs[TAB_INDEX_PR] = (FrameLayout)findViewById(R.id.message_main_tab1);
		layoutTabs[TAB_INDEX_CR] = (FrameLayout)findViewById(R.id.message_main_tab2);
		ivTabs[TAB_INDEX_PR] = (ImageView)findViewById(R.id.message_main_tab1_iv);
		ivTabs[TAB_INDEX_CR] = (ImageView)findViewById(R.id.message_main_tab2_iv);

		// tabIndex is copied into a final local so each anonymous listener captures its own index;
		// a tap only moves the pager, and onPageSelected then updates the tab images.
		for(int i = 0; i < ivTabs.length;i++){
			final int tabIndex = i;
			layoutTabs[tabIndex].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(tabIndex);
				}
			});
		}
	}

	private void setUpViewPager(){
		// Activity requires access to the FragmentManager for instantiating fragments
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

		// setup viewpager with adapter info and indicator tab listener
		mViewPager = (ViewPager) findViewById(R.id.message_pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Runs both for swipes and for setCurrentItem calls from tab taps, so tab
				// highlighting is handled in one place.
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
					case ViewPager.SCROLL_STATE_IDLE:
						break;

					case ViewPager.SCROLL_STATE_DRAGGING:
						break;

					case ViewPager.SCROLL_STATE_SETTLING:
						break;

					default:
						break;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is created and registered on each resume and unregistered in onPause, so
		// incoming messages are handled only while the activity is in the foreground.
		messageReceiver = new MessageReceiver();
		messageReceiver.setListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.talkie.android.broadcast.action.INCOME_MESSAGE");
		registerReceiver(messageReceiver, filter);
		// Refresh the channel list
		if(mFragment1 != null){
			// Reloads the channel list each time the activity returns to the foreground.
			mFragment1.refresh();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onDestroy() {
		// Removes any pending fetch from the handler, so the runnable stops rescheduling itself
		// once the activity is destroyed.
		fetchChannelTask.disable();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == CONTACT_CALL_MENU && resultCode == Activity.RESULT_OK){
			if(data != null){
				// Without the extra the value is -1, which matches no case and is ignored.
				int action = data.getIntExtra("menu_action", -1);
				switch (action){
				case MessageMainMenuActivity.MENU_SEARCH:
					Intent intent = new Intent(MessageMainActivity.this,MessageSearchActivity.class);
					// The search activity returns RESULT_OK after adding a contact, and that
					// result triggers the contact refresh below.
					startActivityForResult(intent, CONTACT_ADD_NEW);
					break;

				case MessageMainMenuActivity.MENU_CREATE_CR:
					String topic = data.getStringExtra("create_cr_topic");
					// createCR and joinCR post asynchronously; their replies arrive in
					// onTaskCompleted.
					createCR(topic);
					break;
					
				case MessageMainMenuActivity.MENU_JOIN_CR:
					String code = data.getStringExtra("join_cr_code");
					joinCR(code);
					break;
				}
				
			}
		}
		
		if(requestCode == CONTACT_ADD_NEW && resultCode == Activity.RESULT_OK){
			// The search screen has stored a new contact locally, so the contact list is reloaded.
			mFragment2.refresh();
		}
		
		if(requestCode == CONTACT_ENTER_PR && resultCode == Activity.RESULT_OK){
			mFragment1.refresh();
		}
	}
	
	/**
	 * When new messages are received, the channel fragment is refreshed.
	 */
	@Override
	public void onReceiveMessage(int msg) {
		// The int argument is not inspected; every broadcast received triggers a refresh.
		if(mFragment1 != null){
			mFragment1.refresh();
		}
	}

	// Tab layout refresh. Unhighlight current tab and highlight newly selected
	// tab
	public void selectTab(int position) {
		// Resource names use the 1-based tab number. For example, moving from page 0 to page 1
		// first sets tab 1 to icon_msg_tab1_unselect and then tab 2 to icon_msg_tab2_selected. The
		// old tab must be reset before curTabIndex is overwritten.
		int img = getResources().getIdentifier(
				"icon_msg_tab" + (curTabIndex + 1) + "_unselect", "mipmap",
				getPackageName());
		ivTabs[curTabIndex].setImageResource(img);
		
		curTabIndex = position;
		
		img = getResources().getIdentifier(
				"icon_msg_tab" + (curTabIndex + 1) + "_selected", "mipmap",
				getPackageName());
		ivTabs[curTabIndex].setImageResource(img);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
		// The hardware menu key opens the same menu as the on-screen button; every other key gets
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			btnMenu.performClick();
			handled = true;
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
	    return handled;
	}
	
	private void createCR(String topic){
		String url = getString(R.string.sys_api_root) + getString(R.string.api_message_cr_create);						
		JSONObject postData = new JSONObject();
		postData.put("topic", topic);
		
		// The identifier strings given to HttpPostRequest ("createCR", "joinCR", "fetchChannels")
		// are the values onTaskCompleted matches on.
		HttpPostRequest request = new HttpPostRequest(this, "createCR", true, this, url,
				postData, getString(R.string.msg_request));
		request.execute();
	}

	private void joinCR(String code){
		String url = getString(R.string.sys_api_root) + getString(R.string.api_message_cr_join);						
		JSONObject postData = new JSONObject();
		postData.put("code", code);
		
		HttpPostRequest request = new HttpPostRequest(this, "joinCR", true, this, url,
				postData, getString(R.string.msg_request));
		request.execute();
	}

	private void enterCR(int ChannelID, String topic, String code){
		Intent intent = new Intent(MessageMainActivity.this,ChannelRoomActivity.class);
		intent.putExtra("channel_id", ChannelID);
		intent.putExtra("channel_topic", topic);
		// Rooms opened from this activity are marked with channel_type "cr" alongside their id,
		// topic and code.
		intent.putExtra("channel_type", "cr");
		intent.putExtra("channel_code", code);
		startActivity(intent);
	}
	
	@Override
	public void onTaskCompleted(String identify, JSONObject json) {
		// A reply that contains an error key is reported by its msg text, and no
		// identifier-specific handling runs for it.
		if (json.containsKey("error")) {
			String message = json.get("msg").toString();
			MyToast.showToastMessage(getApplicationContext(), message,
					Toast.LENGTH_LONG);
		} else {
			if (identify.equals("fetchChannels")) {
				// msgCode "0" marks success; the payload in msgDesc goes to a database task, and
				// when that task completes it calls onDBRequestTaskCompleted with identifier 2002.
				if (json.containsKey("msgCode")
						&& json.get("msgCode").toString().equals("0")) {

					// Start database task to analyze then store received
					// channel and message data in database
					MessageDbRequestTask dbTask = new MessageDbRequestTask(this,
							this, 2002,
							selfID, "");
					dbTask.setJSONData((JSONObject) json.get("msgDesc"));
					dbTask.execute();

				}
			}

			if(identify.equals("createCR")){
				if (json.containsKey("msgCode")
						&& json.get("msgCode").toString().equals("0")) {
					// The new room's id, code and topic are read from msgDesc and stored in the
					// local database before the room is opened.
					int channel = Integer.parseInt(((JSONObject)json.get("msgDesc")).get("channel").toString());
					String code = ((JSONObject)json.get("msgDesc")).get("code").toString();
					String topic = ((JSONObject)json.get("msgDesc")).get("topic").toString();
					MessageDbHandler db = new MessageDbHandler(selfID);
					db.insertCRChannel(MessageMainActivity.this, channel,topic,code);
					enterCR(channel,topic,code);
				}
			}

			if(identify.equals("joinCR")){
				if (json.containsKey("msgCode")
						&& json.get("msgCode").toString().equals("0")) {
					// Handled the same way as createCR, except that a msgCode other than "0" shows
					// a join-failed message.
					int channel = Integer.parseInt(((JSONObject)json.get("msgDesc")).get("channel").toString());
					String code = ((JSONObject)json.get("msgDesc")).get("code").toString();
					String topic = ((JSONObject)json.get("msgDesc")).get("topic").toString();
					MessageDbHandler db = new MessageDbHandler(selfID);
					db.insertCRChannel(MessageMainActivity.this, channel,topic,code);
					enterCR(channel,topic,code); 
				}else{
					String message = getString(R.string.msg_api_message_join_cr_fail);
					MyToast.showToastMessage(getApplicationContext(), message,
							Toast.LENGTH_LONG);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	// DB Task callback
	// ----------------------------------------------------------------------------------------------
	@Override
	public void onDBRequestTaskCompleted(int identify, List<?> list) {
		// 2002 is the identifier given to the database task created for the channel-fetch reply.
		if (identify == 2002) {
			// Channel data saved; refresh both tabs
			mFragment1.refresh();
			mFragment2.refresh();
		}
	}

	// -----------------------------------------
	// Channel fetch task class
	// Implements runnable class and fetches
	// channel data from the server every period
	// -------------------------------------------
	private class FetchChannelsTask implements Runnable {

		/**
		 * Interval between fetches; run multiplies it by 1000 for the handler, giving 60000 ms.
		 */
		private int period = 60; // Seconds

		@Override
		public void run() {
			// Each run posts itself again, so fetching repeats until disable removes the pending
			// post.
			fetch();
			// Set handler to run task after period from now on
			handler.postDelayed(this, period * 1000);
		}

		public void disable() {
			handler.removeCallbacks(this);
		}

		private void fetch() {
			System.out.println("------------- Channel Fetching --------");
			String url = getString(R.string.sys_api_root)
					+ getString(R.string.api_message_channel);
			// Posts an empty JSON body under the identifier fetchChannels, with an empty final
			// string where the other requests pass msg_request; the reply reaches onTaskCompleted.
			HttpPostRequest request = new HttpPostRequest(
					MessageMainActivity.this, "fetchChannels", true,
					MessageMainActivity.this, url, new JSONObject(), "");
			request.execute();
		}
	}

	// ------------------------------------------------------------
	// Custom ViewPagerAdapter class for fragment cycling
	// ------------------------------------------------------------
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt field instances; any position outside 0..TAB_INDEX_COUNT-1
			// throws.
			Fragment fragment;
			switch (position) {
			case TAB_INDEX_PR:
				fragment = mFragment1;
				break;
			case TAB_INDEX_CR:
				fragment = mFragment2;
				break;
			default:
				throw new IllegalStateException("No fragment at position "
						+ position);
			}

			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The casts assume position 0 holds a ChannelFragment and position 1 a
			// ContactFragment, matching getItem.
			Object item = super.instantiateItem(container, position);
			if (position == TAB_INDEX_PR) {
				mFragment1 = (ChannelFragment) item;
			} else if (position == TAB_INDEX_CR) {
				mFragment2 = (ContactFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			return TAB_INDEX_COUNT;
		}

	}
}
