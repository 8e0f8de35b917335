/*
 * Synchronizes one kind of server data per instance, chosen by MODE. The mode fixes the API
 * resource and, for rate, agent, division, spot and product, an incremental cursor: an update
 * timestamp plus a row offset. The cursor comes from TTSP preferences or, failing that, the
 * database's latest update time. execute posts the request. The success callback decodes the JSON,
 * writes it to the database or preferences, and calls the listener. The four paged modes call
 * execute again while full batches arrive. They save the cursor after every page so an interrupted
 * run resumes where it stopped.
 */
package com.norlavex.android.service.sync;

import android.content.Context;
import android.util.Log;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.AdvertisementEntity;
import com.norlavex.android.entity.sub.LocationEntity;
import com.norlavex.android.entity.sub.LocationSpotEntity;
import com.norlavex.android.entity.sub.ThemeBasicEntity;
import com.norlavex.android.entity.tour.TourAgentEntity;
import com.norlavex.android.entity.tour.TourBasicEntity;
import com.norlavex.android.entity.tour.TourRateEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.service.data.sp.TTSP;
import com.norlavex.android.service.data.sql.LocationDbHandler;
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

public class DataSyncTask implements JHttpRequestInterface{
    
    private static final String TAG = DataSyncTask.class.getSimpleName();
    
    /**
     * Preference keys for the resume cursor: each DATE key holds the timestamp sent as "update",
     * each OFFSET key the number of rows already fetched for that timestamp; rate keeps only a
     * date.
     */
    public static String SYNC_RATE_DATE = "tt_sync_rate_dt";
    
    public static String SYNC_AGENT_DATE = "tt_sync_agent_dt";
    public static String SYNC_AGENT_OFFSET = "tt_sync_agent_offset";
    
    public static String SYNC_DIVISION_DATE = "tt_sync_division_dt";
    public static String SYNC_DIVISION_OFFSET = "tt_sync_division_offset";
    
    public static String SYNC_SPOT_DATE = "tt_sync_spot_dt";
    public static String SYNC_SPOT_OFFSET = "tt_sync_spot_offset";
    
    public static String SYNC_PRODUCT_DATE = "tt_sync_product_dt";
    public static String SYNC_PRODUCT_OFFSET = "tt_sync_product_offset";
    
    /**
     * Page-size threshold: a response with fewer rows than this is taken as the last page, so
     * exactly 100 rows triggers another request.
     */
    public static int UPDATE_DATE_BATCH = 100;
    
    /**
     * Fallback timestamp, in the same digit layout as sdf2, used when neither preferences nor the
     * database give one.
     */
    public static String SYNC_TIME_DEFAULT = "20000101000000";
    
    /**
     * One value per server endpoint; NONE is only the field's initial value and has no API or
     * response handling.
     */
    public enum MODE{
        NONE,
        RATE,
        AGENT,
        DIVISION,
        SPOT,
        PRODUCT,
        AD,
        THEME,
        RECOMMEND,
        MONTH,
        STYLE;
    }
    
    private Context ct;
    private TTSP sp;
    private MODE mode = MODE.NONE;
    /**
     * String resource id of the endpoint, which HttpRequestHelper.genURL turns into a URL; -1
     * until setSyncAPI maps the mode.
     */
    private int api = -1;
    
    private DataSyncTaskInterface listener;
    
    /**
     * Cursor sent with every request. For modes without saved keys, offset stays 0 and update ends
     * up as SYNC_TIME_DEFAULT.
     */
    private String update = "";
    private int offset = 0;
    
    /**
     * sdf1 and sdf2 are handed to the database handlers to convert stored times; sdf2 also stamps
     * the request's "dt" field.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    
    /**
     * mode must be assigned before setSyncAPI and setLastSyncDate, since both switch on it.
     */
    public DataSyncTask(Context ct, DataSyncTaskInterface listener, MODE mode){
        this.ct = ct;
        this.sp = new TTSP(ct);
        this.listener = listener;
        this.mode = mode;
        setSyncAPI();
        setLastSyncDate();
    }
    
    /**
     * Reads update and offset at call time, so a repeat call after a full page asks for the next
     * page. The mode name serves as the request identifier.
     */
    public void execute(){
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("dt", sdf2.format(new Date()));
        data.put("update", update);
        data.put("offset", offset);
        // Only the homepage style request carries the extra "theme" parameter.
        if(mode.equals(MODE.STYLE)){
            data.put("theme", 1);
        }
        
        String url = HttpRequestHelper.genURL(ct, api);
        Map<String, String> params = HttpRequestHelper.genParams(ct, data, false);
        JHttpPostRequest request = new JHttpPostRequest(ct, this, mode.toString(), url, params, "");
        request.execute(TTApplication.getInstance());
    }
    
