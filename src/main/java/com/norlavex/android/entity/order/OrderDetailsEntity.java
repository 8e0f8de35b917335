/*
 * Assembles a full order from one JSON object: the basic fields, a tour snapshot, lists of
 * travelers, insurance options and coupons, and the price breakdown. The static helpers turn a
 * numeric order status into a label, a hint and a button text, using the string resources of the
 * given Context.
 */
package com.norlavex.android.entity.order;

import android.content.Context;

import com.lannorix.alib.utils.data.JSimpleJSONArray;
import com.lannorix.alib.utils.data.JSimpleJSONObject;
import com.norlavex.android.R;
import com.norlavex.android.entity.sub.CouponEntity;
import com.norlavex.android.entity.sub.TouristEntity;
import com.norlavex.android.entity.tour.TourSnapshotEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailsEntity implements Serializable {
	public OrderBasicEntity basic = new OrderBasicEntity();
	public TourSnapshotEntity snapshot = new TourSnapshotEntity();
	public List<TouristEntity> tourists = new ArrayList<TouristEntity>();
	public List<OrderInsuranceEntity> insurances = new ArrayList<OrderInsuranceEntity>();
	public List<CouponEntity> coupons = new ArrayList<CouponEntity>();
	public OrderPriceEntity price = new OrderPriceEntity();
	
	public void decode(JSimpleJSONObject jobj) {
		// The basic part reads the same top-level object, including its nested info and price,
		// that the later steps read from.
		basic.decode(jobj);
		
		// only the first product is used for the snapshot
		JSimpleJSONArray array = jobj.getJSONArray("products");
		// With no products the snapshot is not reset, so it keeps whatever an earlier decode left
		// in it.
		if (array.getSize() > 0) {
			snapshot.decode(array.getJSONObject(0));
		}
		
		// Each list is cleared before refilling, so decoding twice into the same entity replaces
		// entries instead of appending duplicates; a missing key yields an empty array and so an
		// empty list.
		tourists.clear();
		array = jobj.getJSONArray("travelers");
		for (int i = 0; i < array.getSize(); i++) {
			TouristEntity tourist = new TouristEntity();
			// An element that is not an object decodes from an empty wrapper, so the tourist keeps
			// its own defaults but is still added.
			tourist.decode(array.getJSONObject(i));
			tourists.add(tourist);
		}
		
		insurances.clear();
		array = jobj.getJSONArray("insurance");
		for (int i = 0; i < array.getSize(); i++) {
			OrderInsuranceEntity insurance = new OrderInsuranceEntity();
			insurance.decode(array.getJSONObject(i));
			insurances.add(insurance);
		}
		
		coupons.clear();
		array = jobj.getJSONArray("coupons");
		for (int i = 0; i < array.getSize(); i++) {
			CouponEntity coupon = new CouponEntity();
			coupon.decode(array.getJSONObject(i));
			coupons.add(coupon);
		}
		
		// The price object is read twice: here for the full breakdown, and by basic for its total.
		price.decode(jobj.getJSONObject("price"));
	}
	
	public static String getStatus(Context context, int status) {
		String info = "";
		// Only codes 0, 100, 200, 300, 301, 400, 500, 600 and 700 have a label; any other value,
		// including the -1 default, returns an empty string.
		switch (status) {
		case 0:
			info = context.getString(R.string.order_status_0);
			break;
		case 100:
			info = context.getString(R.string.order_status_100);
			break;
		case 200:
			info = context.getString(R.string.order_status_200);
			break;
		case 300:
			info = context.getString(R.string.order_status_300);
			break;
		case 301:
			info = context.getString(R.string.order_status_301);
			break;
		case 400:
			info = context.getString(R.string.order_status_400);
			break;
		case 500:
			info = context.getString(R.string.order_status_500);
			break;
		case 600:
			info = context.getString(R.string.order_status_600);
			break;
		case 700:
			info = context.getString(R.string.order_status_700);
			break;
		}
		return info;
	}
	
	public static String getStatusHint(Context context, int status) {
		String info = "";
		// Covers the same nine codes as getStatus, with an empty string for any other value.
		switch (status) {
		case 0:
			info = context.getString(R.string.order_status_hint_0);
			break;
		case 100:
			info = context.getString(R.string.order_status_hint_100);
			break;
		case 200:
			info = context.getString(R.string.order_status_hint_200);
			break;
		case 300:
			info = context.getString(R.string.order_status_hint_300);
			break;
		case 301:
			info = context.getString(R.string.order_status_hint_301);
			break;
		case 400:
			info = context.getString(R.string.order_status_hint_400);
			break;
		case 500:
			info = context.getString(R.string.order_status_hint_500);
			break;
		case 600:
			info = context.getString(R.string.order_status_hint_600);
			break;
		case 700:
			info = context.getString(R.string.order_status_hint_700);
			break;
		}
		return info;
	}
	
	public static String getStatusBtn(Context context, int status) {
		String info = "";
		// Several codes share one button: 0 and 100 use topay, 200 through 500 including 301 use
		// paid, 600 uses torate and 700 rated; e.g. 301 gives the paid text.
		switch (status) {
		case 0:
			info = context.getString(R.string.order_status_btn_topay);
			break;
		case 100:
			info = context.getString(R.string.order_status_btn_topay);
			break;
		case 200:
			info = context.getString(R.string.order_status_btn_paid);
			break;
		case 300:
			info = context.getString(R.string.order_status_btn_paid);
			break;
		case 301:
			info = context.getString(R.string.order_status_btn_paid);
			break;
		case 400:
			info = context.getString(R.string.order_status_btn_paid);
			break;
		case 500:
			info = context.getString(R.string.order_status_btn_paid);
			break;
		case 600:
			info = context.getString(R.string.order_status_btn_torate);
			break;
		case 700:
			info = context.getString(R.string.order_status_btn_rated);
			break;
		}
		return info;
	}
}
