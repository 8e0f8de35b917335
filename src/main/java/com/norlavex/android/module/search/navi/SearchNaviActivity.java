/*
 * Runs a keyword search screen with three swappable panels: a history list, a loading overlay and
 * a tabbed result pager. Typing shows the history panel. The search key or a history tap calls
 * search, which saves the keyword to the front of a comma-joined history string in shared
 * preferences and starts a fresh SearchingTask. That task queries tours, agents and locations off
 * the main thread. When it finishes, it hands each list to one of three CandidateFragment pages
 * and retitles the tabs. onCreate must find the views before building the pager and loading the
 * history, since both use fields set there.
 */
package com.norlavex.android.module.search.navi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.LocationPickObject;
import com.norlavex.android.entity.tour.TourAgentEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.service.data.sql.LocationDbHandler;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.system.library.adapters.ViewPagerAdapter;
import com.norlavex.android.system.tool.Tool;

import java.util.ArrayList;
import java.util.List;

public class SearchNaviActivity extends AppCompatActivity {
    /**
     * Passed to setOffscreenPageLimit; with only three pages added, a limit of 4 keeps every page
     * alive, so pages that were given results stay attached while the user swipes.
     */
    private static final int TAB_INDEX_COUNT = 4;

    // Basic Views
    private ImageView ivSearchClear;
    private EditText etSearch;

    private LinearLayout panelHistory;
    private ListView lvHistories;
    private TextView tvHistoryEmptyHint;
    private TextView tvHistoryClear;

    private LinearLayout panelResult;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;

    private CandidateFragment fragTour;
    private CandidateFragment fragLocation;
    private CandidateFragment fragAgent;

    private FrameLayout panelLoading;
    private TextView tvLoadingInfo;

    // Working Variables
    private HistoryListAdapter lvAdapterHistories;

    /**
     * Starts as an unexecuted task so search can call cancel on it before the first real search
     * without a null check. Each search replaces it with a new instance because an AsyncTask can
     * be executed only once.
     */
    private SearchingTask task = new SearchingTask();

    // TASKS---------------------------------------------------------------------------------------
    private class SearchingTask extends AsyncTask<String, Integer, String> {
        /**
         * Set through setKeyword before execute, since execute is called with no parameters and
         * doInBackground ignores params.
         */
        private String keyword;

        /**
         * Written in doInBackground and read in onPostExecute on the main thread. The pair's first
         * value goes into the tour tab title, and the whole pair is passed to the tour page
         * together with the keyword.
         */
        private Pair<Integer, List<TourBasicEntity>> candidateTours;
        private List<TourAgentEntity> candidateAgents;
        private List<LocationPickObject> candidateLocations;

        public void setKeyword(String keyword){
            this.keyword = keyword;
        }

        /**
         * Hides the result and history panels and fades in the loading panel before the queries
         * start.
         */
        @Override
        protected void onPreExecute(){
            // Switch Panel
            panelResult.setVisibility(View.GONE);
            panelHistory.setVisibility(View.GONE);
            panelLoading.setVisibility(View.VISIBLE);

            YoYo.with(Techniques.FadeIn).duration(300).playOn(panelLoading);
        }

        @Override
        protected String doInBackground(String... params) {
            // The three lookups run one after another on the background thread, each with the
            // activity as context.
            TourDbHandler dbTour = new TourDbHandler();
            candidateTours = dbTour.loadTourCandidateByKeyword(SearchNaviActivity.this, keyword);
            candidateAgents = dbTour.loadAgentByKeyword(SearchNaviActivity.this, keyword);

            LocationDbHandler dbLocation = new LocationDbHandler();
            candidateLocations = dbLocation.loadLocationByKeyword(SearchNaviActivity.this, keyword);

            // onPostExecute ignores this value; results travel through the task's fields instead.
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Tab titles are only rewritten when the tabs created by setupWithViewPager exist.
            // Indexes 0, 1 and 2 match the order in which fragments were added in
            // initiateViewPager.
            if (tabLayout != null && tabLayout.getTabCount() >= 3){
                tabLayout.getTabAt(0).setText(getString(R.string.search_navi_result_tour_w, candidateTours.first));
                tabLayout.getTabAt(1).setText(getString(R.string.search_navi_result_location_w, candidateLocations.size()));
                tabLayout.getTabAt(2).setText(getString(R.string.search_navi_result_agent_w, candidateAgents.size()));
            }

            // Jumps back to the tour page so every new search opens on the first tab.
            viewPager.setCurrentItem(0);

            fragTour.setCandidateTours(candidateTours, this.keyword);
            fragLocation.setCandidateLocations(candidateLocations);
            fragAgent.setCandidateAgents(candidateAgents);

            // Switch Panel
            panelLoading.setVisibility(View.GONE);
            panelHistory.setVisibility(View.GONE);
            panelResult.setVisibility(View.VISIBLE);

            // The result panel is shown only after the data has been handed to the pages, sliding
            // up over 300 milliseconds.
            YoYo.with(Techniques.FadeInUp).duration(300).playOn(panelResult);
        }
    }

