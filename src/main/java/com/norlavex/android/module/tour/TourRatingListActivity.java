/*
 * Shows ratings for a tour, an agent or an order, depending on which intent extra is present, and
 * caches the first page of each in the local database. initiateData shows the cached JSON when
 * there is any; when the cache is empty it fetches from the server once. A first-page reply is
 * stored and then shown by calling initiateData again. Later pages are requested through a
 * load-more footer with offset set to the current row count and are appended straight to the
 * adapter without caching. Order mode sends authenticated requests and hides the load-more footer.
 */
package com.norlavex.android.module.tour;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.tour.TourRatingEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TourRatingListActivity extends Activity implements JHttpRequestInterface {

	/**
	 * Records where the shown ratings came from; it is set to SERVER once a first page has been
	 * fetched.
	 */
	public enum DATA {
		DB, SERVER
	}

	public enum MODE {
		ORDER, AGENT, TOUR
	}

	private MODE mode = MODE.AGENT;
	private DATA src = DATA.DB;
	private ImageButton btnRefresh, btnReturn;
	private TextView tvLastUpdate, tvEmptyHint;
	private LinearLayout panelLoadMore;
	private ListView lvRatings;
	private TourRatingListAdapter lvAdapterRatings;
	/**
	 * An offset of 0 means the first page: replies replace the list and are cached. Any other
	 * offset appends.
	 */
	private int tourID = -1, agentID = -1, offset = 0;
	private String orderCode = "";
	/**
	 * Limits the automatic fetch on an empty cache to one, so a reply that still leaves the update
	 * time empty does not trigger another fetch.
	 */
	private boolean firstFetchFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.getIntent().hasExtra("tour_id")) {
			mode = MODE.TOUR;
			tourID = this.getIntent().getIntExtra("tour_id", -1);
		} else if (this.getIntent().hasExtra("agent_id")) {
			mode = MODE.AGENT;
			agentID = this.getIntent().getIntExtra("agent_id", -1);
		} else if (this.getIntent().hasExtra("order_code")) {
			mode = MODE.ORDER;
			orderCode = this.getIntent().getStringExtra("order_code");
		} else {
			// finish does not end onCreate; the layout and initiateData still run, with mode left
			// at AGENT and agentID at -1.
			this.finish();
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_tour_ratings);
		this.initiateViewComponents();
		this.initiateData();
	}

	private void initiateViewComponents() {
		tvLastUpdate = (TextView) this.findViewById(R.id.tour_ratings_last_update);

		btnReturn = (ImageButton) this.findViewById(R.id.tour_ratings_return);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnRefresh = (ImageButton) this.findViewById(R.id.tour_ratings_refresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Refresh restarts at the first page. The footer is removed and re-added so it
				// appears exactly once, since processInfo may have removed it when pages ran out.
				offset = 0;
				if (!mode.equals(MODE.ORDER)) {
					lvRatings.removeFooterView(panelLoadMore);
					lvRatings.addFooterView(panelLoadMore);
				}
				fetchRatingList();
			}
		});

		lvRatings = (ListView) this.findViewById(R.id.tour_ratings_list);
		lvAdapterRatings = new TourRatingListAdapter(this);
		tvEmptyHint = (TextView) this.findViewById(R.id.tour_ratings_empty_hint);
		panelLoadMore = (LinearLayout) (LayoutInflater.from(this)).inflate(R.layout.activity_tour_ratings_load_more, null);
		// The footer is added before setAdapter, which older Android versions require.
		lvRatings.addFooterView(panelLoadMore);
		lvRatings.setAdapter(lvAdapterRatings);
		lvRatings.setEmptyView(tvEmptyHint);
		panelLoadMore.setVisibility(mode.equals(MODE.ORDER) ? View.GONE : View.VISIBLE);
		panelLoadMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The next page starts after the rows already shown; for example, 20 rows give an
				// offset of 20.
				offset = lvAdapterRatings.getCount();
				fetchRatingList();
			}
		});
	}

	private void initiateData() {
		TourDbHandler db = new TourDbHandler();
		Pair<String, String> data;
		switch (mode) {
		case TOUR:
			data = db.loadPublicHTTPData(this, TourDbHandler.DATA_TYPE_RATING_TOUR, "" + tourID);
			break;
		case AGENT:
			data = db.loadPublicHTTPData(this, TourDbHandler.DATA_TYPE_RATING_AGENT, "" + agentID);
			break;
		case ORDER:
			data = db.loadPublicHTTPData(this, TourDbHandler.DATA_TYPE_RATING_ORDER, orderCode);
			break;
		default:
			return;
		}

		// data.second is used as the last update time and data.first is parsed as the ratings
		// JSON. A parse error is only printed, which leaves the list as it was.
		if (data.second.length() <= 0 && this.firstFetchFlag) {
			this.firstFetchFlag = false;
			this.fetchRatingList();
		} else {
			this.tvLastUpdate.setText(this.getString(R.string.common_last_update, Tool.parseUpdateDate(this, data.second)));
			this.tvLastUpdate.setVisibility(View.VISIBLE);
			try {
				this.processInfo(new JSimpleJSONObject(data.first));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void fetchRatingList() {
		// The request timestamp uses a pattern taken from resources, formatted with Locale.CHINA
		// so the digits and names do not depend on the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat(this.getString(R.string.api_system_dt_format), Locale.CHINA);
		String dt = sdf.format(new java.util.Date());
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("dt", dt);
		data.put("offset", offset + "");
		switch (mode) {
		case TOUR:
			data.put("product", tourID + "");
			break;
		case AGENT:
			data.put("agent", agentID + "");
			break;
		case ORDER:
			data.put("code", orderCode);
			break;
		default:
			return;
		}
		// Only order ratings are requested with authentication.
		boolean auth = mode.equals(MODE.ORDER);
		String url = HttpRequestHelper.genURL(this, R.string.api_tour_ratings);
		Map<String, String> params = HttpRequestHelper.genParams(this, data, auth);
		// The identifier "API_rating_list" routes the reply in onJHttpRequestSuccess and is passed
		// to error translation on failure.
		JHttpPostRequest request = new JHttpPostRequest(this, this, "API_rating_list", url, params, this.getString(R.string.msg_request));
		request.execute(TTApplication.getInstance());
	}

	@Override
	public void onJHttpRequestSuccess(String identifier, Object result) {
		switch (identifier) {
		case "API_rating_list":
			String data = result.toString();
			// A first page is stored and then reloaded through initiateData, so it is shown
			// through the same path as cached data and the last-update label is refreshed.
			if (offset == 0) {
				TourDbHandler db = new TourDbHandler();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				String update_dt = sdf.format(new Date());
				switch (mode) {
				case TOUR:
					db.insertPublicHTTPData(this, TourDbHandler.DATA_TYPE_RATING_TOUR, "" + tourID, data, update_dt);
					break;
				case AGENT:
					db.insertPublicHTTPData(this, TourDbHandler.DATA_TYPE_RATING_AGENT, "" + agentID, data, update_dt);
					break;
				case ORDER:
					db.insertPublicHTTPData(this, TourDbHandler.DATA_TYPE_RATING_ORDER, orderCode, data, update_dt);
					break;
				default:
					return;
				}
				src = DATA.SERVER;
				this.initiateData();
			} else {
				// Later pages are not cached, so cached data covers only the first page.
				this.processInfo(new JSimpleJSONObject(data));
			}
			break;
		default:
			break;
		}
	}

	private void processInfo(JSimpleJSONObject obj) {
		JSimpleJSONArray ratingArray = obj.getJSONArray("evaluations");
		List<TourRatingEntity> ratings = new ArrayList<TourRatingEntity>();
		for (int i = 0; i < ratingArray.getSize(); i++) {
			TourRatingEntity r = new TourRatingEntity();
			r.decode(ratingArray.getJSONObject(i));
			ratings.add(r);
		}
		// An empty page removes the footer. The toast says there are no more ratings if rows are
		// already shown, and shows the empty hint otherwise.
		if (ratings.size() == 0) {
			lvRatings.removeFooterView(panelLoadMore);
			String message = this.getString(lvAdapterRatings.getCount() > 0 ? R.string.tour_ratings_no_more : R.string.tour_ratings_empty_hint);
			JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
		} else {
			// The first page replaces the adapter's rows; later pages are appended after them.
			if (offset == 0) {
				lvAdapterRatings.update(ratings);
			} else {
				lvAdapterRatings.append(ratings);
			}
		}
	}

	@Override
	public void onJHttpRequestFailed(String identifier, int code) {
		String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
		// An empty translated message means no toast is shown.
		if (message.length() > 0) {
			JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
		}
	}
}
