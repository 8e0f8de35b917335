/*
 * Supplies one row per coupon to a list view, filling each row with the coupon's name, formatted
 * code, formatted expiry date and a background that marks whether it has been redeemed. The list
 * starts empty and is replaced whole through update, which also asks the view to redraw. getCount,
 * getItem and getView all read that same list by position.
 */
package com.norlavex.android.sub.coupon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.sub.CouponEntity;

import java.util.ArrayList;
import java.util.List;

public class CouponListAdapter extends BaseAdapter{
    private Context ct;
    private LayoutInflater create_inflate;
    /**
     * Starts as an empty list, so getCount returns 0 before the first update.
     */
    private List<CouponEntity> coupons=new ArrayList<>();

    public CouponListAdapter(Context context){
        ct=context;
        create_inflate = LayoutInflater.from(context);
    }

    static class ViewHolder{
        private ImageView bg;
        private TextView name;
        private TextView code;
        private TextView expire;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        CouponEntity coupon;
        // A fresh row is inflated on every call, and its holder is stored as the row's tag.
        convertView = create_inflate.inflate(R.layout.listitem_coupon_default, null);
        holder.bg = (ImageView)convertView.findViewById(R.id.coupon_listitem_bg);
        holder.name = (TextView)convertView.findViewById(R.id.coupon_listitem_name);
        holder.code = (TextView)convertView.findViewById(R.id.coupon_listitem_code);
        holder.expire = (TextView)convertView.findViewById(R.id.coupon_listitem_expire);
        convertView.setTag(holder);

        coupon = coupons.get(position);
        holder.name.setText(coupon.getName());
        holder.code.setText(ct.getString(R.string.coupon_item_code, coupon.getCode()));
        holder.expire.setText(ct.getString(R.string.coupon_item_expire, coupon.getExpiryDate()));
        // Any non-empty redeem date picks the invalid background; an empty string, as for an
        // unredeemed coupon, picks the active one.
        holder.bg.setImageResource(coupon.getRedeemDate().length()>0 ? R.mipmap.bg_coupon_invalid:R.mipmap.bg_coupon_active);
        return convertView;
    }

    public void update(List<CouponEntity> coupons){
        // Keeps the caller's list itself rather than a copy.
        this.coupons = coupons;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return coupons.size();
    }

    @Override
    public CouponEntity getItem(int position) {
        return coupons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order and shift after an update.
        return position;
    }
}
