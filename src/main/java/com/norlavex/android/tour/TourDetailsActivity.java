/*
 * Shows one tour's details, either the live tour or a stored snapshot of it, chosen by whether the
 * launching intent carries a snapshot_id above -1. onCreate reads the user id and the tour or
 * snapshot id, builds the header, tab bar and four-page pager, then loads cached JSON from
 * TourDbHandler. If that cache has no update date, it posts a request; onTaskCompleted stores the
 * reply and reloads it through the same cache path. Decoded data reaches the tab fragments through
 * a handshake: fillDataIntoView sets dataReady and feeds the tabs already marked ready, while
 * onViewLoadingCompleted marks a tab ready and feeds it if data already exists, so each tab gets
 * the data whichever side finishes first.
 */
package com.norlavex.android.tour;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norlavex.android.R;
import com.norlavex.android.account.LoginActivity;
import com.norlavex.android.main.MainSearchActivity;
import com.norlavex.android.message.ChannelRoomActivity;
import com.norlavex.android.system.database.AccountDbHandler;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.database.TourDbHandler;
import com.norlavex.android.system.library.interfaces.FragmentInterface;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.ProductDecoder;
import com.norlavex.android.system.object.TourDetailsObject;
import com.norlavex.android.system.object.TourSnapshotObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.SocialShare;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Implements Network.AsyncNetworkTaskInterface to receive HTTP replies in onTaskCompleted, and
 * FragmentInterface so the tab fragments can report in onViewLoadingCompleted that their views
 * exist.
 */
public class TourDetailsActivity extends FragmentActivity implements Network.AsyncNetworkTaskInterface, FragmentInterface
{
	/**
	 * -1 means no logged-in user; the favorite button checks for this value and sends the user to
	 * login instead of changing favorites.
	 */
	private int selfID=-1;

	private ImageButton btnReturn;
	private ImageButton btnRefresh;
	private ImageButton btnFavorite;
	private ImageButton btnShare;

	private LinearLayout btnSharePanel;
	private LinearLayout btnShareWechat;
	private LinearLayout btnShareMomentos;
	private LinearLayout btnShareSina;
	private LinearLayout btnShareQQ;

	private LinearLayout panelActionBar;


	private Button btnContactAgent;

	/**
	 * Both ids come from intent extras and default to -1; a snapshotID above -1 switches the
	 * screen into snapshot mode: action bar hidden, snapshot cache and snapshot request used
	 * instead of the tour ones.
	 */
	private int tourID = -1;
	private int snapshotID = -1;
	/**
	 * Set by fillDataIntoView; tells onViewLoadingCompleted whether a tab that just finished
	 * inflating can be given data at once.
	 */
	private boolean dataReady = false;

	private TextView tvTitle;
	private TextView tvTourName;
	private TextView tvTourNumDays;
	private TextView tvTourProvider;
	private TextView tvLastUpdate;

	/**
	 * Starts as an empty object so listeners that read it before any data loads have an object to
	 * dereference; replaced wholesale on each decode.
	 */
	private TourDetailsObject tourDetailsObject=new TourDetailsObject();

	private ViewPagerAdapter mViewPagerAdapter;
	private ViewPager mViewPager;

	/**
	 * Default instances; onCreate swaps in any fragments the fragment manager restored, so these
	 * fields and the pager always refer to the same live tabs.
	 */
	private TourIntroFragment mFragment1=new TourIntroFragment ();
	private TourItineraryFragment mFragment2=new TourItineraryFragment();
	private TourPriceFragment mFragment3=new TourPriceFragment();
	private TourTermsFragment mFragment4=new TourTermsFragment();

	/**
	 * Set per tab by onViewLoadingCompleted; fillDataIntoView only calls setData on ready tabs
	 * because a fragment's setData uses its list adapter, which exists only after its onCreateView
	 * has run.
	 */
	private  boolean tab1Ready=false;
	private  boolean tab2Ready=false;
	private  boolean tab3Ready=false;
	private  boolean tab4Ready=false;

	public static final int TAB_INDEX_INTRO = 0;
	public static final int TAB_INDEX_SCHEDULE = 1;
	public static final int TAB_INDEX_PRICE = 2;
	public static final int TAB_INDEX_TERMS = 3;

	private static final int TAB_INDEX_COUNT = 4;

	private TextView[] tvTabs = new TextView[TAB_INDEX_COUNT];