    public void setSyncAPI(){
        switch(mode){
        case RATE:
            api = R.string.api_update_rate;
            break;
        case AGENT:
            api = R.string.api_update_agent;
            break;
        case DIVISION:
            api = R.string.api_update_division;
            break;
        case SPOT:
            api = R.string.api_update_spot;
            break;
        case PRODUCT:
            api = R.string.api_update_product;
            break;
        case AD:
            api = R.string.api_update_advertisement;
            break;
        case THEME:
            api = R.string.api_update_theme;
            break;
        case RECOMMEND:
            api = R.string.api_update_recommendation;
            break;
        case MONTH:
            api = R.string.api_update_recommendation_month;
            break;
        case STYLE:
            api = R.string.api_update_homepage_style;
            break;
        default:
            break;
        }
    }
    
    /**
     * A saved preference value wins. The database's latest update time is only the default for a
     * missing key, and Java still evaluates that default argument before the lookup.
     */
    public void setLastSyncDate(){
        TourDbHandler tourDB = new TourDbHandler();
        LocationDbHandler locDB = new LocationDbHandler();
        switch(mode){
        case RATE:
            update = sp.getStr(SYNC_RATE_DATE, tourDB.getRateLastUpdateTime(ct, sdf1, sdf2));
            break;
        case AGENT:
            offset = sp.getInt(SYNC_AGENT_OFFSET, 0);
            update = sp.getStr(SYNC_AGENT_DATE, tourDB.getAgentLastUpdateTime(ct, sdf1, sdf2));
            break;
        case DIVISION:
            offset = sp.getInt(SYNC_DIVISION_OFFSET, 0);
            update = sp.getStr(SYNC_DIVISION_DATE, locDB.getDivisionLastUpdateTime(ct, sdf1, sdf2));
            break;
        case SPOT:
            offset = sp.getInt(SYNC_SPOT_OFFSET, 0);
            update = sp.getStr(SYNC_SPOT_DATE, locDB.getSpotLastUpdateTime(ct, sdf1, sdf2));
            break;
        case PRODUCT:
            offset = sp.getInt(SYNC_PRODUCT_OFFSET, 0);
            update = sp.getStr(SYNC_PRODUCT_DATE, tourDB.getProductsLastUpdateTime(ct, sdf1, sdf2));
            break;
        default:
            break;
        }
        
        // Catches both modes with no cursor and a database that returned null or an empty time.
        if(update == null || update.length() == 0){
            update = SYNC_TIME_DEFAULT;
        }
    }
    
    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        TourDbHandler tourDB = new TourDbHandler();
        LocationDbHandler locDB = new LocationDbHandler();
        switch(mode){
        case RATE:
        {
            JSimpleJSONArray rateArray = new JSimpleJSONArray(result.toString());
            Log.d(TAG, "insert rates ---> " + rateArray.getSize());
            List<TourRateEntity> rates = new ArrayList<TourRateEntity>();
            for(int i=0; i<rateArray.getSize(); i++){
                TourRateEntity rate = new TourRateEntity();
                rate.decode(rateArray.getJSONObject(i));
                rates.add(rate);
            }
            tourDB.updateDBRates(ct, rates);
            // Rates come in a single response. The saved date is read back from the database after
            // the write, so the next sync starts from the newest stored row.
            sp.setStr(SYNC_RATE_DATE, tourDB.getRateLastUpdateTime(ct, sdf1, sdf2));
            listener.onDataSyncCompleted();
        }
            break;
        case AGENT:
        {
            JSimpleJSONArray agentArray = new JSimpleJSONArray(result.toString());
            Log.d(TAG, "insert agents ---> " + agentArray.getSize());
            List<TourAgentEntity> agents = new ArrayList<TourAgentEntity>();
            for(int i=0; i<agentArray.getSize(); i++){
                TourAgentEntity agent = new TourAgentEntity();
                agent.decode(agentArray.getJSONObject(i));
                agents.add(agent);
            }
            tourDB.updateDBAgents(ct, agents);
            // Example: update T, offset 0, 100 agents returned gives offset 100, and T and 100 are
            // saved before fetching again. A following page of 37 saves the database's newest
            // time, resets the offset to 0 and completes.
            if(agents.size() < UPDATE_DATE_BATCH){
                sp.setStr(SYNC_AGENT_DATE, tourDB.getAgentLastUpdateTime(ct, sdf1, sdf2));
                sp.setInt(SYNC_AGENT_OFFSET, 0);
                listener.onDataSyncCompleted();
            } else {
                offset = offset + agents.size();
                // The timestamp stays fixed across pages so the offset keeps counting within the
                // same server result set.
                sp.setStr(SYNC_AGENT_DATE, update);
                sp.setInt(SYNC_AGENT_OFFSET, offset);
                execute();
            }
        }
            break;
        case DIVISION:
        {
            JSimpleJSONArray divArray = new JSimpleJSONArray(result.toString());
            Log.d(TAG, "insert divisions ---> " + divArray.getSize());
            List<LocationEntity> divs = new ArrayList<LocationEntity>();
            for(int i=0; i<divArray.getSize(); i++){
                LocationEntity loc = new LocationEntity();
                loc.decode(divArray.getJSONObject(i));
                divs.add(loc);
            }
            locDB.updateDBDivision(ct, divs);
            // Same paging rule as agents: a short page ends the run with a fresh date and offset
            // 0, a full one saves the cursor and fetches on.
            if(divs.size() < UPDATE_DATE_BATCH){
                sp.setStr(SYNC_DIVISION_DATE, locDB.getDivisionLastUpdateTime(ct, sdf1, sdf2));
                sp.setInt(SYNC_DIVISION_OFFSET, 0);
                listener.onDataSyncCompleted();
            } else {
                offset = offset + divs.size();
                sp.setStr(SYNC_DIVISION_DATE, update);
                sp.setInt(SYNC_DIVISION_OFFSET, offset);
                execute();
            }
        }
            break;
        case SPOT:
        {
            JSimpleJSONArray spotArray = new JSimpleJSONArray(result.toString());
            Log.d(TAG, "insert spots ---> " + spotArray.getSize());
            List<LocationSpotEntity> spots = new ArrayList<LocationSpotEntity>();
            for(int i=0; i<spotArray.getSize(); i++){
                LocationSpotEntity loc = new LocationSpotEntity();
                loc.decode(spotArray.getJSONObject(i));
                spots.add(loc);
            }
            locDB.updateDBSpot(ct, spots);
            // Same paging rule as agents and divisions, using the spot keys.
            if(spots.size() < UPDATE_DATE_BATCH){
                sp.setStr(SYNC_SPOT_DATE, locDB.getSpotLastUpdateTime(ct, sdf1, sdf2));
                sp.setInt(SYNC_SPOT_OFFSET, 0);
                listener.onDataSyncCompleted();
            } else {
                offset = offset + spots.size();
                sp.setStr(SYNC_SPOT_DATE, update);
                sp.setInt(SYNC_SPOT_OFFSET, offset);
                execute();
            }
        }
            break;
        case PRODUCT:
        {
            JSimpleJSONArray productArray = new JSimpleJSONArray(result.toString());
            Log.d(TAG, "insert products ---> " + productArray.getSize());
            List<TourBasicEntity> tours = new ArrayList<TourBasicEntity>();
            for(int i=0; i<productArray.getSize(); i++){
                JSimpleJSONObject productObj = productArray.getJSONObject(i);
                TourBasicEntity tour = new TourBasicEntity();
                tour.decode(productObj);
                tours.add(tour);
                
                // product division table
                JSimpleJSONArray proDivs = productObj.getJSONArray("divisions");
                // Link rows are written per product, one handler call each, with parallel arrays
                // of equal length; a missing upper or lower key is stored as -1.
                if(proDivs != null && proDivs.getSize() > 0){
                    int[] uppers = new int[proDivs.getSize()];
                    int[] lowers = new int[proDivs.getSize()];
                    int[] products = new int[proDivs.getSize()];
                    for(int m=0; m<proDivs.getSize(); m++){
                        JSimpleJSONObject div = proDivs.getJSONObject(m);
                        uppers[m] = div.getInteger("division_upper", -1);
                        lowers[m] = div.getInteger("division_lower", -1);
                        // tour.id is available here because decode ran above on the same object.
                        products[m] = tour.id;
                    }
                    locDB.updateDBProductDivision(ct, uppers, lowers, products);
                }
                
                // product spot table
                JSimpleJSONArray proSpots = productObj.getJSONArray("spots");
                if(proSpots != null && proSpots.getSize() > 0){
                    int[] spotIDs = new int[proSpots.getSize()];
                    int[] products = new int[proSpots.getSize()];
                    for(int m=0; m<proSpots.getSize(); m++){
                        // Spot entries are bare ids taken from their string form; a non-numeric
                        // entry makes parseInt throw NumberFormatException out of this callback.
                        spotIDs[m] = Integer.parseInt(proSpots.getObject(m).toString());
                        products[m] = tour.id;
                    }
                    locDB.updateDBProductSpot(ct, spotIDs, products);
                }
            }
            // Products of the page are stored after their division and spot links have been
            // written.
            tourDB.updateDBProducts(ct, tours);
            // Same paging rule as the other paged modes, using the product keys.
            if(tours.size() < UPDATE_DATE_BATCH){
                sp.setStr(SYNC_PRODUCT_DATE, tourDB.getProductsLastUpdateTime(ct, sdf1, sdf2));
                sp.setInt(SYNC_PRODUCT_OFFSET, 0);
                listener.onDataSyncCompleted();
            } else {
                offset = offset + tours.size();
                sp.setStr(SYNC_PRODUCT_DATE, update);
                sp.setInt(SYNC_PRODUCT_OFFSET, offset);
                execute();
            }
        }
            break;
        case AD:
        {
            JSimpleJSONArray adArray = new JSimpleJSONArray(result.toString());
            List<AdvertisementEntity> ads = new ArrayList<AdvertisementEntity>();
            for(int i=0; i<adArray.getSize(); i++){
                AdvertisementEntity ad = new AdvertisementEntity();
                ad.decode(adArray.getJSONObject(i));
                ad.order = i; // keep the order of the response
                ads.add(ad);
            }
            // Ads and themes are not paged: one response stores everything and completes.
            tourDB.updateDBADs(ct, ads);
            listener.onDataSyncCompleted();
        }
            break;
        case THEME:
        {
            JSimpleJSONArray themeArray = new JSimpleJSONArray(result.toString());
            List<ThemeBasicEntity> themes = new ArrayList<ThemeBasicEntity>();
            for(int i=0; i<themeArray.getSize(); i++){
                ThemeBasicEntity theme = new ThemeBasicEntity();
                theme.decode(themeArray.getJSONObject(i));
                themes.add(theme);
            }
            tourDB.updateDBThemes(ct, themes);
            listener.onDataSyncCompleted();
        }
            break;
        case RECOMMEND:
        {
            // The id list is saved as one comma-joined string with a trailing comma, e.g. [3, 8]
            // becomes "3,8,", and an empty array gives "".
            JSimpleJSONArray recArray = new JSimpleJSONObject(result.toString()).getJSONArray("products");
            String records = "";
            for(int i=0; i<recArray.getSize(); i++){
                records += recArray.getObject(i).toString() + ",";
            }
            sp.setStr("tt_account_recommendation", records);
            listener.onDataSyncCompleted();
        }
            break;
        case MONTH :
        {
            JSimpleJSONObject obj = new JSimpleJSONObject(result.toString());
            // A response without "banner" stores an empty string.
            sp.setStr("tt_account_recommendation_month_banner", obj.getString("banner", ""));
            
            JSimpleJSONArray products = obj.getJSONArray("products");
            String pros = "";
            for(int i=0; i<products.getSize(); i++){
                // Same trailing-comma format as the recommendation list.
                pros += products.getObject(i).toString() + ",";
            }
            sp.setStr("tt_account_recommendation_month_products", pros);
            listener.onDataSyncCompleted();
        }
            break;
        case STYLE:
        {
            JSimpleJSONObject style = new JSimpleJSONObject(result.toString());
            JSimpleJSONObject colors = style.getJSONObject("maincolor");
            // Each preference takes the color from the JSON field named on its line: bg from
            // "subline", panel from "background", text from "topiccolor", title from "textcolor".
            sp.setInt("tt_homepage_color_bg", Tool.decodeColor(colors.getJSONObject("subline")));
            sp.setInt("tt_homepage_color_panel", Tool.decodeColor(colors.getJSONObject("background")));
            sp.setInt("tt_homepage_color_text", Tool.decodeColor(colors.getJSONObject("topiccolor")));
            sp.setInt("tt_homepage_color_title", Tool.decodeColor(colors.getJSONObject("textcolor")));
            listener.onDataSyncCompleted();
        }
            break;
        default:
            break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        listener.onDataSyncFailed();
    }


}
