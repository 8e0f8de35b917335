/*
 * Builds the home tab: an advertisement slider, a row of theme banners, a grid of month picks and
 * a list of hot tours, filled from TourDbHandler and the "tt_account" shared preferences.
 * onCreateView inflates the layout once, keeps it for later calls, wires the fixed click handlers
 * and then calls refresh. refresh first reads the stored colors and hands them to the adapters,
 * then fills each section in turn. The theme and hot-tour sections are plain LinearLayouts filled
 * with views made by calling the adapters' getView directly. Taps open MainSearchActivity,
 * TourDetailsActivity or WebURLActivity with extras.
 */
package com.norlavex.android.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.system.activity.WebURLActivity;
import com.norlavex.android.system.database.TourDbHandler;
import com.norlavex.android.system.library.view.ExpandableHeightGridView;
import com.norlavex.android.system.library.view.ViewCreator;
import com.norlavex.android.system.object.AdvertisementObject;
import com.norlavex.android.system.object.ThemeBasicObject;
import com.norlavex.android.system.object.TourBasicObject;
import com.norlavex.android.tour.TourDetailsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HomepageFragment extends Fragment implements BaseSliderView.OnSliderClickListener {

    /**
     * Root view, kept after onDestroyView so a later onCreateView returns it as is and the setup
     * below runs once per fragment instance.
     */
    private View view;
    /**
     * Set only after every view and adapter field is assigned, so a call to refresh from outside
     * before onCreateView does nothing instead of touching null fields.
     */
    private boolean viewReady = false;
    /**
     * The four colors use -1 as "not stored"; setUpStyle and both tour adapters skip any color
     * equal to -1, so a stored value of exactly -1 (opaque white as ARGB) is treated as unset.
     */
    private int colorBG = -1;
    private int colorPanel = -1;
    private int colorTitle = -1;
    private int colorText = -1;

    private SliderLayout adSlider;
    private List<AdvertisementObject> ads;

    private LinearLayout layoutThemeContainer;
    private List<ThemeBasicObject> themes;
    private HomepageThemeListAdapter lvAdapterHotThemes;

    private FrameLayout panelMonthRecommendation;
    private ImageView ivMonthRecommendationBanner;
    private ExpandableHeightGridView gvMonthRecommendations;
    private HomepageTourGridAdapter gvAdapterMonthRecommendations;
    /**
     * One list instance that fillMonthRecommendationContainer clears and refills, and that is
     * handed to the grid adapter, so both hold the same list.
     */
    private List<TourBasicObject> recommends = new ArrayList<>();

    private LinearLayout layoutHotTours;
    /**
     * Replaced with a new list on each fillHotTourList; the row click handlers read this field by
     * index when clicked, not when built.
     */
    private List<TourBasicObject> tours = new ArrayList<>();
    private HomepageTourListAdapter lvAdapterHotTours;

    private TourDbHandler db = new TourDbHandler();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Android may call onCreateView again after onDestroyView; the cached view is returned,
        // and onDestroyView has already detached it from its old parent so the container can add
        // it again.
        if (view != null) {
            return view;
        }

        // 1. Initialization
        view = inflater.inflate(R.layout.activity_main_tab_homepage, container, false);

        adSlider = (SliderLayout)view.findViewById(R.id.slider);

        layoutHotTours = (LinearLayout)view.findViewById(R.id.homepage_tours_hot);

        layoutThemeContainer = (LinearLayout)view.findViewById(R.id.homepage_theme_hot_container);
        lvAdapterHotThemes = new HomepageThemeListAdapter(this.getActivity());

        panelMonthRecommendation = (FrameLayout)view.findViewById(R.id.homepage_month_recommend_panel);
        // The whole month panel opens the search screen in MONTH mode; taps on grid items are
        // handled by the item listener below instead.
        panelMonthRecommendation.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainSearchActivity.class);
                intent.putExtra("mode", MainSearchActivity.MODE.MONTH);
                startActivity(intent);
            }
        });
        ivMonthRecommendationBanner = (ImageView)view.findViewById(R.id.homepage_month_recommend_banner);
        gvMonthRecommendations = (ExpandableHeightGridView)view.findViewById(R.id.homepage_month_recommend_container);
        gvAdapterMonthRecommendations = new HomepageTourGridAdapter(this.getActivity());
        gvMonthRecommendations.setAdapter(gvAdapterMonthRecommendations);
        gvMonthRecommendations.setExpanded(true);
        gvMonthRecommendations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
                // The position comes from the grid, so it indexes the adapter's list, which is the
                // same list as recommends.
                intent.putExtra("tour_id", gvAdapterMonthRecommendations.getItem(position).id);
                startActivity(intent);
            }
        });

        // hot tours
        lvAdapterHotTours = new HomepageTourListAdapter(this.getActivity());

        // Must be set before refresh, which returns without work while this is false.
        viewReady = true;
        refresh();

        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        // Detaching here is what lets the cached view be returned and added again; a view that
        // still has a parent cannot be added to another ViewGroup.
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup)view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }

    /**
     * Order matters: setUpStyle runs first so the adapters have their colors before any getView
     * call, and so colorPanel is loaded before fillHotTourList tints the load-more view.
     */
    public void refresh() {
        if (viewReady) {
            setUpStyle();
            fillSliderContainer();
            fillHotThemeContainer();
            fillMonthRecommendationContainer();
            fillHotTourList();
        }
    }

    /**
     * Each color defaults to -1 when the key is missing. A color applied to a view earlier stays
     * on that view if a later refresh reads -1, since nothing resets it.
     */
    private void setUpStyle() {
        SharedPreferences sp = this.getActivity().getSharedPreferences("tt_account", Context.MODE_PRIVATE);
        colorBG = sp.getInt("tt_homepage_color_bg", -1);
        colorPanel = sp.getInt("tt_homepage_color_panel", -1);
        colorTitle = sp.getInt("tt_homepage_color_title", -1);
        colorText = sp.getInt("tt_homepage_color_text", -1);

        if (colorBG != -1) {
            LinearLayout temp = (LinearLayout) view.findViewById(R.id.homepage_container);
            temp.setBackgroundColor(colorBG);
        }

        // Passed on even when -1, because each adapter does its own -1 check per row.
        lvAdapterHotTours.setStyle(colorPanel, colorText);
        gvAdapterMonthRecommendations.setStyle(colorPanel, colorText);

        if (colorPanel != -1) {
            FrameLayout titlePanel = (FrameLayout) view.findViewById(R.id.homepage_tours_hot_title);
            titlePanel.setBackgroundColor(colorPanel);
        }

        if (colorTitle != -1) {
            TextView titleTV = (TextView) view.findViewById(R.id.homepage_tours_hot_title_tv);
            titleTV.setTextColor(colorTitle);
        }
    }

    /**
     * Reloads the ads and rebuilds the slider from scratch; removeAllSliders keeps a repeated
     * refresh from stacking duplicate slides.
     */
    private void fillSliderContainer() {
        if (adSlider != null) {
            ads = db.loadADList(this.getActivity());

            adSlider.removeAllSliders();
            for (AdvertisementObject ad: ads) {
                // Ads with an empty banner get no slide at all.
                if (ad.banner.length() != 0) {
                    if (ad.banner.startsWith("https")) {
                        ad.banner = "http" + ad.banner.substring(5);
                    }
                    TextSliderView textSliderView = new TextSliderView(this.getActivity());
                    Bundle bundle = new Bundle();
                    // The click URL travels with the slide in its bundle; onSliderClick reads it
                    // back under the same "url" key.
                    bundle.putString("url", ad.url);
                    // An empty ad text falls back to the app name as the slide caption.
                    textSliderView
                            .description(ad.content.length() == 0 ? this.getString(R.string.app_name) : ad.content)
                            .image(ad.banner)
                            .bundle(bundle)
                            .setScaleType(BaseSliderView.ScaleType.Fit)
                            .setOnSliderClickListener(this);
                    adSlider.addSlider(textSliderView);
                }
            }
            adSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            adSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            adSlider.setCustomAnimation(new DescriptionAnimation());
            adSlider.setDuration(4000);
        }
    }

    /**
     * Each theme view comes from getView with a null convertView, so every row is newly inflated;
     * the adapter serves only as a view factory for the LinearLayout.
     */
    private void fillHotThemeContainer() {
        if (view != null) {
            themes = db.loadThemeList(this.getActivity());
            lvAdapterHotThemes.update(themes);

            // Clears the rows of the previous refresh; without it each refresh would append a
            // second copy of every theme.
            layoutThemeContainer.removeAllViewsInLayout();
            for (int i = 0; i < lvAdapterHotThemes.getCount(); i++) {
                // The theme object is captured per row, so the click extras do not depend on the
                // index or on later changes to themes.
                final ThemeBasicObject theme = lvAdapterHotThemes.getItem(i);
                View v = lvAdapterHotThemes.getView(i, null, null);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MainSearchActivity.class);
                        intent.putExtra("mode", MainSearchActivity.MODE.THEME);
                        intent.putExtra("theme_name", theme.name_zh_CN);
                        intent.putExtra("theme_id", theme.id);
                        startActivity(intent);
                    }
                });
                layoutThemeContainer.addView(v);
            }
        }
    }

    /**
     * Reads the month banner and a comma-separated list of tour ids from preferences and loads
     * each tour by id. For "12,,7," split gives "12", "" and "7"; the empty piece is skipped,
     * giving tours 12 and 7. A non-numeric piece makes parseInt throw NumberFormatException.
     */
    private void fillMonthRecommendationContainer() {
        if (view != null) {
            recommends.clear();
            SharedPreferences sp = this.getActivity().getSharedPreferences("tt_account", Context.MODE_PRIVATE);
            String banner = sp.getString("tt_account_recommendation_month_banner", "");
            // With no stored banner the ImageView is left showing whatever it showed before.
            if (banner.length() > 0) {
                if (banner.startsWith("https")) {
                    banner = "http" + banner.substring(5);
                }
                ImageLoader.getInstance().displayImage(banner, ivMonthRecommendationBanner);
            }

            String record = sp.getString("tt_account_recommendation_month_products", "");
            if (record != null && record.length() > 0) {
                String[] recommendations = record.split(",");
                for (int i = 0; i < recommendations.length; i++) {
                    String id = recommendations[i];
                    if (id.length() > 0) {
                        // The field list is cleared above, so a refresh replaces the month
                        // picks. The grid adapter shows at most four items.
                        recommends.add(db.loadTourBasicByID(this.getActivity(), Integer.parseInt(id)));
                    }
                }
            }
            // Always called, even with an empty list, so an emptied record empties the grid.
            gvAdapterMonthRecommendations.update(recommends);
        }
    }

    /**
     * Rebuilds the hot-tour rows from loadTourBasicListFromDB and appends a load-more view at the
     * end that opens MainSearchActivity with no mode extra.
     */
    public void fillHotTourList() {
        if (layoutHotTours != null) {
            tours = loadTourBasicListFromDB();
            lvAdapterHotTours.update(tours);

            // Clears the old rows and the old load-more view before rebuilding, so a refresh does
            // not duplicate them.
            layoutHotTours.removeAllViewsInLayout();
            for (int i = 0; i < lvAdapterHotTours.getCount(); i++) {
                View v = lvAdapterHotTours.getView(i, null, null);
                // Only the index is captured; the handler looks it up in tours at click time,
                // which matches because all rows are rebuilt whenever tours is replaced.
                final int finalI = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
                        intent.putExtra("tour_id", tours.get(finalI).id);
                        startActivity(intent);
                    }
                });
                v.setClickable(true);
                layoutHotTours.addView(v);
            }

            View v = ViewCreator.createLoadMore(this.getActivity());
            v.findViewById(R.id.system_load_more).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MainSearchActivity.class);
                    startActivity(intent);
                }
            });
            // Reads colorPanel as loaded by setUpStyle, which refresh runs first.
            if (colorPanel != -1) {
                v.findViewById(R.id.system_load_more).setBackgroundColor(colorPanel);
            }
            layoutHotTours.addView(v);
        }
    }

    /**
     * Returns the stored recommended tours in stored order, then tops up to ten with tours from a
     * random offset. With 3 stored ids it asks the handler for 10 - 3 = 7 more. With ten or more
     * stored ids nothing is added and all of them are returned.
     */
    private List<TourBasicObject> loadTourBasicListFromDB() {
        TourDbHandler db = new TourDbHandler();
        List<TourBasicObject> result = new ArrayList<>();

        SharedPreferences sp = this.getActivity().getSharedPreferences("tt_account", Context.MODE_PRIVATE);
        String record = sp.getString("tt_account_recommendation", "");

        if (record != null && record.length() > 0) {
            String[] recommendations = record.split(",");
            for (int i = 0; i < recommendations.length; i++) {
                String id = recommendations[i];
                // Empty pieces from doubled or trailing commas are skipped; a non-numeric piece
                // throws NumberFormatException from parseInt.
                if (id.length() > 0) {
                    result.add(db.loadTourBasicByID(this.getActivity(), Integer.parseInt(id)));
                }
            }
        }
        if (result.size() < 10) {
            // For example, with a count of 50 the offset falls between -10 and 39, and a negative
            // offset is raised to 0. With no tours, none are added.
            int count = db.countTourBasicList(this.getActivity());
            if (count > 0) {
                Random rn = new Random();
                int offset = Math.max(0, rn.nextInt(count) - 10);
                result.addAll(db.loadTourBasicList(this.getActivity(), 10 - result.size(), offset));
            }
        }

        return result;
    }

    @Override public void onSliderClick(BaseSliderView slider) {
        // Reads the "url" put in the slide's bundle by fillSliderContainer; a slide with an empty
        // URL ignores the tap.
        String url = slider.getBundle().get("url").toString();
        if (url.length() > 0) {
            SharedPreferences sp = this.getActivity().getSharedPreferences("tt_account", Context.MODE_PRIVATE);
            // The stored user id and token default to empty strings and are passed along with the
            // URL, and the app name goes under web_name.
            String selfID = sp.getString("tt_account_userid", "");
            String token = sp.getString("tt_account_token", "");

            Intent intent = new Intent(getActivity(), WebURLActivity.class);
            intent.putExtra("self_id", selfID);
            intent.putExtra("token", token);
            intent.putExtra("web_url", url);
            intent.putExtra("web_name", this.getString(R.string.app_name));
            startActivity(intent);
        }
    }
}
