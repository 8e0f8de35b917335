/*
 * Search screen for tours. It runs in one of several modes, read from the "mode" intent extra, and
 * that mode decides the title, which profile panel is shown and how tours are loaded. onCreate
 * reads the mode and the logged-in user id, then builds the title bar, the search bar and the
 * first data load, in that order. SPOT, LOCATION, AGENT, THEME and MONTH load a full tour set into
 * fullTours and filter it in memory by keyword. FREE queries locations and tours by keyword and
 * keeps a search history in shared preferences. Database tasks answer through
 * onDBRequestTaskCompleted and HTTP posts through onTaskCompleted; both replace fullTours and
 * refresh the list.
 */
package com.norlavex.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.message.ChannelRoomActivity;
import com.norlavex.android.system.activity.ModalTextActivity;
import com.norlavex.android.system.database.AccountDbHandler;
import com.norlavex.android.system.database.LocationDbRequestTask;
import com.norlavex.android.system.database.MessageDbHandler;
import com.norlavex.android.system.database.TourDbHandler;
import com.norlavex.android.system.database.TourDbRequestTask;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;
import com.norlavex.android.system.library.view.DirectionAwareListView;
import com.norlavex.android.system.library.view.LabelContainerView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.network.HttpPostRequest;
import com.norlavex.android.system.network.Network;
import com.norlavex.android.system.object.LocationPickObject;
import com.norlavex.android.system.object.ThemeBasicObject;
import com.norlavex.android.system.object.TourAgentObject;
import com.norlavex.android.system.object.TourBasicObject;
import com.norlavex.android.system.tool.MyToast;
import com.norlavex.android.system.tool.Tool;
import com.norlavex.android.talkie.TalkieMainActivity;
import com.norlavex.android.tour.TourDetailsActivity;
import com.norlavex.android.tour.TourListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Implements two callbacks: database request tasks report back with a numeric identify (1002, 3000
 * to 3003), and HTTP posts report back with a string identify ("fetchAgentDetails", "initiatePR",
 * "fetchThemeProduct").
 */
