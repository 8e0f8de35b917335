// Stand-in for the QuickReturn library's com.felipecsl.quickreturn.library.widget.QuickReturnAdapter
// (library not served here): wraps a list adapter and puts one empty spacer row, as tall as the
// quick-return header, before its rows, so the first real row starts below the header that lies
// over the list. Position p of this adapter is position p - 1 of the wrapped one.
package com.felipecsl.quickreturn.library.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class QuickReturnAdapter extends BaseAdapter implements WrapperListAdapter {

    /** Rows this adapter puts before the wrapped adapter's rows. */
    public static final int SPACER_COUNT = 1;

    private final ListAdapter wrappedAdapter;
    private int targetViewHeight = 0;

    public QuickReturnAdapter(ListAdapter wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        wrappedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public void setTargetViewHeight(int height) {
        if (height != targetViewHeight) {
            targetViewHeight = height;
            notifyDataSetChanged();
        }
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return wrappedAdapter;
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount() + SPACER_COUNT;
    }

    @Override
    public boolean isEmpty() {
        return wrappedAdapter.isEmpty();
    }

    @Override
    public Object getItem(int position) {
        return position < SPACER_COUNT ? null : wrappedAdapter.getItem(position - SPACER_COUNT);
    }

    @Override
    public long getItemId(int position) {
        return position < SPACER_COUNT ? -1 : wrappedAdapter.getItemId(position - SPACER_COUNT);
    }

    @Override
    public boolean hasStableIds() {
        return wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position >= SPACER_COUNT && wrappedAdapter.isEnabled(position - SPACER_COUNT);
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < SPACER_COUNT)
            return wrappedAdapter.getViewTypeCount();
        return wrappedAdapter.getItemViewType(position - SPACER_COUNT);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < SPACER_COUNT) {
            View spacer = convertView;
            if (spacer == null)
                spacer = new View(parent.getContext());
            spacer.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, targetViewHeight));
            return spacer;
        }
        return wrappedAdapter.getView(position - SPACER_COUNT, convertView, parent);
    }
}