	private LinearLayout[] layoutTabs = new LinearLayout[TAB_INDEX_COUNT];

	private int curTabIndex = TAB_INDEX_INTRO;

	/**
	 * True until the first time a data load finds an empty cache and starts a request; once false,
	 * the next load displays whatever the cache holds, so an empty reply cannot trigger an endless
	 * fetch loop.
	 */
	private boolean firstFetchFlag=true;

	/**
	 * Request code shared by the favorite and contact-agent login prompts; onActivityResult reacts
	 * only to this code.
	 */
	private int INTENT_LOGIN = 1001;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Tabs restored by the fragment manager replace the default instances.
		Fragment restored = findPagerFragment(TAB_INDEX_INTRO);
		if (restored != null) {mFragment1 = (TourIntroFragment) restored;}
		restored = findPagerFragment(TAB_INDEX_SCHEDULE);
		if (restored != null) {mFragment2 = (TourItineraryFragment) restored;}
		restored = findPagerFragment(TAB_INDEX_PRICE);
		if (restored != null) {mFragment3 = (TourPriceFragment) restored;}
		restored = findPagerFragment(TAB_INDEX_TERMS);
		if (restored != null) {mFragment4 = (TourTermsFragment) restored;}
		// The stored user id is read as a string; an empty value is mapped to "-1" below so
		// parseInt yields the logged-out value rather than failing on "".
		String tempID = getApplicationContext().getSharedPreferences("tt_account", 0).getString("tt_account_userid","-1");
		if (tempID.length() <= 0)
		{
			tempID = "-1";
		}
		selfID = Integer.parseInt(tempID);
		