public class MainSearchActivity extends Activity implements DBRequestInterface,
															Network.AsyncNetworkTaskInterface {

	/**
	 * Logged-in user id from the "tt_account" preferences; -1 means no user, and the favor button,
	 * contact button and footer hint all check for that value before acting.
	 */
	private int selfID = -1;
	
	private ImageButton btnReturn;
	private TextView tvTitle, tvTitleSub;
	
	/**
	 * Container of the history and candidate panels; the list's scroll listener hides and shows it
	 * through displayPanels.
	 */
	private LinearLayout panels;

	// Search Panel
	private LinearLayout panelHistory;
	private LabelContainerView containerHistory;
	private LinearLayout panelCandidate;
	private LabelContainerView containerCandidate;

	// Theme Panel
	private LinearLayout panelTheme;
	private ImageView imgTheme;
	
	// Agent Panel
	private LinearLayout panelAgent;
	private TextView tvAgentName, tvAgentCode, tvAgentIntro;
	private ImageButton btnAgentFavor;
	private Button btnAgentContact;

	// Search bar
	private EditText etSearchInput;
	private ImageButton ivSearchBtn;

	// Result
	private DirectionAwareListView lvResultTour;
	private TourListAdapter lvAdapterResultTour;

	
	// Data
	
	// Attribute: Search MODE
	public enum MODE { FREE, HOT, SPOT, LOCATION, AGENT, THEME, MONTH }
	/**
	 * Defaults to FREE when the launching intent carries no "mode" extra.
	 */
	private MODE searchMode = MODE.FREE;
	
	private TourDbHandler db = new TourDbHandler();
	/**
	 * Unfiltered tour set for the current mode, replaced as a whole by each load callback;
	 * search() and filterFullTours() derive the displayed list from it. In FREE mode it holds the
	 * results of the last keyword query (task 3003).
	 */
	private List<TourBasicObject> fullTours = new ArrayList<TourBasicObject>();
	
	private TourAgentObject agent = new TourAgentObject();
	/**
	 * Filled from the agent details response and used as the receiver of the PR request and as the
	 * peer of the stored channel; stays -1 until that response arrives.
	 */
	private int agentContactID = -1;
	private String agentContactName = "";
	
	private ThemeBasicObject theme = new ThemeBasicObject();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Parse MODE & Prepare Data
		if (getIntent().hasExtra("mode")) {
			// The enum travels as a Serializable extra, which is how pickAgent and pickLocation
			// put it.
			searchMode = (MODE) getIntent().getSerializableExtra("mode");
		}
		SharedPreferences sp = this.getSharedPreferences("tt_account", Context.MODE_PRIVATE);
		String tempID = sp.getString("tt_account_userid", "-1");
		// An empty stored id is mapped to "-1" because Integer.parseInt("") would throw
		// NumberFormatException.
		if (tempID.length() <= 0 ) tempID = "-1";
		selfID = Integer.parseInt(tempID);

    	// Must come before setContentView; Android rejects window features requested after content
    	// has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// The layout must be set before initiateViewComponents, since every findViewById there
    	// resolves against it.
    	this.setContentView(R.layout.activity_main_search);
    	// Initiate ViewComponent
    	initiateViewComponents();
	}


	/*================================ Initiatin Methods ====================================*/
	private void initiateViewComponents(){
				
		// Title Bar
		initiateTitleBar();

		// Search Bar
		initiateSearchBar();

		// Prepopulate Data
		prepopulateTours();
		
	}
	
	/**
	 * Sets the title and subtitle per mode. For SPOT, LOCATION, AGENT and THEME the subtitle comes
	 * from a name extra put by the launching screen. AGENT, THEME and MONTH also open their
	 * profile panel here, and THEME must load `theme` at this point because prepopulateTours reads
	 * theme.id afterwards.
	 */
	private void initiateTitleBar(){

		// Return
		btnReturn = (ImageButton)this.findViewById(R.id.main_search_return);
		btnReturn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView)this.findViewById(R.id.main_search_title);
		tvTitleSub = (TextView)this.findViewById(R.id.main_search_title_sub);
		// Initiate Title
		switch(searchMode){
		case FREE:
			tvTitle.setText(this.getString(R.string.main_search_mode_free_title));
			tvTitleSub.setText(this.getString(R.string.main_search_mode_free_sub));
			break;
		case SPOT:
			tvTitle.setText(this.getString(R.string.main_search_mode_spot_title));
			tvTitleSub.setText(this.getIntent().getStringExtra("spot_name"));
			break;
		case LOCATION:
			tvTitle.setText(this.getString(R.string.main_search_mode_location_title));
			tvTitleSub.setText(this.getIntent().getStringExtra("division_name"));
			break;
		case AGENT:
			tvTitle.setText(this.getString(R.string.main_search_mode_agent_title));
			tvTitleSub.setText(this.getIntent().getStringExtra("agent_name"));
			initiateAgentProfile();
			break;
		case THEME:
			tvTitle.setText(this.getString(R.string.main_search_mode_theme_title));
			tvTitleSub.setText(this.getIntent().getStringExtra("theme_name"));
			initiateThemeProfile();
			break;
		case MONTH:
			tvTitle.setText(this.getString(R.string.main_search_mode_theme_title));
			tvTitleSub.setText(this.getString(R.string.main_search_mode_month_title_sub));
			initiateMonthProfile();
			break;
		default:
			break;
		}
		
	}

	/**
	 * Loads the agent from the local database by the "agent_id" extra, shows the profile panel,
	 * wires the favorite toggle, then posts the details request. The intro text and the contact
	 * button's listener are set only when the "fetchAgentDetails" response reaches
	 * onTaskCompleted; before that, tapping contact does nothing.
	 */
	private void initiateAgentProfile(){
		panelAgent = (LinearLayout)this.findViewById(R.id.main_search_agent_panel);
		tvAgentName = (TextView)this.findViewById(R.id.main_search_agent_name);
		tvAgentCode = (TextView)this.findViewById(R.id.main_search_agent_code);
		tvAgentIntro = (TextView)this.findViewById(R.id.main_search_agent_intro);
		btnAgentFavor = (ImageButton)this.findViewById(R.id.main_search_agent_favor);
		btnAgentContact = (Button)this.findViewById(R.id.main_search_agent_contact);
		
		// Prepare Agent Object
		agent = this.db.loadAgentByID(this, this.getIntent().getIntExtra("agent_id", -1));
		
		// Initiate Agent Profile Panel
		panelAgent.setVisibility(View.VISIBLE);
		btnAgentFavor.setVisibility(View.VISIBLE);
		tvAgentName.setText(agent.name);
		tvAgentCode.setText(this.getString(R.string.app_bracket_pre)+agent.code+this.getString(R.string.app_bracket_post));

		// Shows the favored icon when the agent is already stored as a favorite; otherwise the
		// layout's default image stays.
		AccountDbHandler db = new AccountDbHandler(selfID);
		if (db.checkFavorite(this, agent.id, AccountDbHandler.FAVORITE_TYPE_AGENT)){
			btnAgentFavor.setImageResource(R.mipmap.menu_favored);
		}
		// Each tap re-reads the stored favorite state instead of keeping a local flag, so it
		// always flips whatever the database holds at that moment, then updates the icon and shows
		// a toast.
		btnAgentFavor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String msg = "";
				if (selfID == -1){
					msg = MainSearchActivity.this.getString(R.string.tour_details_favor_login);
    				MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);
				}else{
					AccountDbHandler db = new AccountDbHandler(selfID);    					
					if (db.checkFavorite(MainSearchActivity.this, agent.id, AccountDbHandler.FAVORITE_TYPE_AGENT)){
						db.removeFavorite(MainSearchActivity.this, agent.id, AccountDbHandler.FAVORITE_TYPE_AGENT);
	    				msg = MainSearchActivity.this.getString(R.string.tour_details_favored_cancel);
	    				btnAgentFavor.setImageResource(R.mipmap.menu_favor);
	    				MyToast.showToastMessageCustomize(getApplicationContext(), msg, MyToast.TYPE_1);
	    			}else{
	    				db.addFavorite(MainSearchActivity.this, agent.id, AccountDbHandler.FAVORITE_TYPE_AGENT);
	    				btnAgentFavor.setImageResource(R.mipmap.menu_favored);
	    				msg = MainSearchActivity.this.getString(R.string.tour_details_favored);
						MyToast.showToastMessageCustomize(getApplicationContext(), msg, MyToast.TYPE_1);
	    			}
				}
			}
		});
		
		// Prepare Agent Details
		String fetchURL = this.getString(R.string.sys_api_root) + this.getString(R.string.api_agent_details);
		// Request timestamp of 14 digits, year down to seconds, in the device's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String dt = dateFormat.format(new Date());
		JSONObject postData = new JSONObject();
		postData.put("agent", agent.id);
		postData.put("dt",dt);
		
		// The second argument is the identify string that onTaskCompleted dispatches on.
		HttpPostRequest request = new HttpPostRequest(
				this,
				"fetchAgentDetails",
				false,
				this,
				fetchURL,
				postData, 
				this.getString(R.string.msg_request));
		request.execute();

	}
	
	/**
	 * Loads the theme by the "theme_id" extra and shows its banner only when banner_key is
	 * non-empty; the URL is the API root, the image-load path, banner_cat, "/" and the key.
	 */
	private void initiateThemeProfile(){
		panelTheme = (LinearLayout)this.findViewById(R.id.main_search_theme_panel);
		imgTheme = (ImageView)this.findViewById(R.id.main_search_theme_panel_image);

		panelTheme.setVisibility(View.VISIBLE);
		
		// Prepare Theme
		theme = db.loadThemeByID(this, this.getIntent().getIntExtra("theme_id", -1));
		String imageKey = theme.banner_key;
		if (imageKey.length() > 0){
			String imageURL = this.getString(R.string.sys_api_root) + this.getString(R.string.api_system_image_load) + theme.banner_cat+"/"+imageKey;
			ImageLoader.getInstance().displayImage(imageURL, imgTheme);
		}
		
	}

	/**
	 * MONTH mode shares the theme panel but takes its banner URL from preferences instead of the
	 * database.
	 */
	private void initiateMonthProfile(){
		panelTheme = (LinearLayout)this.findViewById(R.id.main_search_theme_panel);
		imgTheme = (ImageView)this.findViewById(R.id.main_search_theme_panel_image);

		panelTheme.setVisibility(View.VISIBLE);
		
		// Initiate Image
		SharedPreferences sp = this.getSharedPreferences("tt_account", Context.MODE_PRIVATE);
		String banner = sp.getString("tt_account_recommendation_month_banner", "");
		if (banner.length() > 0 ){
			if (banner.startsWith("https")) banner="http"+banner.substring(5);
			ImageLoader.getInstance().displayImage(banner, imgTheme);
		}
		
	}

	/**
	 * Binds the panels, input, search button and result list. The text watcher behaves differently
	 * per mode: FREE only toggles the history panel while typing, and the other modes filter on
	 * every keystroke.
	 */
	private void initiateSearchBar(){
		
		// Panels
		panels = (LinearLayout)this.findViewById(R.id.main_search_panels);
		
		// History Panel
		panelHistory = (LinearLayout)this.findViewById(R.id.main_search_history_panel);
		containerHistory = (LabelContainerView)this.findViewById(R.id.main_search_history);

		// Candidate Panel
		panelCandidate = (LinearLayout)this.findViewById(R.id.main_search_candidate_panel);			
		containerCandidate = (LabelContainerView)this.findViewById(R.id.main_search_candidate);			
		
		// Input Component
		etSearchInput = (EditText)this.findViewById(R.id.main_search_input);
		TextWatcher watcher = new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// For Free Mode Only
				if ( searchMode == MODE.FREE ){
					if (etSearchInput.getText().length() == 0){
						panelHistory.setVisibility(View.VISIBLE);
						YoYo.with(Techniques.FadeIn).duration(400).playOn(panelHistory);
					}
					else{
						panelHistory.setVisibility(View.GONE);
					}
				}
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				;
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For Non-Free Mode Only
				if ( searchMode != MODE.FREE ){
					search();
				}
			}   
		};
		etSearchInput.addTextChangedListener(watcher);

		// Search Button
		ivSearchBtn = (ImageButton)this.findViewById(R.id.main_search_btn);
		// refreshHistory runs before search() so that a non-empty keyword is stored and moved to
		// the front of the history before the queries start.
		ivSearchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View rootView) {
				// Close Soft Keyboard
				Tool.closeSoftKeyboard(MainSearchActivity.this, rootView);
				// Shift Panel
				refreshHistory();
				// Perform Search
				search();
			}
		});
		
		// ListView
		lvResultTour = (DirectionAwareListView)this.findViewById(R.id.main_search_listview);
		lvAdapterResultTour = new TourListAdapter(this);
		lvResultTour.setAdapter(lvAdapterResultTour);
		
		// Add Footer
		View hint = ViewCreator.createSearchHint(this);
		// Footer under the results that opens the talkie screen, or shows a login message when
		// selfID is -1.
		hint.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View hintView) {
				if (selfID == -1){
					String msg = getString(R.string.msg_talkie_not_login);
					MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);	
				}else{
					Intent i = new Intent(MainSearchActivity.this, TalkieMainActivity.class);
					startActivity(i);
				}
			}
		});
		lvResultTour.addFooterView(hint);

		// Add Listener
		lvResultTour.setOnDetectScrollListener(new DirectionAwareListView.OnDetectScrollListener() {

			private boolean upFlag = false;
			private boolean downFlag = false;
			private long lastTime = -1;
			
			@Override
			public void onUpScrolling() {
				// Trigger only when the list holds at least 10 items
				if (lvAdapterResultTour.getCount() >= 10){
					long time = System.currentTimeMillis();
					if (!downFlag){
						// Ignore direction changes within 2 seconds
						if (time - lastTime < 2000) return;
					    displayPanels(true);
					    downFlag = !downFlag;
					    lastTime = time;
					}
					upFlag = false;
				}
			}
			@Override
			public void onDownScrolling() {
				// Trigger only when the list holds at least 10 items
				if (lvAdapterResultTour.getCount() >= 10){
					long time = System.currentTimeMillis();
					if (!upFlag){
						// Ignore direction changes within 2 seconds
						if (time - lastTime < 2000) return;
					    displayPanels(false);
					    upFlag = !upFlag;
					    lastTime = time;
					}
					downFlag = false;
				}
			}
		});
		lvResultTour.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Opens the details screen for the tapped tour, passing only its id.
				Intent i = new Intent(MainSearchActivity.this, TourDetailsActivity.class);
				TourBasicObject tour = lvAdapterResultTour.getItem(position);
				i.putExtra("tour_id", tour.id);
				MainSearchActivity.this.startActivity(i);
			}
		});
		
	}
	
	/**
	 * Starts the first data load for the mode. It runs after initiateTitleBar and
	 * initiateSearchBar because THEME needs the loaded theme and FREE needs the history views.
	 */
	private void prepopulateTours(){
		
		JSONObject paras = new JSONObject();
		
		switch(searchMode){
		case FREE:
			// Display History 
			refreshHistory();
			break;
		case SPOT:
			paras.put("spot", this.getIntent().getIntExtra("spot_id", -1));
			// Task 3001 loads tours by spot, 3000 by division bounds and 3002 by agent. All three
			// return to onDBRequestTaskCompleted, which replaces fullTours and calls search().
			TourDbRequestTask task3001 = new TourDbRequestTask(this, this, 3001, paras, this.getString(R.string.msg_request));
			task3001.execute();
			break;
		case LOCATION:
			// Both bounds fall back to -1 when the launching intent omits them.
			int upper = this.getIntent().getIntExtra("division_upper", -1);
			int lower = this.getIntent().getIntExtra("division_lower", -1);
			paras.put("upper", upper);
			paras.put("lower", lower);
			TourDbRequestTask task3000 = new TourDbRequestTask(this, this, 3000, paras, this.getString(R.string.msg_request));
			task3000.execute();
			break;
		case AGENT:
			paras.put("agent", this.getIntent().getIntExtra("agent_id", -1));
			TourDbRequestTask task3002 = new TourDbRequestTask(this, this, 3002, paras, this.getString(R.string.msg_request));
			task3002.execute();
			break;
		case THEME:
			// Prepare Full Theme Data
			fetchThemeProduct();
			break;
		case MONTH:
			SharedPreferences sp = this.getSharedPreferences("tt_account", Context.MODE_PRIVATE);
			// Comma-separated tour ids; empty pieces are skipped, so "12,,7," loads tours 12 and
			// 7. search() then shows them directly, since the input is still empty.
			String record = sp.getString("tt_account_recommendation_month_products", "");
			if (record != null && record.length()>0){
				String[] recommendations = record.split(",");
				for (int i=0; i<recommendations.length; i++){
					String id = recommendations[i];
					if (id.length() > 0){
						fullTours.add(db.loadTourBasicByID(this, Integer.parseInt(id)));
					}
				}
			}
			search();
			break;
		default:
			break;
		}
		
	}
	/*================================ Search and Process Methods ====================================*/
	private void fetchThemeProduct(){
		// Request Theme Products
		if (theme.id!=-1){
			String fetchURL = this.getString(R.string.sys_api_root) + this.getString(R.string.api_theme_products);
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String dt = dateFormat.format(new Date());
			JSONObject postData = new JSONObject();
			postData.put("theme", theme.id);
			postData.put("dt",dt);
			
			HttpPostRequest request = new HttpPostRequest(
					this,
					"fetchThemeProduct",
					false,
					this,
					fetchURL,
					postData, 
					this.getString(R.string.msg_request));
			request.execute();
		}
	}

	/**
	 * An empty keyword shows fullTours unchanged in every mode. A non-empty keyword in FREE mode
	 * starts two database queries, and in the other modes filters the loaded set.
	 */
	private void search(){
		
		lvResultTour.setVisibility(View.VISIBLE);
				
		String keyword = etSearchInput.getText().toString();

		if (keyword.length() == 0){
			lvAdapterResultTour.update(fullTours);
		}else{
			
			// Trigger fetch query
			switch(searchMode){
			case FREE:
			{
				JSONObject paras = new JSONObject();
				paras.put("keyword", keyword);
				// Both tasks get the same keyword parameters: 1002 returns location candidates for
				// the suggestion panel, and 3003 returns matching tours. Each result arrives
				// separately in onDBRequestTaskCompleted.
				LocationDbRequestTask task1002 = new LocationDbRequestTask(this, this, 1002, paras, this.getString(R.string.msg_request));
				task1002.execute();
				TourDbRequestTask task3003 = new TourDbRequestTask(this, this, 3003, paras, this.getString(R.string.msg_request));
				task3003.execute();
				break;
			}			
			case SPOT:
			case LOCATION:
			case AGENT:
			case THEME:
			case MONTH:
				filterFullTours();
				break;
			default:
				break;
			}
		}
		
	}
	
	private void filterFullTours(){
		
		// FREE shows fullTours as is, because task 3003 already matched the keyword. The other
		// modes keep tours whose name or description contains the keyword, case-sensitively:
		// "Lake" matches "Blue Lake Trip" but not "blue lake trip". An empty keyword matches every
		// tour.
		String keyword = etSearchInput.getText().toString();
		List<TourBasicObject> display = new ArrayList<TourBasicObject>();
		
		switch(searchMode){
		case FREE:
			display = fullTours;
			break;
		case SPOT: case LOCATION: case AGENT: case THEME: case MONTH:
			for(TourBasicObject tour : fullTours){
				if (tour.description.contains(keyword) || tour.name.contains(keyword)){
					display.add(tour);
				}
			}
			break;
		default:
			break;
		}

		lvAdapterResultTour.update(display);
		YoYo.with(Techniques.FadeInUp).duration(400).playOn(lvResultTour);
	}
	
	private void pickAgent(TourAgentObject agent){
		// Reopens this screen in AGENT mode for the chosen agent; finish() drops the current
		// screen so the new one replaces it.
		Intent i = new Intent(this, MainSearchActivity.class);
		i.putExtra("mode", MODE.AGENT);
		i.putExtra("agent_name", agent.name);
		i.putExtra("agent_id", agent.id);
		startActivity(i);
		finish();
	}
	
	private void pickLocation(LocationPickObject loc){
		Intent i = new Intent(this, MainSearchActivity.class);
		
		// A spot_id of 0 or less means the pick is an administrative division, opened in LOCATION
		// mode with its upper and lower ids; any positive spot_id opens SPOT mode.
		if (loc.spot_id <= 0){
			i.putExtra("mode", MODE.LOCATION);
			i.putExtra("division_name", loc.name);
			i.putExtra("division_upper", loc.upper_id);
			i.putExtra("division_lower", loc.lower_id);
		}
		else{
			i.putExtra("mode", MODE.SPOT);
			i.putExtra("spot_name", loc.name);
			i.putExtra("spot_id", loc.spot_id);
		}

		startActivity(i);
		finish();
	}
	
	private void pickHistory(String record){
		// setText fires the text watcher first, which in FREE mode hides the history panel, then
		// search() runs with the picked text. The history order is not changed here.
		etSearchInput.setText(record);
		search();
	}
	
	private void displayPanels(boolean show){
		if (show){
			// Showing fades the panels in; hiding removes them at once.
			panels.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.FadeIn).duration(400).playOn(panels);
		}
		else{
			panels.setVisibility(View.GONE);
		}
	}
	
	// Modify History Panel
	private void refreshHistory(){
	
		// Only FREE mode keeps a history. It reads the stored comma-separated list, drops empty
		// and duplicate entries, and stops after collecting 11. A non-empty keyword is moved to
		// the front and the list is written back, so at most 12 entries are stored. Example:
		// stored "a,b,c," with keyword "b" gives [a,c] after removal, stores "b,a,c," and displays
		// b, a, c.
		if (searchMode == MODE.FREE){
			
			// Display History
			final String keyword = etSearchInput.getText().toString();
			panelHistory.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.FadeIn).duration(400).playOn(panelHistory);
			
			// Prepare History Data
			SharedPreferences sp = this.getSharedPreferences("tt_account", Context.MODE_PRIVATE);
			String record = sp.getString("tt_account_search_history", "");
			
			int historyLimit = 10;
			List<String> histories = new ArrayList<String>();
			if (record != null && record.length()>0){
				String[] records = record.split(",");
				for (int i=0; i<records.length; i++){
					if (records[i].length() > 0 && !histories.contains(records[i])){
						histories.add(records[i]);
					}
					// The check comes after the add, so the loop keeps 11 entries, one more than
					// the display limit below.
					if (histories.size()>historyLimit){
						break;
					}
				}
			}

			if (keyword.length() > 0){
				// Keyword is not null: add searched keyword to memory and update data
				if (histories.contains(keyword)) {
					histories.remove(keyword);
				}
				
				// Store the keyword first, followed by the earlier records
				record = keyword + ",";
				for (int i=0; i<histories.size(); i++){
					record = record + histories.get(i) + ",";
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("tt_account_search_history", record);
				editor.commit();
				
				histories.add(0, keyword);
				
			}

			// Actual Display
			containerHistory.removeAllViewsInLayout();
			
			// An empty history shows a single placeholder label instead of nothing.
			if (histories.size() == 0){
				TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
				tv.setText(this.getString(R.string.main_search_history_empty));
				containerHistory.addView(tv);
			}
			
			// At most historyLimit (10) labels are shown; each one reruns that keyword through
			// pickHistory.
			for(int i=0; i<Math.min(histories.size(), historyLimit); i++){
				final String temp = histories.get(i);
				TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
				tv.setText(temp);
				
				tv.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						pickHistory(temp);
					}
				});
				containerHistory.addView(tv);
			}
		}
	}

	// Modify Suggestion Panel
	private void displayCandidate(List<LocationPickObject> locs){
		
		// Builds the suggestion labels: agents matching the current input from the local database,
		// then the locations returned by task 1002.
		String keyword = this.etSearchInput.getText().toString();
		List<TourAgentObject> agents = db.loadAgentByKeyword(this, keyword);

		containerCandidate.removeAllViewsInLayout();
		// Agent
		for(int i=0; i<Math.min(agents.size(), 5); i++){
			final TourAgentObject agent = agents.get(i);
			TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
			tv.setText(agent.name);
			tv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					pickAgent(agent);
				}
			});
			containerCandidate.addView(tv);
		}
		// Locations
		for(int i=0; i<Math.min(locs.size(), agents.size()>5?5:10 - agents.size()); i++){
			final LocationPickObject loc = locs.get(i);
			TextView tv = ViewCreator.createTextView(this, ViewCreator.LABEL_BORDER);
			tv.setText(loc.name);
			tv.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					pickLocation(loc);
				}
			});
			containerCandidate.addView(tv);
		}
		// Hide panel when there are no candidates
		if (locs.size()<=0 && agents.size() <=0 ){
			panelCandidate.setVisibility(View.GONE);
		}else{
			panelCandidate.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.FadeIn).duration(400).playOn(panelCandidate);
		}
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onDBRequestTaskCompleted(int identify, List<?> list) {
		// Dispatches on the task id, and the casts depend on each id returning its own element
		// type. 3003 calls filterFullTours, which in FREE mode shows the new list with an
		// animation, instead of search(), which would start the queries again.
		switch(identify){
		case 1002:
			List<LocationPickObject> locs = (List<LocationPickObject>)list;
			displayCandidate(locs);
			break;
		case 3001:
		case 3000:
		case 3002:
			fullTours = (List<TourBasicObject>) list;
			search();
			break;
		case 3003:
			fullTours = (List<TourBasicObject>) list;
			filterFullTours();
			break;
		default:
			break;
		}
	}


	/**
	 * Reached only from the contact button, whose listener is set after the agent details arrive,
	 * so agentContactID holds the contact id by then. The "initiatePR" response is handled in
	 * onTaskCompleted.
	 */
	private void initiateMessagePR(){
		
			String url = this.getString(R.string.sys_api_root) + this.getString(R.string.api_message_pr_initiate);
			JSONObject postData = new JSONObject();
			postData.put("receiver", this.agentContactID);
			HttpPostRequest request = new HttpPostRequest(
					this, 
					"initiatePR",
					true,
					this,
					url, 
					postData,
					this.getString(R.string.msg_request));		
			request.execute();
	}

	private void enterMessagePR(int channelID){
		// Opens the channel room for the new PR channel, using the agent's contact name as the
		// topic and an empty channel code.
		Intent i = new Intent(this, ChannelRoomActivity.class);
		i.putExtra("channel_id", channelID);
		i.putExtra("channel_topic", this.agentContactName);
		i.putExtra("channel_type", "pr");
		i.putExtra("channel_code", "");
		this.startActivity(i);
	}

	@Override
	public void onTaskCompleted(String identify, JSONObject json) {
		// Any response with an "error" key shows its "msg" and nothing else runs. Otherwise each
		// branch acts only when "msgCode" is "0" and reads its payload from "msgDesc"; any other
		// code is dropped without a message.
		if (json.containsKey("error")){
			String msg = json.get("msg").toString();
			MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		}
		else if (identify.equals("fetchAgentDetails")){
			if (json.containsKey("msgCode")){
				String errCode = json.get("msgCode").toString();
				if (errCode.equals("0")){
					JSONObject result = (JSONObject)json.get("msgDesc");

					final String intro = result.get("intro").toString();
					tvAgentIntro.setText(intro);
					tvAgentIntro.setVisibility( intro.length()>0? View.VISIBLE : View.GONE );
					
					// Intros longer than 50 characters become tappable and open the full text in a
					// modal screen.
					if (intro.length() > 50){
						tvAgentIntro.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent i = new Intent(MainSearchActivity.this, ModalTextActivity.class);
								i.putExtra("display_text", intro);
								MainSearchActivity.this.startActivity(i);
							}
						});
					}
					
					// The contact id is parsed from its string form, so it works whatever numeric
					// type the JSON parser produced.
					this.agentContactID = Integer.parseInt(result.get("contact_id").toString());
					this.agentContactName = result.get("contact_name").toString();
					btnAgentContact.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							if (selfID == -1){
								String msg = MainSearchActivity.this.getString(R.string.tour_details_not_login);
								MyToast.showToastMessage(getApplicationContext(), msg, Toast.LENGTH_SHORT);	
							}else{
								initiateMessagePR();
							}
						}
					});
				}
			}
		}
		else if (identify.equals("initiatePR")){
			if (json.containsKey("msgCode")){
				String errCode = json.get("msgCode").toString();				
				if (errCode.equals("0")){
					int channelID = Integer.parseInt(((JSONObject)json.get("msgDesc")).get("channel").toString());
					// Store P2P and Message
					MessageDbHandler db = new MessageDbHandler(this.selfID);
					db.insertPRChannel(this, this.agentContactID, channelID);
					this.enterMessagePR(channelID);
				}
			}
		}
		else if (identify.equals("fetchThemeProduct")){
			if (json.containsKey("msgCode")){
				String errCode = json.get("msgCode").toString();
				if (errCode.equals("0")){
					JSONObject result = (JSONObject)json.get("msgDesc");
					if (result.containsKey("products")){
						JSONArray productArray = (JSONArray)result.get("products");
						// Converts the product id array to int[], loads those tours from the local
						// database, and refreshes the list; search() filters them if the user has
						// already typed a keyword.
						int[] products = new int[productArray.size()];
						for (int index=0; index<productArray.size(); index++){
							products[index] = Integer.parseInt(productArray.get(index).toString());
						}
						// Prepare data according json array
						fullTours = this.db.loadTourListByIDs(this, products);
						search();
					}
				}
			}
		}
	}
}
