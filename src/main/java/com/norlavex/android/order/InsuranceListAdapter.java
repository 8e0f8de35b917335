/*
 * Backs the insurance ListView: it holds the fetched options, keeps a picked flag on each and
 * reports the picked option ids. update marks the options whose option_id is in the id list given
 * to the constructor, pick flips one flag, and checkPickedChanges and getPickedInsurance read the
 * flags back. Each row shows the name, the price, a tick when picked, and two buttons that open
 * the option's coverage or spec URL in WebURLActivity.
 */
package com.norlavex.android.order;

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
import com.norlavex.android.system.activity.WebURLActivity;
import com.norlavex.android.system.object.OrderInsuranceObject;

import java.util.ArrayList;
import java.util.List;

public class InsuranceListAdapter extends BaseAdapter {

    /**
     * This is the caller's list of previously picked ids, and it is only read here, in update.
     */
    private ArrayList<Integer> picked = new ArrayList<Integer>();
    private List<OrderInsuranceObject> insurances = new ArrayList<OrderInsuranceObject>();
    private LayoutInflater create_inflate;
    private Context ct;

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView name;
        private TextView price;
        private Button coverage;
        private Button spec;
        private ImageView picked;
    }

    public InsuranceListAdapter(Context context, ArrayList<Integer> picked) {
        create_inflate = LayoutInflater.from(context);
        ct = context;
        this.picked = picked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            view = create_inflate.inflate(R.layout.listitem_order_insurance, null);
            holder.name = (TextView) view.findViewById(R.id.order_insurance_listitem_name);
            holder.price = (TextView) view.findViewById(R.id.order_insurance_listitem_price);
            holder.coverage = (Button) view.findViewById(R.id.order_insurance_listitem_coverage);
            holder.spec = (Button) view.findViewById(R.id.order_insurance_listitem_spec);
            holder.picked = (ImageView) view.findViewById(R.id.order_insurance_listitem_picked);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final OrderInsuranceObject insurance = insurances.get(position);
        holder.name.setText(insurance.plan_name);
        holder.price.setText(insurance.price);
        // The tick is set for both states because a recycled row may still show the previous row's
        // state.
        holder.picked.setVisibility(insurance.picked? View.VISIBLE: View.GONE);

        // Listeners are reattached on every bind, so a recycled row's buttons open the URLs of the
        // option it now shows. The final insurance is what the listener captures.
        holder.coverage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ct, WebURLActivity.class);
                intent.putExtra("web_url", insurance.coverage_url);
                // The page title passed is the app name, not the plan name.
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

        return view;
    }

    public void update(List<OrderInsuranceObject> inputs) {
        this.insurances = inputs;

        for(int i=0; i<insurances.size(); i++) {
            // This only sets flags and never clears them, so it marks the rows found in the
            // baseline ids.
            if(picked.contains(insurances.get(i).option_id))
                insurances.get(i).picked = true;
        }

        this.notifyDataSetChanged();
    }

    /**
     * Flips the flag of row i, which must be below getCount. notifyDataSetChanged then redraws the
     * tick.
     */
    public void pick(int i) {
        if(insurances.get(i).picked) {
            insurances.get(i).picked = false;
        } else {
            insurances.get(i).picked = true;
        }

        this.notifyDataSetChanged();
    }

    /**
     * Compares the current picks with pre_picked as sets. With pre_picked [4,7]: picking only 4
     * adds no new id, but the count 1 differs from 2, giving true. Picking 4 and 9 hits the
     * missing 9 and breaks out with true. Picking 4 and 7 gives false. Duplicate ids in pre_picked
     * throw off the size check.
     */
    public boolean checkPickedChanges(ArrayList<Integer> pre_picked) {
        boolean change = false;

        int current_picked = 0;
        for(OrderInsuranceObject s : insurances) {
            if(!s.picked) {
                continue;
            }
            current_picked++;

            if(!pre_picked.contains(s.option_id)) {
                change = true;
                break;
            }
        }

        return change || (pre_picked.size() != current_picked);
    }

    /**
     * Builds a new list of picked ids in row order. The local name hides the field.
     */
    public List<Integer> getPickedInsurance() {
        List<Integer> picked = new ArrayList<Integer>();
        for(OrderInsuranceObject s : insurances) {
            if(!s.picked) {
                continue;
            }

            picked.add(s.option_id);
        }

        return picked;
    }

    @Override
    public int getCount() {
        return insurances.size();
    }

    @Override
    public OrderInsuranceObject getItem(int position) {
        return insurances.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids do not follow an option across updates.
        return position;
    }
}
