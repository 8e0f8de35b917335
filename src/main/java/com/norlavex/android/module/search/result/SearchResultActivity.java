/*
 * Lists the tours for one search mode read from the mode extra, defaulting to FREE. onCreate binds
 * the views, builds the header for the mode and starts loading: keyword, spot, location and agent
 * searches run as background DB tasks that answer in onDBRequestTaskCompleted, a theme search asks
 * the server and answers in onJHttpRequestSuccess, and the month picks are read synchronously.
 * Every path ends in showTours, which fills the list, rebuilds the category filters and reapplies
 * the sort kept in orderBy. The sort buttons and the filter panel then act on the tours already
 * loaded.
 */
package com.norlavex.android.module.search.result;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.ThemeBasicEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTSP;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.data.sql.TourDbRequestTask;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.system.library.interfaces.DBRequestInterface;

import org.json.simple.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tours of one search: a keyword, a spot, a division, an agent, a theme or the month's picks. The
 * mode and its key come from the intent. The list can be sorted by rating or price and filtered by
 * category; agents get their profile above the list, themes and the month picks a banner.
 */
public class SearchResultActivity extends Activity implements DBRequestInterface, JHttpRequestInterface {

    /**
     * Passed in the mode extra as a Serializable; each value selects one branch in both
     * initiateHeader and loadTours.
     */
    public enum MODE {
        FREE, AGENT, SPOT, LOCATION, THEME, MONTH
    }

    public enum ORDER_BY {
        /**
         * NONE is the start state and is never set again; the sort buttons only switch among the
         * other four values.
         */
        NONE, RATE_UP, RATE_DOWN, PRICE_UP, PRICE_DOWN
    }

    // Data
    private MODE mode = MODE.FREE;
    /**
     * Kept across loads, so tours loaded later are shown in the last chosen order.
     */
    private ORDER_BY orderBy = ORDER_BY.NONE;
    /**
     * Used on the main thread for the theme banner and for loading tours by id.
     */
    private TourDbHandler db = new TourDbHandler();

