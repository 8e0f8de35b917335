package com.norlavex.android.module.order.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.order.OrderBasicEntity;
import com.norlavex.android.entity.order.OrderDetailsEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>An adapter class for order info.</p>
 * @see android.widget.BaseAdapter
 */
public class OrderListAdapter  extends BaseAdapter{

    //Orders list to display on the list view
    private List<OrderBasicEntity> orders;

    //create a layout inflater
    private LayoutInflater create_inflate;
    //context used to get project resources
    private Context ct;

    /**
     * Constructor
     * @param context current context
     */
    public OrderListAdapter(Context context){
        this.orders = new ArrayList<OrderBasicEntity>();
        this.create_inflate = LayoutInflater.from(context);
        this.ct = context;
    }

    /**
     * Implementation of {@link BaseAdapter#getView(int, View, ViewGroup)}
     * @param position position of current item
     * @param convertView reuse object
     * @param parent parent view group
     * @return constructed view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so the lookups below run only
        // when a row is first inflated.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_order_default, null);

            //setup components
            holder.create_dt = (TextView)convertView.findViewById(R.id.order_listitem_create);
            holder.status = (TextView)convertView.findViewById(R.id.order_listitem_status);
            holder.name = (TextView)convertView.findViewById(R.id.order_listitem_name);
            holder.code = (TextView)convertView.findViewById(R.id.order_listitem_doc_code);
            holder.price = (TextView)convertView.findViewById(R.id.order_listitem_price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderBasicEntity order = orders.get(position);

        // Every field is set on each call because a recycled row still shows the previous order's
        // text.
        holder.create_dt.setText(ct.getString(R.string.order_create_time, order.create_dt));
        holder.status.setText(OrderDetailsEntity.getStatus(this.ct, order.status));
        holder.name.setText(order.order_name);
        holder.code.setText(ct.getString(R.string.order_list_doc_code, order.order_documentno));
        holder.price.setText(ct.getString(R.string.common_price_unit, order.order_price));

        return convertView;
    }

    /**
     * <p>View holder for order components</p>
     */
    static class ViewHolder{
        private TextView create_dt;
        private TextView status;
        private TextView name;
        private TextView code;
        private TextView price;
    }

    /**
     * Update orders
     * @param orders new orders
     */
    public void update(List<OrderBasicEntity> orders){
        // The list reference is kept as given, not copied. The caller should not change it
        // afterwards, because getCount() and getView() read it directly. A null list would make
        // getCount() throw.
        this.orders = orders;
        this.notifyDataSetChanged();
    }

    /**
     * Implementation of {@link BaseAdapter#getCount()}
     * @return total number of orders
     */
    @Override
    public int getCount() {
        return orders.size();
    }

    /**
     * Implementation of {@link BaseAdapter#getItem(int)}
     * @param position position of current order
     * @return order at that index
     */
    @Override
    public OrderBasicEntity getItem(int position) {
        return orders.get(position);
    }

    /**
     * Implementation of {@link BaseAdapter#getItemId(int)}
     * @param position position of current order
     * @return the position, used as id
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay the same across update() calls even when the orders
        // behind them change.
        return position;
    }
}