    /**
     * Order matters: initiateViewComponents sets viewPager, tabLayout and the history adapter,
     * which initiateViewPager and prepareHistory then use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_navi);

        initiateViewComponents();
        initiateViewPager();
        prepareHistory();
    }

    // INITIATION----------------------------------------------------------------------------------
    private void initiateViewComponents(){
        // Setup Title
        ImageButton btnReturn = (ImageButton) findViewById(R.id.search_navi_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        etSearch = (EditText) findViewById(R.id.search_navi_search_field);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            // Any edit returns the user to the history panel, including clearing the field or a
            // history tap setting its text. The fade-in plays only when the panel was not already
            // visible, so repeated keystrokes do not restart it.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clear Button
                ivSearchClear.setVisibility(s.length() == 0? View.GONE:View.VISIBLE);

                // Switch Panels
                if(panelHistory.getVisibility() != View.VISIBLE){
                    panelResult.setVisibility(View.GONE);
                    panelLoading.setVisibility(View.GONE);

                    panelHistory.setVisibility(View.VISIBLE);

                    YoYo.with(Techniques.FadeInUp).duration(300).playOn(panelHistory);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Tool.closeSoftKeyboard(SearchNaviActivity.this, etSearch);

                    search();

                    handled = true;
                }
                return handled;
            }
        });

        ivSearchClear = (ImageView) findViewById(R.id.search_navi_search_clear);
        ivSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires onTextChanged, which hides this button and shows
                // the history panel.
                etSearch.setText("");
                ivSearchClear.setVisibility(View.GONE);
            }
        });

        panelHistory = (LinearLayout) findViewById(R.id.search_navi_history_panel);
        lvHistories = (ListView) findViewById(R.id.search_navi_history_list);
        tvHistoryEmptyHint = (TextView) findViewById(R.id.search_navi_history_list_empty_hint);

        lvAdapterHistories = new HistoryListAdapter(this);
        lvHistories.setAdapter(lvAdapterHistories);
        // The ListView itself shows the empty hint whenever the adapter has no rows, such as after
        // clearHistory.
        lvHistories.setEmptyView(tvHistoryEmptyHint);

        lvHistories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the text first triggers onTextChanged, which shows the history panel;
                // search then swaps it for the loading panel. The cursor is moved to the end of
                // the chosen entry.
                etSearch.setText(lvAdapterHistories.getItem(position));
                etSearch.setSelection(lvAdapterHistories.getItem(position).length());

                Tool.closeSoftKeyboard(SearchNaviActivity.this, etSearch);

                search();
            }
        });

        tvHistoryClear = (TextView) findViewById(R.id.search_navi_history_clear);
        tvHistoryClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });

        panelResult = (LinearLayout) findViewById(R.id.search_navi_result_panel);
        tabLayout = (TabLayout) findViewById(R.id.search_navi_tabs);
        viewPager = (ViewPager) findViewById(R.id.search_navi_pager);

        panelLoading = (FrameLayout) findViewById(R.id.search_navi_loading_panel);
        tvLoadingInfo = (TextView) findViewById(R.id.system_loading_tv);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.system_anim_loading);
        tvLoadingInfo.startAnimation(animation);
    }

    /**
     * Each page comes from ViewPagerAdapter.restored with the pager id, its position (0 tours, 1
     * locations, 2 agents) and a new CandidateFragment. The addFragment calls below must keep this
     * same order, because onPostExecute retitles tabs by those indexes.
     */
    private void initiateViewPager(){
        // Tour
        fragTour = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.search_navi_pager, 0, new CandidateFragment());