		tourID = getIntent().getIntExtra("tour_id",-1);
		snapshotID =  getIntent().getIntExtra("snapshot_id",-1);
		// requestWindowFeature has to be called before setContentView, or the platform rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tour_details);
		// View setup precedes data loading because initiateSnapshotData and initiateTourData write
		// straight into tvLastUpdate and the header views.
		initiateViewComponents();
		setUpTabBar();
		setUpViewPager();
		if(snapshotID > -1)
		{
			initiateSnapshotData();
		}
		else
		{
			initiateTourData();
		}
	}

	private Fragment findPagerFragment(int position) {
		// Builds the tag FragmentPagerAdapter gives its fragments, "android:switcher:" + pager
		// view id + ":" + position; it matches only while the pager id and tab positions stay the
		// same.
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tour_details_pager + ":" + position);
	}

	private void initiateViewComponents() {
		tvLastUpdate = (TextView) findViewById(R.id.tour_details_last_update);

		btnReturn = (ImageButton) findViewById(R.id.tour_details_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		btnRefresh = (ImageButton) findViewById(R.id.tour_details_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refresh always goes to the network, skipping the cache check; the reply is
				// stored and then shown through the usual cache path.
				if (snapshotID>-1) {fetchSnapshotDetails();}
				else {fetchTourDetails();}
			}
		});


		panelActionBar = (LinearLayout) findViewById(R.id.tour_details_action_bar);
		btnFavorite = (ImageButton) findViewById(R.id.tour_details_favorite);
		// The initial icon reflects the local favorites store for this user; only the favored
		// state changes the icon, so the layout's icon stands for not favored.
		AccountDbHandler db=new AccountDbHandler(selfID);
		if (db.checkFavorite(this,tourID,AccountDbHandler.FAVORITE_TYPE_TOUR))
		{
			btnFavorite.setImageResource(R.mipmap.menu_favored);
		}

		btnFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (selfID==-1)
				{
					String message = getString(R.string.tour_details_favor_login);
					MyToast.showToastMessage(getApplicationContext(),message, Toast.LENGTH_SHORT);
					Intent intent = new Intent(TourDetailsActivity.this, LoginActivity.class);
					startActivityForResult(intent, INTENT_LOGIN);
				}
				else {
					AccountDbHandler db=new AccountDbHandler(selfID);
					// Toggles using the current stored state rather than the icon, so repeated
					// taps alternate add and remove even if the icon were stale.
					if (db.checkFavorite(TourDetailsActivity.this,tourID, AccountDbHandler.FAVORITE_TYPE_TOUR))
					{
						db.removeFavorite(TourDetailsActivity.this,tourID, AccountDbHandler.FAVORITE_TYPE_TOUR);
						String message = getString(R.string.tour_details_favored_cancel);
						btnFavorite.setImageResource(R.mipmap.menu_favor);
						MyToast.showToastMessageCustomize(getApplicationContext(), message, MyToast.TYPE_1);
					} else {
						db.addFavorite(TourDetailsActivity.this, tourID, AccountDbHandler.FAVORITE_TYPE_TOUR);
						btnFavorite.setImageResource(R.mipmap.menu_favored);
						String message = getString(R.string.tour_details_favored);
						MyToast.showToastMessageCustomize(getApplicationContext(), message, MyToast.TYPE_1);
					}
				}
			}
		});

		btnSharePanel = (LinearLayout) findViewById(R.id.share_panel);
		btnShare = (ImageButton) findViewById(R.id.tour_details_share);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Anything other than VISIBLE counts as hidden, so the first tap shows the panel;
				// each animation runs 400 ms before the visibility flip takes effect on layout.
				if (btnSharePanel.getVisibility() != View.VISIBLE) {
					YoYo.with(Techniques.FadeInUp)
							.duration(400)
							.playOn(btnSharePanel);
					btnSharePanel.setVisibility(View.VISIBLE);
				} else {
					YoYo.with(Techniques.FadeOutDown)
							.duration(400)
							.playOn(btnSharePanel);
					btnSharePanel.setVisibility(View.GONE);
				}
			}
		});
		btnShareWechat = (LinearLayout) findViewById(R.id.share_panel_wechat);
		btnShareWechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The SocialShare target passed to shareProduct picks the share channel.
				SocialShare.shareProduct(TourDetailsActivity.this,tourDetailsObject.name ,SocialShare.SHARE_WECHAT);
			}
		});
		btnShareMomentos = (LinearLayout) findViewById(R.id.share_panel_momento);
		btnShareMomentos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SocialShare.shareProduct(TourDetailsActivity.this,tourDetailsObject.name ,SocialShare.SHARE_CIRCLE);
			}
		});
		btnShareSina = (LinearLayout) findViewById(R.id.share_panel_sina);
		btnShareSina.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SocialShare.shareProduct(TourDetailsActivity.this,tourDetailsObject.name ,SocialShare.SHARE_SINA);
			}
		});
		btnShareQQ = (LinearLayout) findViewById(R.id.share_panel_qq);
		btnShareQQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SocialShare.shareProduct(TourDetailsActivity.this,tourDetailsObject.name ,SocialShare.SHARE_QQ);
			}
		});


		btnContactAgent = (Button) findViewById(R.id.tour_details_order_btn);
		btnContactAgent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				contactAgent();
			}
		});


		tvTitle = (TextView) findViewById(R.id.tour_details_title);
		// Snapshot mode hides the favorite/share/contact bar and retitles the screen; the extra
		// action panel appears only when the caller passed snapshot_action.
		if(snapshotID > -1)
		{
			panelActionBar.setVisibility(View.GONE);
			tvTitle.setText(getString(R.string.tour_details_snapshot_title));
			if (getIntent().hasExtra("snapshot_action"))
			{
				LinearLayout panelSnapshotAction = (LinearLayout) findViewById(R.id.tour_details_snapshot_action_panel);
				panelSnapshotAction.setVisibility(View.VISIBLE);
				Button actionBtn = (Button) findViewById(R.id.tour_details_snapshot_action);
				actionBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Returns the launching intent itself as the result, with snapshot_version
						// set to the snapshot_action value, so the caller gets back its own extras
						// plus the chosen action.
						Intent intent = getIntent();
						intent.putExtra("snapshot_version", getIntent().getStringExtra("snapshot_action"));
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}
		tvTourName = (TextView) findViewById(R.id.tour_details_name);
		tvTourNumDays = (TextView) findViewById(R.id.tour_details_days);
		tvTourProvider = (TextView) findViewById(R.id.tour_details_provider);
		tvTourProvider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the provider opens the search screen in agent mode for this tour's
				// agent; it reads tourDetailsObject.agent, which is filled by decoding.
				Intent intent = new Intent(TourDetailsActivity.this,MainSearchActivity.class);
				intent.putExtra("mode", MainSearchActivity.MODE.AGENT);
				intent.putExtra("agent_name",tourDetailsObject.agent.name);
				intent.putExtra("agent_id",tourDetailsObject.agent.id);
				startActivity(intent);
			}
		});
	}

	private void initiateSnapshotData() {
		TourDbHandler db = new TourDbHandler();
		Pair<String, String> data = db.loadSnapshotDetails(TourDetailsActivity.this, snapshotID);
		// Shows the cache when it has an update date, or unconditionally once a fetch has been
		// tried. Example: first open with no cache gives an empty date and firstFetchFlag true, so
		// a fetch starts; the reply is cached, this runs again with the flag false, and the data
		// is shown.
		if (data.second.length() > 0 || !firstFetchFlag) {
			tvLastUpdate.setText(getString(R.string.app_last_update) +  Tool.parseUpdateDate(TourDetailsActivity.this,data.second));
			tvLastUpdate.setVisibility(View.VISIBLE);
			try {
				JSONParser parser = new JSONParser();
				// The snapshot record is raw JSON; any parse or decode exception is only printed,
				// leaving the views as they were while the last-update line is already shown.
				JSONObject ss = (org.json.simple.JSONObject) parser.parse(data.first);
				TourSnapshotObject snapshot = ProductDecoder.decodeTourSnapshot(ss);
				// Only the tour inside the snapshot is displayed, so the tabs work the same in
				// both modes.
				tourDetailsObject = snapshot.tour;
				fillDataIntoView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			firstFetchFlag = false;
			fetchSnapshotDetails();
		}
	}

	private void initiateTourData() {
		TourDbHandler db = new TourDbHandler();
		Pair<String, String> data = db.loadTourDetails(TourDetailsActivity.this, tourID);
		if (data.second.length() > 0 || !firstFetchFlag) {
			tvLastUpdate.setText(getString(R.string.app_last_update) + Tool.parseUpdateDate(TourDetailsActivity.this,data.second));
			tvLastUpdate.setVisibility(View.VISIBLE);
			tourDetailsObject = ProductDecoder.decodeTourDetails(data.first);
			fillDataIntoView();
		} else {
			firstFetchFlag = false;
			fetchTourDetails();
		}
	}

	private void fillDataIntoView()
    {
		// Flag is set before the tabs are fed so that a tab finishing later in
		// onViewLoadingCompleted also receives this object.
		dataReady=true;
		tvTourName.setText(tourDetailsObject.name);
		tvTourNumDays.setText(tourDetailsObject.numDays + getString(R.string.tour_details_days));
		// A day count of 0 hides the days label instead of showing "0" plus the suffix.
		tvTourNumDays.setVisibility(tourDetailsObject.numDays==0? View.GONE :View.VISIBLE);
		tvTourProvider.setText(tourDetailsObject.agent.name);

		if (tab1Ready) {mFragment1.setData(tourDetailsObject);}
		if (tab2Ready) {mFragment2.setData(tourDetailsObject);}
		if (tab3Ready) {mFragment3.setData(tourDetailsObject);}
		if (tab4Ready) {mFragment4.setData(tourDetailsObject);}

    }

	private void setUpTabBar()
	{
		layoutTabs[TAB_INDEX_INTRO] = (LinearLayout) findViewById(R.id.tour_details_tab1);
		layoutTabs[TAB_INDEX_SCHEDULE] = (LinearLayout) findViewById(R.id.tour_details_tab2);
		layoutTabs[TAB_INDEX_PRICE] = (LinearLayout) findViewById(R.id.tour_details_tab3);
		layoutTabs[TAB_INDEX_TERMS] = (LinearLayout) findViewById(R.id.tour_details_tab4);

		tvTabs[TAB_INDEX_INTRO] = (TextView) findViewById(R.id.tour_details_tab1_text);
		tvTabs[TAB_INDEX_SCHEDULE] = (TextView) findViewById(R.id.tour_details_tab2_text);
		tvTabs[TAB_INDEX_PRICE] = (TextView) findViewById(R.id.tour_details_tab3_text);
		tvTabs[TAB_INDEX_TERMS] = (TextView) findViewById(R.id.tour_details_tab4_text);

		// The index is copied into a final local because the anonymous listener must capture a
		// fixed value per tab.
		for (int i = 0; i < tvTabs.length; i++) {
			final int tabIndex = i;
			layoutTabs[tabIndex].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only moves the pager; the tab recoloring happens in onPageSelected, so taps
					// and swipes share one path.
					mViewPager.setCurrentItem(tabIndex);
				}
			});
		}
	}

	private void setUpViewPager() {
		mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.tour_details_pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			// Keeps the tab bar in step with the pager for both swipes and tab taps.
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the
				// corresponding tab.
				selectTab(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				default:
				}
			}
		});
	}

	public void onActivityResult(int REQUEST_CODE, int RESULTS_CODE, Intent intent)
	{
		// Only the login request is handled; on success selfID is refreshed so the next favorite
		// tap works without reopening the screen.
		if(REQUEST_CODE == INTENT_LOGIN)
		{
			if (RESULTS_CODE== Activity.RESULT_OK) {
				String tempID = getApplicationContext().getSharedPreferences("tt_account", 0).getString("tt_account_userid","-1");
				if (tempID.length() <= 0)
				{
					tempID = "-1";
				}
				selfID = Integer.parseInt(tempID);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	public void selectTab(int position) {
		// Grays the previously selected tab before recoloring the new one; curTabIndex starts at
		// the intro tab, which the layout is expected to show as selected.
		tvTabs[curTabIndex].setTextColor(getResources().getColor(R.color.tab_gray));
		curTabIndex = position;
		tvTabs[curTabIndex].setTextColor(getResources().getColor(R.color.tab_orange));
	}

	/**
	 * Opens a channel room of type "cr", titled with the tour name, using the channel id and code
	 * from the contact-agent reply.
	 */
	private void enterMessageCR(int channel, String code)
	{
		Intent intent = new Intent(this, ChannelRoomActivity.class);
		intent.putExtra("channel_id",channel);
		intent.putExtra("channel_topic",tourDetailsObject.name);
		intent.putExtra("channel_type","cr");
		intent.putExtra("channel_code",code);
		startActivity(intent);
	}


	private void contactAgent()
	{
		// Requires both a user id and a token, a stricter login test than the selfID check used
		// for favorites.
		SharedPreferences sp=this.getSharedPreferences("tt_account", 0);
		String userid=sp.getString("tt_account_userid", "");
		String token=sp.getString("tt_account_token", "");

		if (userid==null || token== null || userid.length()==0 || token.length()==0)
		{
			String message = getString(R.string.tour_details_not_login);
			MyToast.showToastMessage(getApplicationContext(),message, Toast.LENGTH_SHORT);
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent,INTENT_LOGIN);
		}
		else {
			String url = getString(R.string.sys_api_root) + getString(R.string.api_product_request);
			JSONObject postData = new JSONObject();
			postData.put("product", tourID);
			// The identify string "contactAgent" must match the branch in onTaskCompleted, as must
			// "fetchTourDetails" and "fetchSnapshot" below.
			HttpPostRequest request = new HttpPostRequest(this, "contactAgent", true, this, url, postData, getString(R.string.msg_request));
			request.execute();
		}
	}

	private void fetchTourDetails()
	{
		String url = getString(R.string.sys_api_root) + getString(R.string.api_tour_details);
		// Request timestamp in compact yyyyMMddHHmmss form, taken from the device clock in its
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String dt = sdf.format(new Date());
		JSONObject postData = new JSONObject();
		postData.put("id", tourID);
		postData.put("dt", dt);
		postData.put("offset", 0);
		HttpPostRequest request = new HttpPostRequest(this, "fetchTourDetails",false, this, url, postData, getString(R.string.msg_request));
		request.execute();
	}

	private void fetchSnapshotDetails()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String dt = sdf.format(new Date());
		String url = getString(R.string.sys_api_root) + getString(R.string.api_product_snapshot);
		JSONObject postData = new JSONObject();
		postData.put("dt", dt);
		postData.put("id", snapshotID);
		HttpPostRequest request = new HttpPostRequest(this, "fetchSnapshot", false, this, url, postData, getString(R.string.msg_request));
		request.execute();
	}

	public void onTaskCompleted(String identify, JSONObject json)
	{
		// A reply carrying "error" is shown as a toast from its "msg" field and stops there,
		// whichever request it answers.
		if (json.containsKey("error"))
		{
			String message = json.get("msg").toString();
			MyToast.showToastMessage(getApplicationContext(), message, Toast.LENGTH_SHORT);
		}
		else if(identify.equals("fetchTourDetails"))
		{
			if(json.containsKey("msgCode"))
			{
				// Only msgCode "0" counts as success; any other code, or a missing one, is dropped
				// without feedback.
				if (json.get("msgCode").toString().equals("0"))
				{
					String data = json.get("msgDesc").toString();
					TourDbHandler db = new TourDbHandler();
					// The cache is stamped with local time in yyyy-MM-dd HH:mm:ss form; that stamp
					// becomes the last-update line and the non-empty date that lets
					// initiateTourData display the data.
					String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					db.insertTourDetails(this, tourID, data, update_dt);
					initiateTourData();
				}
			}
		}
		else if (identify.equals("fetchSnapshot"))
		{
			if(json.containsKey("msgCode"))
			{
				if (json.get("msgCode").toString().equals("0"))
				{
					String data = json.get("msgDesc").toString();
					TourDbHandler db = new TourDbHandler();
					String update_dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
					db.insertSnapShotDetails(this, snapshotID, data, update_dt);
					initiateSnapshotData();
				}
			}
		}
		else if(identify.equals("contactAgent"))
		{
			if(json.containsKey("msgCode") )
			{
				if (json.get("msgCode").toString().equals("0"))
				{
					// On success msgDesc is a JSON object holding the channel id and its access
					// code; a non-numeric channel makes parseInt throw.
					int channelID = Integer.parseInt(((JSONObject) json.get("msgDesc")).get("channel").toString());
					String code = ((JSONObject) json.get("msgDesc")).get("code").toString();
					// The user id is read again into a local that shadows the field, so the
					// channel is stored under the account currently saved in preferences.
					String tempID = this.getSharedPreferences("tt_account", 0).getString("tt_account_userid","-1");
					if (tempID.length() <= 0)
					{
						tempID = "-1";
					}
					int selfID = Integer.parseInt(tempID);
					MessageDbHandler db = new MessageDbHandler(selfID);
					// The channel is recorded locally before the room opens, so the room can find
					// it under this user.
					db.insertCRChannel(this, channelID, tourDetailsObject.name, code);
					enterMessageCR(channelID, code);
				}
			}
		}
	}

	/**
	 * Hands the pager the four fragments held by the activity; FragmentPagerAdapter calls getItem
	 * only when no fragment with that position's tag exists yet.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			switch (position) {
				case TAB_INDEX_INTRO:
					fragment = mFragment1;
					break;
				case TAB_INDEX_SCHEDULE:
					fragment = mFragment2;
					break;
				case TAB_INDEX_PRICE:
					fragment = mFragment3;
					break;
				case TAB_INDEX_TERMS:
					fragment = mFragment4;
					break;
				default:
					// Positions beyond the four tabs are a programming error; getCount keeps the
					// pager from asking for them.
					throw new IllegalStateException("No fragment at position " + position);
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return TAB_INDEX_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from the tab bar's text views, so setUpTabBar must have run; positions
			// outside the four tabs return null.
			String tabLabel = null;
			switch (position) {
				case TAB_INDEX_INTRO:
					tabLabel = tvTabs[TAB_INDEX_INTRO].getText().toString();
					break;
				case TAB_INDEX_SCHEDULE:
					tabLabel = tvTabs[TAB_INDEX_SCHEDULE].getText().toString();
					break;
				case TAB_INDEX_PRICE:
					tabLabel = tvTabs[TAB_INDEX_PRICE].getText().toString();
					break;
				case TAB_INDEX_TERMS:
					tabLabel = tvTabs[TAB_INDEX_TERMS].getText().toString();
					break;
			}
			return tabLabel;
		}
	}

	@Override
	public void onViewLoadingCompleted(int src)
	{
		// Called by a tab once its view and list adapter exist; marks it ready so later
		// fillDataIntoView calls reach it.
		switch (src)
		{
			case TAB_INDEX_INTRO:
				tab1Ready=true;
				break;
			case TAB_INDEX_SCHEDULE:
				tab2Ready=true;
				break;
			case TAB_INDEX_PRICE:
				tab3Ready=true;
				break;
			case TAB_INDEX_TERMS:
				tab4Ready=true;
				break;
		}
		// If data arrived before this tab's view, it is fed now, completing the handshake with
		// fillDataIntoView.
		if (dataReady)
		{
			switch (src)
			{
				case TAB_INDEX_INTRO:
					mFragment1.setData(tourDetailsObject);
					break;
				case TAB_INDEX_SCHEDULE:
					mFragment2.setData(tourDetailsObject);
					break;
				case TAB_INDEX_PRICE:
					mFragment3.setData(tourDetailsObject);
					break;
				case TAB_INDEX_TERMS:
					mFragment4.setData(tourDetailsObject);
					break;
			}
		}
	}
}
