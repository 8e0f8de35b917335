/*
 * Shows one tour product, either live by tour ID or as a stored snapshot by snapshot ID, with a
 * header, four tabbed fragments, favourite, rating, share and contact-agent actions. Data flows
 * one way: a server fetch stores the raw JSON with a timestamp through TourDbHandler,
 * loadDataFromDB decodes that cached record into tour, and fillDataIntoView pushes tour into the
 * header and every tab fragment. The base class's dataStatus field is shared by the refresh
 * button, the loaders and the failure callback to drive checkDataWithView. All HTTP replies come
 * back through onJHttpRequestSuccess or onJHttpRequestFailed and are told apart by the identifier
 * string given when the request was built.
 */
package com.norlavex.android.module.tour.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.ui.viewgroup.JImageTextButton;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.norlavex.android.R;
import com.norlavex.android.entity.message.ChannelInfoEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.entity.tour.TourDetailsEntity;
import com.norlavex.android.entity.tour.TourImageEntity;
import com.norlavex.android.entity.tour.TourSnapshotEntity;
import com.norlavex.android.module.account.LoginActivity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.message.room.RoomActivity;
import com.norlavex.android.module.search.result.SearchResultActivity;
import com.norlavex.android.module.tour.TourRatingListActivity;
import com.norlavex.android.service.data.sp.TTAccount;
import com.norlavex.android.service.data.sql.AccountDbHandler;
import com.norlavex.android.service.data.sql.MessageDbHandler;
import com.norlavex.android.service.data.sql.TourDbHandler;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.service.share.SocialShareHelper;
import com.norlavex.android.service.share.SocialShareManager;
import com.norlavex.android.system.library.adapters.ViewPagerAdapter;
import com.norlavex.android.system.library.interfaces.DataLoadingFragmentActivity;
import com.norlavex.android.system.tool.Tool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TourDetailsActivity extends DataLoadingFragmentActivity implements JHttpRequestInterface, IWeiboHandler.Response {

    /**
     * Equals the number of tabs added in prepareViewFragments; used as the pager's offscreen limit
     * so every tab fragment stays alive and can receive setData.
     */
    private static final int TAB_INDEX_COUNT = 4;

    //----------------------------- LAYOUT RELATED -----------------------------

    private ImageButton btnReturn;
    private ImageButton btnRefresh;
    private LinearLayout panelActionBar;
    private JImageTextButton btnFavorite;
    private JImageTextButton btnRating;
    private LinearLayout layoutSharePanel;
    private JImageTextButton btnShare;
    private LinearLayout btnShareWechat;
    private LinearLayout btnShareCircle;
    private LinearLayout btnShareSina;
    private LinearLayout btnShareQQ;
    private TextView tvTitle;
    private ImageView ivTourInfoImage;
    private TextView tvTourInfoName;
    private TextView tvTourInfoNumDays;
    private TextView tvTourInfoProvider;
    private Button btnContactAgent;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;

    private TourIntroFragment fragTourIntro;
    private TourItineraryFragment fragTourItinerary;
    private TourPriceFragment fragTourPrice;
    private TourTermsFragment fragTourTerms;

    //----------------------------- DATA RELATED -----------------------------

    private TTAccount account;
    /**
     * Positive only in live-tour mode; when it is not positive the activity works on snapshotID
     * and the tour ID is taken from the decoded entity instead.
     */
    private int tourID = -1;
    private int snapshotID = -1;
    /**
     * Starts as an empty entity and is replaced or filled by loadDataFromDB; in snapshot mode it
     * becomes the tour held inside the decoded snapshot.
     */
    private TourDetailsEntity tour = new TourDetailsEntity();

    //----------------------------- ACTIVITY RELATED -----------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = TTAccount.getInstance(this);

        // Both extras default to -1, so a caller passes one of them; a tour_id above zero takes
        // priority over snapshot_id everywhere below.
        tourID = getIntent().getIntExtra("tour_id", -1);
        snapshotID = getIntent().getIntExtra("snapshot_id", -1);

        setContentView(R.layout.activity_tour_details);
        // Hands control to the base class loading procedure, which uses the prepareView,
        // checkDataSource and load overrides below.
        startLoadingProcedures();
    }

    //----------------------------- LAYOUT HANDLING -----------------------------

    @Override
    protected void prepareViewBasic() {
        tvLastUpdate = (TextView) findViewById(R.id.tour_details_last_update);

        btnReturn = (ImageButton) findViewById(R.id.tour_details_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh = (ImageButton) findViewById(R.id.tour_details_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a fetch is running, so a second request cannot overlap the
                // first; setting LOADING before the request lets checkDataWithView show the
                // loading state at once.
                if (dataStatus != STATUS.LOADING) {
                    dataStatus = STATUS.LOADING;
                    checkDataWithView();
                    loadDataFromServer();
                }
            }
        });

        panelSysInfo = (TextView) findViewById(R.id.system_loading_tv);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.system_anim_loading);
        panelSysInfo.startAnimation(animation);

        panelContent = (CoordinatorLayout) findViewById(R.id.tour_details_main);
    }

    @Override
    protected void prepareViewComponents() {

        panelActionBar = (LinearLayout) findViewById(R.id.tour_details_action_bar);

        btnFavorite = (JImageTextButton) findViewById(R.id.tour_details_favorite);

        // Uses the intent's tourID as passed in to choose the starting icon, before any tour data
        // is decoded.
        AccountDbHandler db = new AccountDbHandler(account.getID());
        if (db.checkFavorite(this, tourID, AccountDbHandler.FAVORITE_TYPE_TOUR)) {
            btnFavorite.setImageResource(R.mipmap.icon_favored);
        }

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ID of -1 means nobody is logged in; the user is sent to LoginActivity and
                // nothing is stored.
                if (account.getID() == -1) {
                    String message = getString(R.string.tour_details_favor_login);
                    JToast.customize(TourDetailsActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                    Intent intent = new Intent(TourDetailsActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    AccountDbHandler db = new AccountDbHandler(account.getID());
                    // Toggles the local favourite record: a tour already favoured is removed and
                    // the icon reverts, otherwise it is added. In snapshot mode tourID is -1, so
                    // the ID comes from the decoded tour.
                    if (db.checkFavorite(TourDetailsActivity.this, tourID > 0 ? tourID : tour.id, AccountDbHandler.FAVORITE_TYPE_TOUR)) {
                        db.removeFavorite(TourDetailsActivity.this, tourID > 0 ? tourID : tour.id, AccountDbHandler.FAVORITE_TYPE_TOUR);
                        String message = getString(R.string.tour_details_favored_cancel);
                        btnFavorite.setImageResource(R.mipmap.icon_favor);
                        btnFavorite.setText(getString(R.string.tour_action_favor));
                        JToast.customize(TourDetailsActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                    } else {
                        db.addFavorite(TourDetailsActivity.this, tourID > 0 ? tourID : tour.id, AccountDbHandler.FAVORITE_TYPE_TOUR);
                        btnFavorite.setImageResource(R.mipmap.icon_favored);
                        btnFavorite.setText(getString(R.string.tour_action_favored));
                        String message = getString(R.string.tour_details_favored);
                        JToast.customize(TourDetailsActivity.this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
                    }
                }
            }
        });

        btnRating = (JImageTextButton) findViewById(R.id.tour_details_rating);
        btnRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TourDetailsActivity.this, TourRatingListActivity.class);
                intent.putExtra("tour_id", tourID > 0 ? tourID : tour.id);
                startActivity(intent);
            }
        });

        layoutSharePanel = (LinearLayout) findViewById(R.id.share_panel);

        btnShare = (JImageTextButton) findViewById(R.id.tour_details_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fade animation is started and the visibility switched at the same moment, so
                // a tap during the 400 ms animation toggles by the new visibility.
                if (layoutSharePanel.getVisibility() != View.VISIBLE) {
                    YoYo.with(Techniques.FadeInUp)
                            .duration(400)
                            .playOn(layoutSharePanel);
                    layoutSharePanel.setVisibility(View.VISIBLE);
                } else {
                    YoYo.with(Techniques.FadeOutDown)
                            .duration(400)
                            .playOn(layoutSharePanel);
                    layoutSharePanel.setVisibility(View.GONE);
                }
            }
        });

        btnShareWechat = (LinearLayout) findViewById(R.id.share_panel_wechat);
        btnShareWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareProduct(SocialShareManager.MEDIA.WECHAT);
            }
        });

        btnShareCircle = (LinearLayout) findViewById(R.id.share_panel_momento);
        btnShareCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareProduct(SocialShareManager.MEDIA.CIRCLE);
            }
        });

        btnShareSina = (LinearLayout) findViewById(R.id.share_panel_sina);
        btnShareSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareProduct(SocialShareManager.MEDIA.SINA);
            }
        });

        btnShareQQ = (LinearLayout) findViewById(R.id.share_panel_qq);
        btnShareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareProduct(SocialShareManager.MEDIA.QQ);
            }
        });

        btnContactAgent = (Button) findViewById(R.id.tour_details_order_btn);
        btnContactAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactAgent();
            }
        });

        tvTitle = (TextView) findViewById(R.id.tour_details_title);

        // Snapshot mode hides the favourite, rating and share bar and swaps the title, since a
        // snapshot is a stored copy rather than the live product.
        if (snapshotID > -1) {
            panelActionBar.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.tour_details_snapshot_title));

            // Only when the caller supplies snapshot_action is the confirm button shown; it
            // returns that string as snapshot_version on the launching intent with RESULT_OK and
            // closes.
            if (getIntent().hasExtra("snapshot_action")) {
                LinearLayout actionPanel = (LinearLayout) findViewById(R.id.tour_details_snapshot_action_panel);
                actionPanel.setVisibility(View.VISIBLE);

                Button actionBtn = (Button) findViewById(R.id.tour_details_snapshot_action);
                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = getIntent();
                        intent.putExtra("snapshot_version", getIntent().getStringExtra("snapshot_action"));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }

        ivTourInfoImage = (ImageView) findViewById(R.id.tour_details_info_image);

        tvTourInfoName = (TextView) findViewById(R.id.tour_details_info_name);
        tvTourInfoNumDays = (TextView) findViewById(R.id.tour_details_info_days);

        tvTourInfoProvider = (TextView) findViewById(R.id.tour_details_info_provider);
        // Opens an agent-mode search for the provider; it reads tour.agent at tap time, so it uses
        // whatever tour holds when tapped.
        tvTourInfoProvider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TourDetailsActivity.this, SearchResultActivity.class);
                intent.putExtra("mode", SearchResultActivity.MODE.AGENT);
                intent.putExtra("agent_name", tour.agent.name);
                intent.putExtra("agent_id", tour.agent.id);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void prepareViewFragments() {
        // Each tab fragment is resolved through ViewPagerAdapter.restored with the pager ID and
        // its fixed position 0 to 3, with a new instance supplied; positions must match the order
        // of addFragment calls below.
        fragTourIntro = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.tour_details_pager, 0, new TourIntroFragment());
        fragTourItinerary = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.tour_details_pager, 1, new TourItineraryFragment());
        fragTourPrice = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.tour_details_pager, 2, new TourPriceFragment());
        fragTourTerms = ViewPagerAdapter.restored(getSupportFragmentManager(), R.id.tour_details_pager, 3, new TourTermsFragment());

        viewPager = (ViewPager) findViewById(R.id.tour_details_pager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(fragTourIntro, getString(R.string.tour_details_tab1));
        viewPagerAdapter.addFragment(fragTourItinerary, getString(R.string.tour_details_tab2));
        viewPagerAdapter.addFragment(fragTourPrice, getString(R.string.tour_details_tab3));
        viewPagerAdapter.addFragment(fragTourTerms, getString(R.string.tour_details_tab4));
        viewPager.setAdapter(viewPagerAdapter);
        // With the limit equal to the tab count, all four fragments are kept, so setData in
        // fillDataIntoView reaches tabs the user has not opened yet.
        viewPager.setOffscreenPageLimit(TAB_INDEX_COUNT);

        tabLayout = (TabLayout) findViewById(R.id.tour_details_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    //----------------------------- DATA HANDLING -----------------------------

    @Override
    protected boolean checkDataSource() {
        // Marks loading before the lookup; the return value tells the base class whether a cached
        // record exists.
        dataStatus = STATUS.LOADING;

        TourDbHandler db = new TourDbHandler();
        Pair<String, String> data;
        if (tourID > 0) {
            data = db.loadTourDetails(this, tourID);
        } else {
            data = db.loadSnapshotDetails(this, snapshotID);
        }
        // The second element is the cached update timestamp; an empty string means nothing has
        // been stored for this ID.
        return data.second.length() > 0;
    }

    @Override
    protected void loadDataFromDB() {
        TourDbHandler db = new TourDbHandler();
        Pair<String, String> data;
        if (tourID > 0) {
            data = db.loadTourDetails(this, tourID);
        } else {
            data = db.loadSnapshotDetails(this, snapshotID);
        }

        // The cache timestamp is turned into the last-update text before decoding, so it is set
        // even when decoding fails.
        strLastUpdate = Tool.parseUpdateDate(this, data.second);
        try {
            // Live mode decodes the JSON straight into tour; snapshot mode decodes a
            // TourSnapshotEntity and takes its embedded tour.
            if (tourID > 0) {
                tour.decode(new JSimpleJSONObject(data.first));
            } else {
                // TODO: Validate the object content

                TourSnapshotEntity snapshot = new TourSnapshotEntity();
                snapshot.decode(new JSimpleJSONObject(data.first));
                tour = snapshot.tour;
            }
            dataStatus = STATUS.READY;
        } catch (Exception e) {
            // Any decode exception leaves the status INVALID, so fillDataIntoView skips filling
            // the views.
            dataStatus = STATUS.INVALID;
            e.printStackTrace();
        }

        // Called on every decode, including each reload after a successful server fetch.
        checkDataWithView();
    }

    @Override
    protected void loadDataFromServer() {
        // The request time is formatted with the API's configured pattern and sent as dt with
        // offset 0.
        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.api_system_dt_format), Locale.CHINA);
        String dt = sdf.format(new Date());

        HashMap<String, Object> data = new HashMap<>();
        // The same id key carries either the tour or the snapshot ID; the endpoint and the
        // identifier below decide how the server and the success callback treat it.
        data.put("id", (tourID > 0) ? tourID : snapshotID);
        data.put("dt", dt);
        data.put("offset", 0);

        String url = HttpRequestHelper.genURL(this, (tourID > 0) ? R.string.api_tour_details : R.string.api_product_snapshot);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, false);

        // The identifier is what onJHttpRequestSuccess and onJHttpRequestFailed switch on, so
        // these strings must match the cases there.
        JHttpPostRequest request = new JHttpPostRequest(this, this, (tourID > 0) ? "API_fetch_tour" : "API_fetch_snap", url, params, "");
        request.execute(TTApplication.getInstance());
    }

    @Override
    protected void fillDataIntoView() {
        if (dataStatus == STATUS.READY) {

            // Shows only the first image that is not a thumbnail and has a key. Example: images
            // [thumb, full A, full B] display A; if all are thumbnails the image view is left
            // unchanged.
            for (int i = 0; i < tour.images.size(); i++) {
                TourImageEntity image = tour.images.get(i);
                if (!image.thumb && image.key.length() > 0) {
                    String url = HttpRequestHelper.genImageURL(this, image.cat + "/" + image.key);
                    ImageLoader.getInstance().displayImage(url, ivTourInfoImage);
                    break;
                }
            }

            tvTourInfoName.setText(tour.name);
            // A service product shows a fixed label instead of the day count; other types format
            // numDays into the days string.
            tvTourInfoNumDays.setText(tour.type.equals("service") ? getString(R.string.tour_details_days_service) : getString(R.string.tour_details_days, "" + tour.numDays));
            // The days line is hidden whenever numDays is 0, for service products too.
            tvTourInfoNumDays.setVisibility((tour.numDays == 0) ? View.GONE : View.VISIBLE);
            tvTourInfoProvider.setText(tour.agent.name);

            fragTourIntro.setData(tour);
            fragTourItinerary.setData(tour);
            fragTourPrice.setData(tour);
            fragTourTerms.setData(tour);

            // Service products rename tab 1 in both the adapter and the already built TabLayout,
            // since setupWithViewPager has copied the titles earlier.
            if (tour.type.equals("service")) {
                viewPagerAdapter.updateTitle(1, getString(R.string.tour_details_tab2_service));
                tabLayout.getTabAt(1).setText(getString(R.string.tour_details_tab2_service));
            }
        }
    }

    //----------------------------- DATA GATHERING -----------------------------

    private void enterMessageCR(int channelID, String code) {
        ChannelInfoEntity channel = new ChannelInfoEntity();
        channel.id = channelID;
        channel.code = code;
        channel.type = "cr";
        // The tour name becomes the room topic; insertCRChannel stores the same name with the
        // channel.
        channel.topic = tour.name;

        Intent intent = new Intent(this, RoomActivity.class);
        intent.putExtra("channel_info", channel);
        startActivity(intent);
    }

    /**
     * Logged-out users are sent to login; otherwise a request for the product is posted and its
     * reply opens the chat room in onJHttpRequestSuccess.
     */
    private void contactAgent() {
        if (account.getID() == -1) {
            String message = getString(R.string.tour_details_not_login);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            HashMap<String, Object> data = new HashMap<>();
            data.put("product", tourID > 0 ? tourID : tour.id);

            String url = HttpRequestHelper.genURL(this, R.string.api_product_request);
            Map<String, String> params = HttpRequestHelper.genParams(this, data, true);

            JHttpPostRequest request = new JHttpPostRequest(this, this, "API_agent_contact", url, params, getString(R.string.msg_request));
            request.execute(TTApplication.getInstance());
        }
    }

    private void shareProduct(SocialShareManager.MEDIA media) {
        TourDbHandler db = new TourDbHandler();
        // The share image is built from the cached basic record's thumbnail key, not from
        // tour.images.
        TourBasicEntity basic = db.loadTourBasicByID(this, tour.id);

        if (basic.image_thumb.length() > 0) {
            String imageUrl = HttpRequestHelper.genImageURL(this,
                    getString(R.string.api_system_image_cat_product) + basic.image_thumb);
            // Only the in-memory image cache is searched; no download happens here, so an image
            // not yet loaded leads to sharing without a bitmap.
            List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUrl,
                    ImageLoader.getInstance().getMemoryCache());
            if (cached.size() > 0 && cached.get(0) != null) {
                // The share gets its own mutable copy of the cached bitmap rather than the
                // instance held by the image loader's cache.
                Bitmap bmp = cached.get(0).copy(cached.get(0).getConfig(), true);
                proceedProductShare(media, bmp);
                return;
            }
        }

        // Reached when there is no thumbnail key or no cached bitmap; the share then goes ahead
        // with a null image.
        proceedProductShare(media, null);
    }

    private void proceedProductShare(SocialShareManager.MEDIA media, Bitmap bmp) {
        TourDbHandler db = new TourDbHandler();
        // The basic record is loaded again here because this method receives only the media and
        // the bitmap from shareProduct.
        TourBasicEntity basic = db.loadTourBasicByID(this, tour.id);
        SocialShareManager manager = new SocialShareManager(this);
        switch (media) {
            case WECHAT:
                manager.shareToWechat(SocialShareHelper.forShareProduct(this, basic, bmp, SocialShareManager.MEDIA.WECHAT));
                break;
            case CIRCLE:
                manager.shareToCircle(SocialShareHelper.forShareProduct(this, basic, bmp, SocialShareManager.MEDIA.CIRCLE));
                break;
            case SINA:
                manager.shareToSina(this, SocialShareHelper.forShareProduct(this, basic, bmp, SocialShareManager.MEDIA.SINA));
                break;
            case QQ:
                manager.shareToQQ(this, SocialShareHelper.forShareProduct(this, basic, bmp, SocialShareManager.MEDIA.QQ));
                break;
        }
    }

    //----------------------------- Callbacks -----------------------------

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        TourDbHandler db = new TourDbHandler();
        // This fixed timestamp is stored with the raw JSON as the cache's update time, read back
        // as data.second by checkDataSource and loadDataFromDB.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String update_dt = sdf.format(new Date());

        switch (identifier) {
            case "API_fetch_tour":
                // The raw response is cached first and then reloaded, so the view is always filled
                // from the database copy rather than the reply itself.
                db.insertTourDetails(this, tourID, result.toString(), update_dt);
                loadDataFromDB();
                break;
            case "API_fetch_snap":
                db.insertSnapShotDetails(this, snapshotID, result.toString(), update_dt);
                loadDataFromDB();
                break;
            case "API_agent_contact":
                JSimpleJSONObject obj = new JSimpleJSONObject(result.toString());

                // Missing fields fall back to channel -1 and an empty code; the channel is stored
                // locally before the room opens.
                int channelID = obj.getInteger("channel", -1);
                String code = obj.getString("code", "");

                MessageDbHandler msgDB = new MessageDbHandler(account.getID());
                msgDB.insertCRChannel(this, channelID, tour.name, code);

                enterMessageCR(channelID, code);
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // An empty translated message means no toast for this error; the fetch branch below still
        // shows its own refresh-failed toast.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }

        if (identifier.equals("API_fetch_tour") || identifier.equals("API_fetch_snap")) {
            // A failed refresh keeps showing the previously loaded tour as READY. The state is
            // INVALID if tour is null or nothing is cached for this ID.
            dataStatus = (tour == null || !checkDataSource()) ? STATUS.INVALID : STATUS.READY;
            // checkDataSource sets LOADING as a side effect, but the assignment above runs after
            // it returns, so the final status is READY or INVALID.
            checkDataWithView();
            message = getString(R.string.tour_details_refresh_failed);
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Weibo share results arrive through this callback and are passed to the share helper.
        SocialShareHelper.handleSinaShareResponse(this, baseResponse);
    }
}