        // Location
        fragLocation = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.search_navi_pager, 1, new CandidateFragment());

        // Agent
        fragAgent = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.search_navi_pager, 2, new CandidateFragment());

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(fragTour, getString(R.string.search_navi_result_tour));
        viewPagerAdapter.addFragment(fragLocation, getString(R.string.search_navi_result_location));
        viewPagerAdapter.addFragment(fragAgent, getString(R.string.search_navi_result_agent));

        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOffscreenPageLimit(TAB_INDEX_COUNT);
        tabLayout.setupWithViewPager(viewPager);
    }

    // WORKING LOGIC-------------------------------------------------------------------------------
    private void prepareHistory(){
        // Reads the comma-joined string written by refreshHistory; the empty default means no
        // history and leaves the list empty.
        SharedPreferences accountSettings = getSharedPreferences("tt_account", Context.MODE_PRIVATE);
        String record = accountSettings.getString("tt_account_search_history", "");

        List<String> histories = new ArrayList<>();
        if(record != null && record.length() > 0){
            final int MAX_RECORD_HISTORIES = 10;

            // Entries are taken in saved order, newest first, skipping empty pieces and repeats.
            // Example: "a,b,,a,c," gives [a, b, c], and the trailing comma yields no piece because
            // String.split drops trailing empty strings. The size check follows the add, so the
            // loop stops once eleven entries are kept.
            String[] records = record.split(",");
            for(int i=0;i<records.length;i++){
                if(records[i].length() > 0 && !histories.contains(records[i])){
                    histories.add(records[i]);
                }

                if(histories.size() > MAX_RECORD_HISTORIES){
                    break;
                }
            }
        }

        lvAdapterHistories.update(histories);
    }

    /**
     * Moves the keyword to the front of the displayed list and saves the new order. An existing
     * copy is removed first so the keyword is not saved twice. No cap is applied here;
     * prepareHistory limits the count on the next load.
     */
    private void refreshHistory(String keyword){
        if(keyword.length() != 0){
            List<String> histories = lvAdapterHistories.data();

            // Check if exist
            if(histories.contains(keyword)){
                histories.remove(keyword);
            }

            // Refresh Histories
            String records = "";
            records += keyword + ",";
            // Writes the list after the keyword in the displayed order, newest first. Example:
            // display [b, c] with new keyword a saves "a,b,c,".
            for(int i=0;i<histories.size();i++){
                records += histories.get(i) + ",";
            }

            // commit writes synchronously, so the saved string is in place before search starts
            // the new task.
            SharedPreferences accountSettings = getSharedPreferences("tt_account", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = accountSettings.edit();
            editor.putString("tt_account_search_history", records);
            editor.commit();

            // Add to ListView
            histories.add(0, keyword);
            // The keyword is inserted only after saving because the loop above already wrote it at
            // the front; inserting earlier would store it twice.
            lvAdapterHistories.update(histories);
        }
    }

    /**
     * Empties both the stored string and the displayed list, so the ListView falls back to its
     * empty hint.
     */
    private void clearHistory(){
        SharedPreferences accountSettings = getSharedPreferences("tt_account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = accountSettings.edit();
        editor.putString("tt_account_search_history", "");
        editor.commit();

        lvAdapterHistories.update(new ArrayList<String>());
    }

    /**
     * Blank input does nothing: no history entry is saved and no task is started.
     */
    private void search(){
        String keyword = etSearch.getText().toString();

        if (keyword.length() != 0){
            refreshHistory(keyword);

            // A cancelled task does not get onPostExecute, so a slow older query cannot overwrite
            // the panels after a newer search.
            task.cancel(true);

            task = new SearchingTask();
            task.setKeyword(keyword);
            task.execute();
        }
    }
}
