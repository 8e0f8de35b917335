/*
 * Shows one order identified by the order_code extra and keeps it current. onCreate finishes at
 * once without that extra; otherwise it binds the views and sends the details request, whose
 * success callback decodes the reply into order and fills every section through fillDataIntoViews.
 * The click handlers read order and do nothing while it is still null, so nothing opens before the
 * first reply. Each screen started for a result can trigger a reload, while the tour panel opens
 * the snapshot without waiting for a result.
 */
package com.norlavex.android.module.order.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannorix.alib.network.JHttpRequestInterface;
import com.lannorix.alib.ui.customize.JToast;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlavex.android.R;
import com.norlavex.android.entity.order.OrderDetailsEntity;
import com.norlavex.android.entity.order.OrderInsuranceEntity;
import com.norlavex.android.entity.sub.TouristEntity;
import com.norlavex.android.entity.tour.TourImageEntity;
import com.norlavex.android.module.main.TTApplication;
import com.norlavex.android.module.order.rating.RatingActivity;
import com.norlavex.android.module.tour.TourRatingListActivity;
import com.norlavex.android.module.tour.profile.TourDetailsActivity;
import com.norlavex.android.service.network.HttpRequestHelper;
import com.norlavex.android.service.network.JHttpPostRequest;
import com.norlavex.android.sub.coupon.CouponListAdapter;
import com.norlavex.android.sub.tourist.TouristActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Details of one order: status, the tour snapshot, travellers, insurance, coupons and prices.
 * From here the contract, insurance, traveller, rating and order rating screens are opened; when
 * one of them returns RESULT_OK the order is fetched again.
 */
public class OrderInfoActivity extends Activity implements JHttpRequestInterface {

    // Request codes of the screens opened from here
    private static final int REQUEST_CONTRACT = 1101;
    /**
     * onActivityResult does not check these codes; it reloads on RESULT_OK from any of them.
     */
    private static final int REQUEST_INSURANCE = 1102;
    private static final int REQUEST_TOURIST = 1103;
    private static final int REQUEST_RATING = 1104;
    private static final int REQUEST_RATING_LIST = 1105;

    // Data
    private String orderCode = "";
    /**
     * Null until the first details reply decodes. After that it is replaced only by a reply that
     * decodes without error.
     */
    private OrderDetailsEntity order;

    // Header
    private ImageButton btnReturn, btnRefresh;

    // Status
    private TextView tvStatus, tvStatusHint, tvDocCode, tvCreateTime;
    private Button btnStatus;

    // Snapshot
    private LinearLayout panelTour;
    private ImageView ivTourImage;
    private TextView tvTourName, tvTourAgent, tvTourDates;

    // Contract, travellers, insurance, coupons
    private LinearLayout panelContract, panelTourist, panelInsurance, layoutCoupons;
    private TextView tvContract, tvTourists, tvInsurances, tvCouponsEmpty;
    private CouponListAdapter couponAdapter;

    // Prices
    private TextView tvPriceOrder, tvPriceInsurance, tvPriceCoupon, tvPriceTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an order code there is nothing to load.
        if (!getIntent().hasExtra("order_code")) {
            finish();
            return;
        }
        // Read once here; every request and every started screen uses this same code.
        orderCode = getIntent().getStringExtra("order_code");

