/*
 * Supplies the rows of the insurance list and tracks which options are picked. It holds the
 * entities from the server and the ids picked originally. It marks matching entities when data
 * arrives and toggles a flag on tap. It also reports whether the selection has changed and which
 * ids are picked. Each row shows name, price and a check mark, plus two buttons that open the
 * option's coverage and spec URLs in WebURLActivity.
 */
package com.norlavex.android.module.order.info;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlavex.android.R;
import com.norlavex.android.entity.order.OrderInsuranceEntity;
import com.norlavex.android.system.activity.WebURLActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单保险列表适配器
 */

public class InsuranceListAdapter extends BaseAdapter {

    private LayoutInflater create_inflate;

    private Context ct;
    /**
     * Holds the list object the activity passed in, not a copy, and only reads it.
     */
    private ArrayList<Integer> picked = new ArrayList<>();
    private List<OrderInsuranceEntity> insurances = new ArrayList<>();

    public InsuranceListAdapter(Context c, ArrayList<Integer> originals) {
        create_inflate = LayoutInflater.from(c);
        ct = c;
        picked = originals;
    }

    @Override
    public int getCount() {
        return insurances.size();
    }

    @Override
    public OrderInsuranceEntity getItem(int position) {
        return insurances.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view. Otherwise the cached holder
        // is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = create_inflate.inflate(R.layout.listitem_order_insurance, null);
            holder.name = (TextView) convertView.findViewById(R.id.order_insurance_listitem_name);
            holder.price = (TextView) convertView.findViewById(R.id.order_insurance_listitem_price);
            holder.coverage = (Button) convertView.findViewById(R.id.order_insurance_listitem_coverage);
            holder.spec = (Button) convertView.findViewById(R.id.order_insurance_listitem_spec);
            holder.picked = (ImageView) convertView.findViewById(R.id.order_insurance_listitem_picked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final OrderInsuranceEntity insurance = insurances.get(position);
        holder.name.setText(insurance.plan_name);
        // The price is formatted through the common_price_unit format string.
        holder.price.setText(ct.getString(R.string.common_price_unit, insurance.price));
        // The check mark follows the entity's picked flag, which pick toggles before the list
        // redraws.
        holder.picked.setVisibility(insurance.picked ? View.VISIBLE : View.GONE);

        // Listeners are set on every bind, so a recycled row opens the URLs of the entity it now
        // shows.
        holder.coverage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ct, WebURLActivity.class);
                intent.putExtra("web_url", insurance.coverage_url);
                intent.putExtra("web_name", ct.getString(R.string.app_name));
                ct.startActivity(intent);
            }
        });

        holder.spec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ct, WebURLActivity.class);
                intent.putExtra("web_url", insurance.spec_url);
                intent.putExtra("web_name", ct.getString(R.string.app_name));
                ct.startActivity(intent);
            }
        });

        return convertView;
    }

    public void update(List<OrderInsuranceEntity> inputs) {
        // Keeps the given list rather than a copy. Entities whose option_id is in the original ids
        // get picked set to true, and the rest keep their current flag.
        insurances = inputs;
        for(int i = 0; i < insurances.size(); i++)
            if(picked.contains(insurances.get(i).option_id))
                insurances.get(i).picked = true;
        notifyDataSetChanged();
    }

    public void pick(int position) {
        // The position must be within getCount.
        insurances.get(position).picked = !insurances.get(position).picked;
        notifyDataSetChanged();
    }


    /**
     * This returns true if any picked option is missing from original, or if the counts differ.
     * For example, with original [1,2], picking only 1 gives count 1, which is not 2, so true.
     */
    public boolean checkPickedChanges(ArrayList<Integer> original){
        int count = 0;
        for(OrderInsuranceEntity entity : insurances)
            if(entity.picked){
                count++;
                if(!original.contains(entity.option_id))
                    return true;
            }
        return original.size() != count;
    }


    public List<Integer> getPickedInsurance(){
        // Returns the ids in the order the entities appear in the list.
        List<Integer> result = new ArrayList<>();
        for(OrderInsuranceEntity entity : insurances)
            if(entity.picked)
                result.add(entity.option_id);
        return result;
    }




    /**
     * Caches a row's views so getView skips findViewById on reused rows.
     */
    static class ViewHolder {
        private TextView name;
        private TextView price;
        private ImageView picked;
        private Button coverage;
        private Button spec;
    }

}
