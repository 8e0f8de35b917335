/*
 * Builds the home tab from locally stored data: an ad slider plus a single featured ad from the
 * database ad list, a row of theme views, a grid of up to four month recommendations and a list of
 * hot tours, all tinted with colors read from TTSP settings. onCreateView inflates the root view
 * once, keeps it, and then calls refresh. refresh applies the style first and then runs the fill
 * methods, so the adapters and panels already have their colors. Each month recommendation sends a
 * statistics request whose identifier ends in the tour's grid position, and the success callback
 * uses that position to write view and deal counts into the matching grid cell.
 */
package com.norlavex.android.module.homepage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.AdvertisementEntity;
import com.norlavex.android.entity.sub.ThemeBasicEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.search.navi.SearchNaviActivity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sp.TTSP;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpStaticRequest;
import com.norlavex.android.system.activity.WebURLActivity;
import com.norlavex.android.system.library.view.ExpandableHeightGridView;
import com.norlavex.android.system.library.view.ViewCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HomepageFragment extends Fragment implements
        JHttpRequestInterface,
        BaseSliderView.OnSliderClickListener {

    /**
     * The cached root view; once it is set, onCreateView returns it instead of inflating again.
     */
    private View view;
    private SliderLayout adSlider;
    private LinearLayout layoutHotTours;
    private ImageView adSingleRecommend;
    private ImageView adSingleRecommendBorder;
    private LinearLayout layoutThemeContainer;
    private ExpandableHeightGridView gvMonthRecommendations;
    private FrameLayout panelMonthRecommendation;
    private ImageView ivMonthRecommendationBanner;
    private TextView  tvMonthRecommendationBanner;

    private List<ThemeBasicEntity> themes;
    private List<AdvertisementEntity> ads;

    private HomepageThemeListAdapter lvAdapterHotThemes;
    private HomepageTourListAdapter lvAdapterHotTours;
    private HomepageTourGridAdapter gvAdapterMonthRecommendations;

    /**
     * Set only after every view and adapter has been looked up or created; until then refresh
     * returns at once, because its steps depend on them.
     */
    private boolean viewReady = false;
    /**
     * setUpStyle overwrites all four colors with the stored value or 0; a value of 0 means no
     * custom color, and the matching view keeps its layout default.
     */
    private int colorBG    = Color.WHITE;
    private int colorPanel = Color.WHITE;
    private int colorTitle = Color.WHITE;
    private int colorText  = Color.WHITE;

    /**
     * Cleared at the start of each month recommendation fill, so a refresh replaces earlier items.
     */
    private List<TourBasicEntity>  recommends = new ArrayList<TourBasicEntity>();
    /**
     * Hot tours in adapter order; the click listeners read a tour's id by its index in this list.
     */
    private List<TourBasicEntity>  tours      = new ArrayList<TourBasicEntity>();
    private TTAccount              account;
    private TourDbHandler          db         = new TourDbHandler();
    /**
     * Caps how many entries of the stored month list are examined, which also caps the grid size.
     */
    private static final int MONTH_RECOMMEND_SIZE = 4;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is returned without a second refresh, so the content is only rebuilt when
        // refresh is called from outside.
        if (view != null) {
            return view;
        }

        account = TTAccount.getInstance(getActivity());
        view = inflater.inflate(R.layout.activity_main_tab_homepage, container, false);

        adSlider           = (SliderLayout) view.findViewById(R.id.slider);
        layoutHotTours     = (LinearLayout) view.findViewById(R.id.homepage_tours_hot);
        adSingleRecommend  = (ImageView)    view.findViewById(R.id.homepage_ad_recommend);
        adSingleRecommendBorder = (ImageView)    view.findViewById(R.id.homepage_ad_recommend_border);
        layoutThemeContainer         = (LinearLayout) view.findViewById(R.id.homepage_theme_hot_container);
        lvAdapterHotThemes = new HomepageThemeListAdapter(getActivity());
        panelMonthRecommendation    = (FrameLayout) view.findViewById(R.id.homepage_month_recommend_panel);
        panelMonthRecommendation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                // Tapping the month panel opens the full search results in month mode.
                intent.putExtra("mode", SearchResultActivity.MODE.MONTH);
                startActivity(intent);
            }
        });
        ivMonthRecommendationBanner = (ImageView) view.findViewById(R.id.homepage_month_recommend_banner);
        tvMonthRecommendationBanner = (TextView)  view.findViewById(R.id.homepage_month_recommend_all);
        gvMonthRecommendations      = (ExpandableHeightGridView) view.findViewById(R.id.homepage_month_recommend_container);
        gvAdapterMonthRecommendations = new HomepageTourGridAdapter(getActivity());
        gvMonthRecommendations.setAdapter(gvAdapterMonthRecommendations);
        gvMonthRecommendations.setExpanded(true);
        gvMonthRecommendations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
                // The clicked grid position indexes the adapter's current items, which are the
                // list last passed to update.
                intent.putExtra("tour_id", gvAdapterMonthRecommendations.getItem(i).id);
                startActivity(intent);
            }
        });
        // The hot tour adapter has to exist before refresh, because setUpStyle sets its colors.
        lvAdapterHotTours = new HomepageTourListAdapter(getActivity());
        
        viewReady = true;
        refresh();

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (view != null) {
            // The cached view is detached from its old parent because onCreateView hands it back
            // again, and Android throws an exception when a view that already has a parent is
            // added to another one.
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }


    public void refresh() {
        // Called before onCreateView finishes, this does nothing.
        if (!viewReady) return;
        setUpStyle();
        fillSliderContainer();
        fillHotThemeContainer();
        fillMonthRecommendationContainer();
        fillHotTourList();
    }


    private void setUpStyle() {
        TTSP sp = new TTSP(getActivity());
        // Each color key defaults to 0, meaning unset.
        colorBG    = sp.getInt("tt_homepage_color_bg", 0);
        colorPanel = sp.getInt("tt_homepage_color_panel", 0);
        colorTitle = sp.getInt("tt_homepage_color_title", 0);
        colorText  = sp.getInt("tt_homepage_color_text", 0);

        if (colorBG != 0) {
            LinearLayout temp = (LinearLayout) view.findViewById(R.id.homepage_container);
            temp.setBackgroundColor(colorBG);
        }
        // The adapters always receive the colors, 0 included; what they do with 0 is up to them.
        lvAdapterHotTours.setStylePanel(colorPanel);
        lvAdapterHotTours.setStyleText(colorText);
        gvAdapterMonthRecommendations.setStylePanel(colorPanel);
        gvAdapterMonthRecommendations.setStyleText(colorText);
        if (colorText != 0) {
            tvMonthRecommendationBanner.setTextColor(colorText);
        }

        if (colorPanel != 0) {
            FrameLayout titlePanel = (FrameLayout)  view.findViewById(R.id.homepage_tours_hot_title);
            titlePanel.setBackgroundColor(colorPanel);
        }
        if (colorTitle != 0) {
            TextView titleTV     = (TextView)  view.findViewById(R.id.homepage_tours_hot_title_tv);
            titleTV.setTextColor(colorTitle);
        }
    }


    private void fillSliderContainer() {
        if (adSlider == null) return;
        ads = db.loadADList(getActivity());
        adSlider.removeAllSliders();
        // The loop starts at index 1 because the first ad is shown on its own below. Example: 4
        // ads, one of them at index 2 with no banner, give slides for indices 1 and 3 only.
        for (int i = 1; i < ads.size(); i++) {
            final AdvertisementEntity ad = ads.get(i);
            if (ad.banner.length() == 0) continue;
            DefaultSliderView sliderView = new DefaultSliderView(getActivity());
            Bundle bundle = new Bundle();
            // The ad URL travels in the slide's bundle and is read back in onSliderClick.
            bundle.putString("url", ad.url);
            // An ad with no content shows the app name as its description.
            sliderView
                    .description(ad.content.length() == 0 ? getString(R.string.app_name) : ad.content)
                    .image(ad.banner)
                    .bundle(bundle)
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this);
            adSlider.addSlider(sliderView);
        }
        adSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        adSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        adSlider.setCustomAnimation(new DescriptionAnimation());
        adSlider.setDuration(4000);

        // show 1st ad as single ad
        if (ads.size() > 0) {
            final AdvertisementEntity ad = ads.get(0);
            if (ad.banner.length() > 0) {
                // The image loads asynchronously, and the single-ad views become visible only when
                // a non-null bitmap arrives; if the load fails or is cancelled, they stay as they
                // are.
                ImageLoader.getInstance().loadImage(ad.banner, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {}

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            adSingleRecommend.setImageBitmap(loadedImage);
                            adSingleRecommend.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.FadeInDown)
                                    .duration(400)
                                    .playOn(adSingleRecommend);
                            adSingleRecommendBorder.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {}
                });
                // The click listener is only attached when the ad has a URL; it opens the page
                // with the account id and token.
                if (ad.url.length() > 0) {
                    adSingleRecommend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), WebURLActivity.class);
                            intent.putExtra("self_id", account.getID());
                            intent.putExtra("token", account.getToken());
                            intent.putExtra("web_url", ad.url);
                            intent.putExtra("web_name", getString(R.string.app_name));
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }



    private void fillHotThemeContainer() {
        if (view == null) return;
        themes = db.loadThemeList(getActivity());
        lvAdapterHotThemes.update(themes);
        // Old theme rows are removed first so that a refresh replaces them instead of adding
        // duplicates.
        layoutThemeContainer.removeAllViewsInLayout();
        for (int i = 0; i < lvAdapterHotThemes.getCount(); i++) {
            final ThemeBasicEntity theme = lvAdapterHotThemes.getItem(i);
            // Rows come from calling the adapter's getView directly with no recycled view and no
            // parent, and they are placed in a plain LinearLayout rather than a list view.
            final View v = lvAdapterHotThemes.getView(i, null, null);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                    intent.putExtra("mode", SearchResultActivity.MODE.THEME);
                    // The theme's name_zh_CN field is passed as the display name.
                    intent.putExtra("theme_name", theme.name_zh_CN);
                    intent.putExtra("theme_id", theme.id);
                    startActivity(intent);
                }
            });
            layoutThemeContainer.addView(v);
        }
    }



    private void fillMonthRecommendationContainer() {
        if (view == null) return;
        recommends.clear();

        TTSP sp = new TTSP(getActivity());
        String banner = sp.getStr("tt_account_recommendation_month_banner", "");
        // With no stored banner URL, the banner image view keeps whatever it already showed.
        if (banner.length() > 0) {
            ImageLoader.getInstance().displayImage(banner, ivMonthRecommendationBanner);
        }

        String record = sp.getStr("tt_account_recommendation_month_products", "");
        if (record.length() > 0) {
            // The stored value is a comma-separated list of tour ids, and only its first four
            // entries are examined. Example: "5,,7,9,11" checks 5, the empty entry, 7 and 9, and
            // 11 is never reached, so the grid holds at most three tours.
            String[] recommendations = record.split(",");
            for (int i=0; i < Math.min(recommendations.length, MONTH_RECOMMEND_SIZE); i++) {
                String id = recommendations[i];
                if (id.length() > 0) {
                    // Each non-empty entry must be a decimal integer for parseInt.
                    TourBasicEntity tour = db.loadTourBasicByID(getActivity(), Integer.parseInt(id));
                    // Only tours with status above 0 are shown and get statistics.
                    if (tour.status > 0) {
                        // recommends.size() before the add is the position this tour will take in
                        // the grid; the statistics callback uses it to find the cell.
                        fetchProductStat(recommends.size(), tour.id);
                        recommends.add(tour);
                    }
                }
            }
        }
        gvAdapterMonthRecommendations.update(recommends);
    }


    public void fillHotTourList() {
        // Returns if onCreateView has not yet looked up the hot tour layout.
        if (layoutHotTours == null) return;

        tours = loadTourBasicListFromDB();
        lvAdapterHotTours.update(tours);
        layoutHotTours.removeAllViewsInLayout();
        for (int i = 0; i < lvAdapterHotTours.getCount(); i++) {
            final View v = lvAdapterHotTours.getView(i, null, null);
            // The index is copied into a final local so that the listener can use it to read
            // tours.
            final int temp = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
                    intent.putExtra("tour_id", tours.get(temp).id);
                    startActivity(intent);
                }
            });
            v.setClickable(true);
            layoutHotTours.addView(v);
        }

        // A load-more view is appended after the tours and opens search navigation; it takes the
        // panel color when one is set.
        View v = ViewCreator.createLoadMore(getActivity());
        v.findViewById(R.id.system_load_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchNaviActivity.class);
                startActivity(intent);
            }
        });
        if (colorPanel != 0) {
            v.findViewById(R.id.system_load_more).setBackgroundColor(colorPanel);
        }
        layoutHotTours.addView(v);
    }




    private List<TourBasicEntity> loadTourBasicListFromDB() {
        TourDbHandler db = new TourDbHandler();
        List<TourBasicEntity> result = new ArrayList<TourBasicEntity>();

        // len is the target list size, but every valid recommended id is kept, so the list can
        // hold more than 10 and then receives no random tours.
        int len = 10;
        TTSP sp = new TTSP(getActivity());
        // This key holds the hot tour recommendations, separate from the month list; ids whose
        // loaded tour has id 0 or less are dropped.
        String record = sp.getStr("tt_account_recommendation", "");
        if (record != null && record.length() > 0) {
            String[] recommendations = record.split(",");
            for (int i=0; i < recommendations.length; i++) {
                String id = recommendations[i];
                if (id.length() > 0) {
                    TourBasicEntity tour = db.loadTourBasicByID(getActivity(), Integer.parseInt(id));
                    if (tour.id > 0) {
                        result.add(tour);
                    }
                }
            }
        }
        // Fills the list up to 10 with tours taken from a random offset. Example: with 3
        // recommended tours and 50 in total, nextInt(50) - 10 gives an offset from -10 to 39, a
        // negative offset is raised to 0, and 7 more tours are requested. With no tours, none are added.
        if (result.size() < len) {
            int count = db.countTourBasicList(getActivity());
            if (count > 0) {
                Random rn = new Random();
                int offset = Math.max(0, rn.nextInt(count) - len);
                // Tours already in the list are not excluded, so the random part can repeat a
                // recommended tour.
                result.addAll(db.loadTourBasicList(getActivity(), len - result.size(), offset));
            }
        }
        return result;
    }


    private void fetchProductStat(int order, int id) {
        // The URL joins the root address with the statistics path formatted with the tour id; the
        // request sends no parameters and shows an empty message.
        String url =  HttpRequestHelper.getRootFile(getActivity()) + getString(R.string.api_tour_statistic, id);
        Map<String, String> params = new HashMap<String, String>();

        JHttpStaticRequest request = new JHttpStaticRequest(
                getActivity(), this,
                "API_tour_stat" + order, url, params, "");
        request.execute(TTApplication.getInstance());
    }


    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Reads the URL stored by fillSliderContainer; an empty URL means a tap does nothing.
        String url = slider.getBundle().get("url").toString();
        if (url.length() > 0) {
            Intent intent = new Intent(getActivity(), WebURLActivity.class);
            intent.putExtra("self_id", account.getID());
            intent.putExtra("token", account.getToken());
            intent.putExtra("web_url", url);
            intent.putExtra("web_name", getString(R.string.app_name));
            startActivity(intent);
        }
    }


    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        if (identifier.startsWith("API_tour_stat")) {
            JSimpleJSONObject response = new JSimpleJSONObject(result.toString());
            // Counts missing from the response default to -1 and are shown as -1.
            int viewCount = response.getInteger("view_cnt", -1);
            int dealCount = response.getInteger("deal_cnt", -1);
            try {
                // Removing the prefix gives back the grid position. If the cell cannot be found or
                // the text fails to parse, the exception is caught and that cell simply shows no
                // statistics.
                int order = Integer.parseInt(identifier.replace("API_tour_stat", ""));
                TextView tvViewCnt = (TextView) gvMonthRecommendations.getChildAt(order).findViewById(R.id.homepage_tour_stat_view);
                tvViewCnt.setText(getString(R.string.homepage_tour_view, viewCount));
                tvViewCnt.setVisibility(View.VISIBLE);
                TextView tvDealCnt = (TextView) gvMonthRecommendations.getChildAt(order).findViewById(R.id.homepage_tour_stat_deal);
                tvDealCnt.setText(getString(R.string.homepage_tour_deal, dealCount));
                tvDealCnt.setVisibility(View.VISIBLE);
            }
            catch (Exception e ) {e.printStackTrace();}

        }
    }
    /**
     * Failed statistics requests are ignored, so the stat views stay as the adapter left them.
     */
    @Override
    public void onJHttpRequestFailed(String identifier, int code) {}


}
