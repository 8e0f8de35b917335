/*
 * Binds a list of order objects to ListView rows, showing the creation time, a status label, the
 * name, the document number and the price for each row. update replaces the list and notifies the
 * view. getView reuses recycled rows through a holder stored in each row's tag. getStatus is
 * public and static, so it can be called without an adapter instance.
 */
package com.norlavex.android.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.system.object.OrderBasicObject;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {

    /**
     * Used for the string lookups in getView and getStatus.
     */
    private Context ct;
    private LayoutInflater create_inflate;
    private List<OrderBasicObject> orders = new ArrayList<OrderBasicObject>();

    public OrderListAdapter(Context context) {
        create_inflate = LayoutInflater.from(context);
        ct = context;
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to that
     * list show on the next redraw. notifyDataSetChanged makes the ListView call getCount and
     * getView again.
     */
    public void update(List<OrderBasicObject> new_orders) {
        orders = new_orders;
        this.notifyDataSetChanged();
    }

    /**
     * Caches a row's child views, so findViewById runs only when a row is first inflated and not
     * on every rebind.
     */
    static class ViewHolder {
        private TextView create_dt;
        private TextView status;
        private TextView name;
        private TextView code;
        private TextView price;

    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public OrderBasicObject getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id can point at a different order after
        // update.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no recycled row is available. Otherwise the row already carries
        // its holder as a tag from an earlier call.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_order, null);

            holder.create_dt = (TextView) convertView.findViewById(R.id.order_listitem_create);
            holder.status= (TextView) convertView.findViewById(R.id.order_listitem_status);
            holder.name= (TextView) convertView.findViewById(R.id.order_listitem_name);
            holder.code = (TextView) convertView.findViewById(R.id.order_listitem_doc_code);
            holder.price = (TextView) convertView.findViewById(R.id.order_listitem_price);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final OrderBasicObject order = orders.get(position);
        // The creation time and the document number get a label string in front, and getStatus
        // turns the status code into text.
        holder.create_dt.setText(ct.getString(R.string.order_create_time) + order.create_dt);
        holder.status.setText( getStatus(ct, order.status) );
        holder.name.setText(order.order_name);
        holder.code.setText(ct.getString(R.string.order_list_doc_code) + order.order_documentno);
        holder.price.setText(order.order_price);

        return convertView;
    }

    /**
     * Maps the codes 0, 100, 200, 300, 301 and 400 to their string resources. Any other code, such
     * as 150, matches no case and yields an empty string, so the row shows no status.
     */
    public static final String getStatus(Context c, int status_code) {
        String status = "";
        switch (status_code) {
            case 0:
                status = c.getString(R.string.order_status_0);
                break;
            case 100:
                status = c.getString(R.string.order_status_100);
                break;
            case 200:
                status = c.getString(R.string.order_status_200);
                break;
            case 300:
                status = c.getString(R.string.order_status_300);
                break;
            case 301:
                status = c.getString(R.string.order_status_301);
                break;
            case 400:
                status = c.getString(R.string.order_status_400);
                break;
        }
        return status;
    }

}