    // Views
    private ImageButton btnReturn;
    private TextView tvTitle, tvTitleSub, tvEmptyHint;
    private Button btnSortRate, btnSortPrice, btnFilter, btnFilterConfirm;
    private RecyclerView rvTours, rvFilters;
    private LinearLayout panelFilter;
    private ResultRecyclerViewAdapter rvAdapterTours;
    private FilterRecyclerViewAdapter rvAdapterFilters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("mode")) {
            // Without the extra, the FREE mode and its keyword extra are used.
            mode = (MODE) getIntent().getSerializableExtra("mode");
        }

        setContentView(R.layout.activity_search_result);
        initiateViewComponents();
        initiateHeader();
        loadTours();
    }

    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.search_result_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.search_result_title);
        tvTitleSub = (TextView) findViewById(R.id.search_result_title_sub);

        rvTours = (RecyclerView) findViewById(R.id.search_result_list);
        rvTours.setLayoutManager(new LinearLayoutManager(this));
        rvAdapterTours = new ResultRecyclerViewAdapter(this);
        rvTours.setAdapter(rvAdapterTours);
        tvEmptyHint = (TextView) findViewById(R.id.search_result_empty_hint);

        // Sorting: each button switches between its two directions, starting with the best
        // rated or the cheapest tours first.
        btnSortRate = (Button) findViewById(R.id.search_result_sort_rate);
        btnSortRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from NONE or a price sort a tap gives RATE_DOWN, the next tap RATE_UP,
                // and the one after RATE_DOWN again.
                sortTours(orderBy.equals(ORDER_BY.RATE_DOWN) ? ORDER_BY.RATE_UP : ORDER_BY.RATE_DOWN);
            }
        });
        btnSortPrice = (Button) findViewById(R.id.search_result_sort_price);
        btnSortPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From NONE or a rate sort the first tap gives PRICE_UP; each later tap swaps it
                // with PRICE_DOWN.
                sortTours(orderBy.equals(ORDER_BY.PRICE_UP) ? ORDER_BY.PRICE_DOWN : ORDER_BY.PRICE_UP);
            }
        });

        // Filtering: the panel lists the categories of the loaded tours.
        panelFilter = (LinearLayout) findViewById(R.id.search_result_filter_panel);
        rvFilters = (RecyclerView) findViewById(R.id.search_result_filter_list);
        rvFilters.setLayoutManager(new LinearLayoutManager(this));
        rvAdapterFilters = new FilterRecyclerViewAdapter(this);
        rvFilters.setAdapter(rvAdapterFilters);
        btnFilter = (Button) findViewById(R.id.search_result_filter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening or closing the panel does not change the list; only the confirm button
                // applies the picks.
                panelFilter.setVisibility(panelFilter.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        btnFilterConfirm = (Button) findViewById(R.id.search_result_filter_confirm);
        btnFilterConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks are read from the filter row views and applied to the tour list; then the
                // panel closes and the empty hint follows the new count.
                rvAdapterTours.filterTours(getPickedFilters());
                panelFilter.setVisibility(View.GONE);
                refreshEmptyHint();
            }
        });
    }

    /**
     * Title from the mode and its name extra; AGENT shows the agent profile, THEME and MONTH a
     * banner above the list.
     */
    private void initiateHeader() {
        switch (mode) {
            case FREE:
                tvTitle.setText(getString(R.string.search_result_title_free));
                tvTitleSub.setText(getIntent().getStringExtra("keyword"));
                break;
            case SPOT:
                tvTitle.setText(getString(R.string.search_result_title_spot));
                tvTitleSub.setText(getIntent().getStringExtra("spot_name"));
                break;
            case LOCATION:
                tvTitle.setText(getString(R.string.search_result_title_location));
                tvTitleSub.setText(getIntent().getStringExtra("division_name"));
                break;
            case AGENT:
                tvTitle.setText(getString(R.string.search_result_title_agent));
                tvTitleSub.setText(getIntent().getStringExtra("agent_name"));
                // The fragment reads agent_id from this activity's intent.
                showHeader(new AgentInfoFragment());
                break;
            case THEME:
                tvTitle.setText(getString(R.string.search_result_title_theme));
                tvTitleSub.setText(getIntent().getStringExtra("theme_name"));
                // The theme is read from the local DB by theme_id, default -1; with an empty
                // banner key no header is shown.
                ThemeBasicEntity theme = db.loadThemeByID(this, getIntent().getIntExtra("theme_id", -1));
                if (theme.banner_key.length() > 0) {
                    showBanner(HttpRequestHelper.genImageURL(this, theme.banner_cat + "/" + theme.banner_key));
                }
                break;
            case MONTH:
                tvTitle.setText(getString(R.string.search_result_title_month));
                tvTitleSub.setText("");
                TTSP sp = new TTSP(this);
                // This banner is a ready-made URL stored in preferences, unlike the theme banner,
                // which is built from category and key.
                String banner = sp.getStr(TTSP.TT_MONTH_BANNER, "");
                if (banner.length() > 0) {
                    showBanner(banner);
                }
                break;
        }
        // The subtitle line is hidden whenever its text ends up empty, as it always does for
        // MONTH.
        tvTitleSub.setVisibility(tvTitleSub.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void showBanner(String url) {
        ImageBannerFragment fragment = new ImageBannerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("banner_url", url);
        fragment.setArguments(bundle);
        showHeader(fragment);
    }

    private void showHeader(Fragment fragment) {
        // The header container is shown and any earlier fragment in it is replaced, so at most one
        // header is present.
        findViewById(R.id.search_result_header).setVisibility(View.VISIBLE);
        getFragmentManager().beginTransaction().replace(R.id.search_result_header, fragment).commit();
    }

    /**
     * Keyword, spot, location and agent come from the public DB in the background; theme tours
     * are asked from the server, month picks come from the stored recommendation.
     */
    private void loadTours() {
        JSONObject paras = new JSONObject();
        TourDbRequestTask task;
        switch (mode) {
            case FREE:
                // A missing keyword searches with an empty string; the other modes pass -1 for a
                // missing id.
                paras.put("keyword", getIntent().hasExtra("keyword") ? getIntent().getStringExtra("keyword") : "");
                task = new TourDbRequestTask(this, this, TourDbRequestTask.LOAD_TOUR_BY_KEYWORD, paras, getString(R.string.msg_request));
                task.execute();
                break;
            case SPOT:
                paras.put("spot", getIntent().getIntExtra("spot_id", -1));
                task = new TourDbRequestTask(this, this, TourDbRequestTask.LOAD_TOUR_BY_SPOT, paras, getString(R.string.msg_request));
                task.execute();
                break;
            case LOCATION:
                paras.put("upper", getIntent().getIntExtra("division_upper", -1));
                paras.put("lower", getIntent().getIntExtra("division_lower", -1));
                task = new TourDbRequestTask(this, this, TourDbRequestTask.LOAD_TOUR_BY_LOCATION, paras, getString(R.string.msg_request));
                task.execute();
                break;
            case AGENT:
                paras.put("agent", getIntent().getIntExtra("agent_id", -1));
                task = new TourDbRequestTask(this, this, TourDbRequestTask.LOAD_TOUR_BY_AGENT, paras, getString(R.string.msg_request));
                task.execute();
                break;
            case THEME:
                fetchThemeTours(getIntent().getIntExtra("theme_id", -1));
                break;
            case MONTH:
                // Comma-separated tour ids; empty entries are skipped.
                TTSP sp = new TTSP(this);
                String record = sp.getStr(TTSP.TT_MONTH_PRODUCTS, "");
                List<Integer> ids = new ArrayList<>();
                // Example: "3, ,x,5" gives [3, 5]; the blank entry is skipped by the length check
                // and "x" is dropped by the caught NumberFormatException.
                for (String id : record.split(",")) {
                    try {
                        if (id.trim().length() > 0) {
                            ids.add(Integer.parseInt(id.trim()));
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on the main thread, so showTours is called before onCreate returns.
                showTours(loadToursByIDs(ids));
                break;
        }
    }

    private void fetchThemeTours(int themeID) {
        // The current time is formatted with the API's date pattern in the China locale and sent
        // as dt together with the theme id.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.api_system_dt_format), Locale.CHINA);
        HashMap<String, Object> data = new HashMap<>();
        data.put("theme", themeID);
        data.put("dt", sdf.format(new Date()));
        String url = HttpRequestHelper.genURL(this, R.string.api_theme_products);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, false);
        JHttpPostRequest request = new JHttpPostRequest(this, this, HttpRequestHelper.ID_THEME_TOUR, url, params,
                getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    /**
     * Active tours of the public DB with the given ids, in the given order.
     */
    private List<TourBasicEntity> loadToursByIDs(List<Integer> ids) {
        // The id list is copied into an int array because the DB handler takes one.
        int[] array = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            array[i] = ids.get(i);
        }
        List<TourBasicEntity> tours = new ArrayList<>();
        for (TourBasicEntity tour : db.loadTourListByIDs(this, array)) {
            // Tours with status 0 or below are dropped, so the result can be shorter than the id
            // list.
            if (tour.status > 0) {
                tours.add(tour);
            }
        }
        return tours;
    }

    /**
     * Hands the tours to the list, offers the union of their categories as filters and applies
     * the current sort order.
     */
    private void showTours(List<TourBasicEntity> tours) {
        // A null list is treated as empty, which shows the empty hint and disables the filter
        // button.
        if (tours == null) {
            tours = new ArrayList<>();
        }
        // The set removes categories repeated across tours; null category arrays and empty names
        // are skipped.
        Set<String> categories = new HashSet<>();
        for (TourBasicEntity tour : tours) {
            if (tour.categories != null) {
                for (String cat : tour.categories) {
                    if (cat.length() > 0) {
                        categories.add(cat);
                    }
                }
            }
        }
        rvAdapterTours.updateTours(tours);
        // Reapplying orderBy keeps the chosen sort after a reload.
        rvAdapterTours.setSortBy(orderBy);
        rvAdapterFilters.update(categories);
        btnFilter.setEnabled(categories.size() > 0);
        refreshEmptyHint();
    }

    private void sortTours(ORDER_BY by) {
        // Stored before the adapter is told, so a later showTours applies the same order.
        orderBy = by;
        rvAdapterTours.setSortBy(by);
        // The button in use shows its direction in its label; the other button returns to its
        // plain label.
        btnSortRate.setText(getString(by.equals(ORDER_BY.RATE_UP) ? R.string.search_result_sort_rate_up :
                by.equals(ORDER_BY.RATE_DOWN) ? R.string.search_result_sort_rate_down : R.string.search_result_sort_rate));
        btnSortPrice.setText(getString(by.equals(ORDER_BY.PRICE_UP) ? R.string.search_result_sort_price_up :
                by.equals(ORDER_BY.PRICE_DOWN) ? R.string.search_result_sort_price_down : R.string.search_result_sort_price));
    }

    /**
     * The filter adapter marks its selection on the labels of every bound row: the labels after
     * the "all" label carry their filter code and whether they are selected.
     */
    private List<String> getPickedFilters() {
        // Built fresh on each confirm, so an empty result means no label is selected in the rows
        // read.
        List<String> picked = new ArrayList<>();
        // Only row views currently attached to the filter list are read; rows with another holder
        // type are skipped.
        for (int i = 0; i < rvFilters.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = rvFilters.getChildViewHolder(rvFilters.getChildAt(i));
            if (!(holder instanceof FilterRecyclerViewAdapter.FilterViewHolder)) {
                continue;
            }
            ViewGroup container = ((FilterRecyclerViewAdapter.FilterViewHolder) holder).container;
            for (int j = 1; j < container.getChildCount(); j++) {
                View label = container.getChildAt(j);
                Object selected = label.getTag(R.id.view_tag_selected);
                Object code = label.getTag(R.id.view_tag_id);
                // A label counts only if both tags are set and the selected tag is true; its code
                // is added as a string.
                if (selected != null && (boolean) selected && code != null) {
                    picked.add(code.toString());
                }
            }
        }
        return picked;
    }

    private void refreshEmptyHint() {
        // Called after every load, every confirmed filter and a failed theme request, since the
        // count can change at each.
        tvEmptyHint.setVisibility(rvAdapterTours.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /*----------------------------------------------------------------------------------------------
     *          Implementation of {@link DBRequestInterface}
     *----------------------------------------------------------------------------------------------
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onDBRequestTaskCompleted(int msgWhat, List<?> data) {
        switch (msgWhat) {
            case TourDbRequestTask.LOAD_TOUR_BY_LOCATION:
            case TourDbRequestTask.LOAD_TOUR_BY_SPOT:
            case TourDbRequestTask.LOAD_TOUR_BY_AGENT:
            case TourDbRequestTask.LOAD_TOUR_BY_KEYWORD:
                // The task's list is cast unchecked to tours; any other msgWhat is ignored.
                showTours((List<TourBasicEntity>) data);
                break;
        }
    }

    /*----------------------------------------------------------------------------------------------
     *          Implementation of {@link JHttpRequestInterface}
     *----------------------------------------------------------------------------------------------
     */
    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        switch (identifier) {
            case HttpRequestHelper.ID_THEME_TOUR:
                List<Integer> ids = new ArrayList<>();
                try {
                    // The reply's products array holds tour ids as strings.
                    JSimpleJSONArray products = new JSimpleJSONObject(result.toString()).getJSONArray("products");
                    for (String id : products.toStringArray()) {
                        ids.add(Integer.parseInt(id));
                    }
                } catch (Exception e) {
                    // A parse failure keeps the ids read so far: products ["3","x","5"] shows only
                    // tour 3, and a reply that fails before any id shows an empty list.
                    e.printStackTrace();
                }
                showTours(loadToursByIDs(ids));
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
        // No tours arrive for a failed theme request, so the hint is brought in line with whatever
        // the list already holds.
        if (HttpRequestHelper.ID_THEME_TOUR.equals(identifier)) {
            refreshEmptyHint();
        }
    }
}
