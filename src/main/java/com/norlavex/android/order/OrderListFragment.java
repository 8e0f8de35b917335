/*
 * Shows one list of orders in a pager page, with an empty-state hint, and a tap on a row opens
 * that order's detail screen. The host activity must implement FragmentInterface. Once the view is
 * built, the fragment calls the host back so it can push data through update. The inflated view is
 * kept in a field and reused when the fragment's view is recreated, so the list and its adapter
 * survive page swaps.
 */
package com.norlavex.android.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlavex.android.R;
import com.norlavex.android.system.library.interfaces.FragmentInterface;
import com.norlavex.android.system.library.view.CustomTextViewType1;
import com.norlavex.android.system.object.OrderBasicObject;

import java.util.List;

public class OrderListFragment extends Fragment {

    private View view;

    private CustomTextViewType1 tvEmptyHint;
    private ListView lvOrders;
    private OrderListAdapter lvAdapterOrders;

    private FragmentInterface mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns the kept view instead of inflating a new one. onDestroyView has already detached
        // it from its old parent, so it can go into the new container.
        if (view != null) {
            return view;
        }
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.activity_order_list, container, false);
        initiateViewComponents();

        // Tells the host that the list now exists. The host answers by calling update, which until
        // now had no adapter to fill.
        mListener.onViewLoadingCompleted(-1);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view outlives onDestroyView, so it must leave its parent here. A view can have only
        // one parent, so adding it again in the next onCreateView would otherwise throw.
        if (view != null) {
            ViewGroup parentViewGroup = (ViewGroup) view.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(view);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement FragmentInterface fails here, with a message naming
            // the activity.
            mListener = (FragmentInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInterface");
        }
    }

    private void initiateViewComponents() {
        tvEmptyHint = (CustomTextViewType1)view.findViewById(R.id.order_list_empty_hint);
        lvOrders = (android.widget.ListView)view.findViewById(R.id.order_list);
        lvAdapterOrders = new OrderListAdapter(getActivity());
        lvOrders.setAdapter(lvAdapterOrders);
        lvOrders.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View view, int position,
                                    long id) {
                Intent in = new Intent(getActivity(), OrderInfoActivity.class);
                // Passes the tapped order's code field under the key order_code.
                in.putExtra("order_code", lvAdapterOrders.getItem(position).code);
                startActivity(in);
            }
        });
    }

    public void update(List<OrderBasicObject> orders) {
        // Calls made before onCreateView are dropped, because the adapter does not exist yet. The
        // hint shows only when the new list is empty.
        if (lvAdapterOrders != null) {
            lvAdapterOrders.update(orders);
            tvEmptyHint.setVisibility(orders.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }
}