        setContentView(R.layout.activity_order_info);
        initiateViewComponents();
        fetchOrderDetails();
    }

    /**
     * Binds every view and its click handler. It must run after setContentView and before
     * fillDataIntoViews touches any view.
     */
    private void initiateViewComponents() {
        btnReturn = (ImageButton) findViewById(R.id.order_info_return);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnRefresh = (ImageButton) findViewById(R.id.order_info_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends a new details request, and its reply redraws all sections.
                fetchOrderDetails();
            }
        });

        tvStatus = (TextView) findViewById(R.id.order_info_status);
        tvStatusHint = (TextView) findViewById(R.id.order_info_status_hint);
        tvDocCode = (TextView) findViewById(R.id.order_info_doc_code);
        tvCreateTime = (TextView) findViewById(R.id.order_info_create_time);
        btnStatus = (Button) findViewById(R.id.order_info_status_btn);
        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until the order has loaded, because the choice depends on its status.
                if (order == null) {
                    return;
                }
                // Only rating is offered here: the order can be rated at 600, and its ratings are
                // shown at 700. Payment is not handled on this screen.
                if (order.basic.status == 600) {
                    // The order code is the only extra passed to either rating screen; a RESULT_OK
                    // return from it reloads the order.
                    Intent intent = new Intent(OrderInfoActivity.this, RatingActivity.class);
                    intent.putExtra("order_code", orderCode);
                    startActivityForResult(intent, REQUEST_RATING);
                } else if (order.basic.status == 700) {
                    Intent intent = new Intent(OrderInfoActivity.this, TourRatingListActivity.class);
                    intent.putExtra("order_code", orderCode);
                    startActivityForResult(intent, REQUEST_RATING_LIST);
                }
            }
        });

        panelTour = (LinearLayout) findViewById(R.id.order_info_tour_panel);
        panelTour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A snapshot id of 0 or less opens nothing. The details screen is started without
                // a result, so coming back does not reload.
                if (order != null && order.snapshot.id > 0) {
                    Intent intent = new Intent(OrderInfoActivity.this, TourDetailsActivity.class);
                    intent.putExtra("snapshot_id", order.snapshot.id);
                    startActivity(intent);
                }
            }
        });
        ivTourImage = (ImageView) findViewById(R.id.order_info_tour_image);
        tvTourName = (TextView) findViewById(R.id.order_info_tour_name);
        tvTourAgent = (TextView) findViewById(R.id.order_info_tour_agent);
        tvTourDates = (TextView) findViewById(R.id.order_info_tour_dates);

        panelContract = (LinearLayout) findViewById(R.id.order_info_contract_panel);
        panelContract.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContract();
            }
        });
        tvContract = (TextView) findViewById(R.id.order_info_contract);

        panelTourist = (LinearLayout) findViewById(R.id.order_info_tourist_panel);
        panelTourist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order == null) {
                    return;
                }
                // Only the order code is passed; a RESULT_OK return reloads the order so the
                // traveller list is redrawn.
                Intent intent = new Intent(OrderInfoActivity.this, TouristActivity.class);
                intent.putExtra("order_code", orderCode);
                startActivityForResult(intent, REQUEST_TOURIST);
            }
        });
        tvTourists = (TextView) findViewById(R.id.order_info_tourists);

        panelInsurance = (LinearLayout) findViewById(R.id.order_info_insurance_panel);
        panelInsurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order == null) {
                    return;
                }
                // Collected in the order's own insurance order; an order with no insurance passes
                // an empty list.
                ArrayList<Integer> picked = new ArrayList<>();
                for (OrderInsuranceEntity insurance : order.insurances) {
                    picked.add(insurance.option_id);
                }
                Intent intent = new Intent(OrderInfoActivity.this, InsuranceActivity.class);
                intent.putExtra("order_code", orderCode);
                intent.putIntegerArrayListExtra("picked_insurances", picked);
                startActivityForResult(intent, REQUEST_INSURANCE);
            }
        });
        tvInsurances = (TextView) findViewById(R.id.order_info_insurances);

        layoutCoupons = (LinearLayout) findViewById(R.id.order_info_coupon_container);
        tvCouponsEmpty = (TextView) findViewById(R.id.order_info_coupon_empty_hint);
        // The adapter is used only to build coupon rows; it is never attached to a list view.
        couponAdapter = new CouponListAdapter(this);

        tvPriceOrder = (TextView) findViewById(R.id.order_info_price_order);
        tvPriceInsurance = (TextView) findViewById(R.id.order_info_price_insurance);
        tvPriceCoupon = (TextView) findViewById(R.id.order_info_price_coupon);
        tvPriceTotal = (TextView) findViewById(R.id.order_info_price_total);
    }

    /**
     * Opens the contract with the order's number, bound type, agent, signed flag and travellers.
     */
    private void openContract() {
        if (order == null) {
            return;
        }
        // Each name is the surname followed directly by the first name with no separator, in the
        // order's traveller order; the count extra always equals the array length.
        String[] names = new String[order.tourists.size()];
        for (int i = 0; i < order.tourists.size(); i++) {
            TouristEntity tourist = order.tourists.get(i);
            names[i] = tourist.surname + tourist.firstname;
        }
        Intent intent = new Intent(this, ContractActivity.class);
        intent.putExtra("order_code", orderCode);
        // The document number, bound type and signed flag come from the basic block, the agent
        // name from the tour snapshot.
        intent.putExtra("order_documentno", order.basic.order_documentno);
        intent.putExtra("order_bound", order.basic.bound_type);
        intent.putExtra("order_agent_name", order.snapshot.tour.agent.name);
        intent.putExtra("order_signed", order.basic.terms_checked);
        intent.putExtra("order_tourist_num", order.tourists.size());
        intent.putExtra("order_tourist_names", names);
        // Started for a result, so a RESULT_OK return reloads the order and the signed text.
        startActivityForResult(intent, REQUEST_CONTRACT);
    }

    private void fetchOrderDetails() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("code", orderCode);
        // The reply comes back to onJHttpRequestSuccess or onJHttpRequestFailed under
        // ID_ORDER_DETAILS.
        String url = HttpRequestHelper.genURL(this, R.string.api_order_details);
        Map<String, String> params = HttpRequestHelper.genParams(this, data, true);
        JHttpPostRequest request = new JHttpPostRequest(this, this, HttpRequestHelper.ID_ORDER_DETAILS, url, params,
                getString(R.string.msg_request));
        request.execute(TTApplication.getInstance());
    }

    private void fillDataIntoViews() {
        // Expects order to be set; it is called only right after a successful decode. Every
        // section is rewritten from order, so a reload leaves no values from the previous reply.
        int status = order.basic.status;
        tvStatus.setText(OrderDetailsEntity.getStatus(this, status));
        tvStatusHint.setText(OrderDetailsEntity.getStatusHint(this, status));
        String btnText = OrderDetailsEntity.getStatusBtn(this, status);
        btnStatus.setText(btnText);
        // A status with no button text hides the button instead of showing an empty one.
        btnStatus.setVisibility(btnText.length() > 0 ? View.VISIBLE : View.GONE);
        // Only the rating steps lead anywhere from this button.
        btnStatus.setEnabled(status == 600 || status == 700);
        tvDocCode.setText(getString(R.string.order_list_doc_code, order.basic.order_documentno));
        tvCreateTime.setText(getString(R.string.order_create_time, order.basic.create_dt));

        // Snapshot: first full-size image, name, agent and travel dates
        ivTourImage.setImageResource(R.mipmap.default_tour);
        for (TourImageEntity image : order.snapshot.tour.images) {
            // Thumbnails and images with an empty key are skipped; the loop stops at the first
            // match, so only one image is requested.
            if (!image.thumb && image.key.length() > 0) {
                // The image URL is the category and key joined by a slash, passed through the
                // helper that builds image addresses.
                String url = HttpRequestHelper.genImageURL(this, image.cat + "/" + image.key);
                ImageLoader.getInstance().displayImage(url, ivTourImage);
                break;
            }
        }
        // An empty snapshot name falls back to the order's own name.
        tvTourName.setText(order.snapshot.tour.name.length() > 0 ? order.snapshot.tour.name : order.basic.order_name);
        tvTourAgent.setText(order.snapshot.tour.agent.name);
        // Start and end dates are shown as the order stores them, without reformatting.
        tvTourDates.setText(getString(R.string.order_info_tour_dates, order.basic.date_s, order.basic.date_e));

        // Any terms_checked value above 0 counts as signed.
        tvContract.setText(getString(order.basic.terms_checked > 0 ?
                R.string.order_info_contract_signed : R.string.order_info_contract_unsigned));

        List<String> names = new ArrayList<>();
        for (TouristEntity tourist : order.tourists) {
            names.add(tourist.surname + tourist.firstname);
        }
        // Travellers are listed one per line; an empty list shows the empty hint text instead.
        tvTourists.setText(names.size() > 0 ? TextUtils.join("\n", names) : getString(R.string.order_info_tourist_empty));

        List<String> insurances = new ArrayList<>();
        for (OrderInsuranceEntity insurance : order.insurances) {
            // Each line is the plan name, two spaces and the price formatted with the common price
            // unit string.
            insurances.add(insurance.plan_name + "  " + getString(R.string.common_price_unit, insurance.price));
        }
        tvInsurances.setText(insurances.size() > 0 ? TextUtils.join("\n", insurances) : getString(R.string.order_info_insurance_empty));

        // Coupon rows come from the coupon list adapter, added one by one to the container.
        couponAdapter.update(order.coupons);
        // Old rows are removed first so a reload does not stack a second set of coupon rows. Each
        // row is requested from the adapter with null as the recycled view.
        layoutCoupons.removeAllViewsInLayout();
        for (int i = 0; i < couponAdapter.getCount(); i++) {
            layoutCoupons.addView(couponAdapter.getView(i, null, layoutCoupons));
        }
        // The empty hint shows exactly when the adapter has no coupons.
        tvCouponsEmpty.setVisibility(couponAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);

        // All four amounts come from the price helper of the decoded order and share one
        // formatting string.
        tvPriceOrder.setText(getString(R.string.common_price_unit, order.price.getOrder()));
        tvPriceInsurance.setText(getString(R.string.common_price_unit, order.price.getInsurance()));
        tvPriceCoupon.setText(getString(R.string.common_price_unit, order.price.getCoupon()));
        tvPriceTotal.setText(getString(R.string.common_price_unit, order.price.getTotal()));
    }

    /**
     * Any of the order screens returning RESULT_OK changed the order, so it is loaded again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed screen leaves the shown order as it is.
        if (resultCode == RESULT_OK) {
            fetchOrderDetails();
        }
    }

    @Override
    public void onJHttpRequestSuccess(String identifier, Object result) {
        // Only the details identifier is handled; other identifiers are ignored.
        switch (identifier) {
            case HttpRequestHelper.ID_ORDER_DETAILS:
                // Decoded into a fresh entity rather than the current one, so a partial decode
                // never reaches order.
                OrderDetailsEntity details = new OrderDetailsEntity();
                try {
                    details.decode(new JSimpleJSONObject(result.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                order = details;
                fillDataIntoViews();
                break;
        }
    }

    @Override
    public void onJHttpRequestFailed(String identifier, int code) {
        // An empty translated message shows no toast; the views and order stay unchanged either
        // way.
        String message = HttpRequestHelper.translateErrorCode(this, identifier, code);
        if (message.length() > 0) {
            JToast.customize(this, message, R.mipmap.icon_toast, JToast.DFT_SHORT);
        }
    }
}
