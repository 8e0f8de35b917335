// Stand-in for the QuickReturn library's
// com.felipecsl.quickreturn.library.AbsListViewQuickReturnAttacher (library not served here): the
// attacher for an AbsListView whose adapter is a QuickReturnAdapter. The header is laid over the
// top of the list (same parent, drawn above it); the adapter's first row is an empty spacer as tall
// as the header. Scrolling down moves the header up out of sight, scrolling up brings it back, and
// near the top of the list it never leaves the spacer's place.
package com.felipecsl.quickreturn.library;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.felipecsl.quickreturn.library.widget.QuickReturnAdapter;

public class AbsListViewQuickReturnAttacher extends QuickReturnAttacher implements AbsListView.OnScrollListener {

    private final AbsListView listView;
    private View targetView;
    private int targetHeight;
    /** Current offset of the header: 0 = fully shown, -targetHeight = fully hidden. */
    private float offset = 0;
    /** Top of each visible row at the last scroll event, by adapter position. */
    private SparseIntArray lastTops = new SparseIntArray();

    public AbsListViewQuickReturnAttacher(AbsListView listView) {
        this.listView = listView;
        listView.setOnScrollListener(this);
    }

    @Override
    public void addTargetView(View targetView, int position, int height) {
        if (position != 0)
            throw new IllegalArgumentException("only the top position (0) is handled");
        this.targetView = targetView;
        setTargetHeight(height);
        // The header's height can change after this call (for instance when it was measured while
        // hidden); the spacer row follows it.
        targetView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int h = bottom - top;
                if (h != targetHeight)
                    setTargetHeight(h);
            }
        });
        applyOffset();
    }

    /** Row clicks reach the listener with positions of the wrapped adapter (the spacer row is not clickable). */
    public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        if (listener == null) {
            listView.setOnItemClickListener(null);
            return;
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int innerPosition = position - QuickReturnAdapter.SPACER_COUNT;
                if (innerPosition >= 0)
                    listener.onItemClick(parent, view, innerPosition, id);
            }
        });
    }

    private void setTargetHeight(int height) {
        targetHeight = Math.max(0, height);
        QuickReturnAdapter adapter = findAdapter();
        if (adapter != null)
            adapter.setTargetViewHeight(targetHeight);
        offset = Math.max(offset, -targetHeight);
    }

    private QuickReturnAdapter findAdapter() {
        ListAdapter adapter = listView.getAdapter();
        while (adapter != null) {
            if (adapter instanceof QuickReturnAdapter)
                return (QuickReturnAdapter) adapter;
            if (adapter instanceof WrapperListAdapter)
                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
            else
                return null;
        }
        return null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (targetView == null)
            return;

        SparseIntArray tops = new SparseIntArray();
        for (int i = 0; i < view.getChildCount(); i++)
            tops.put(firstVisibleItem + i, view.getChildAt(i).getTop());

        // How far the content moved up since the last event, read from a row seen both times.
        Integer dy = null;
        for (int i = 0; i < tops.size(); i++) {
            int pos = tops.keyAt(i);
            int idx = lastTops.indexOfKey(pos);
            if (idx >= 0) {
                dy = lastTops.valueAt(idx) - tops.valueAt(i);
                break;
            }
        }
        if (dy == null && lastTops.size() > 0 && tops.size() > 0)
            // No row in common (a long jump): the direction is enough to hide or show it all.
            dy = tops.keyAt(0) > lastTops.keyAt(0) ? targetHeight : -targetHeight;
        lastTops = tops;
        if (dy == null)
            dy = 0;

        offset = Math.min(0, Math.max(-targetHeight, offset - dy));
        // While the spacer row is on screen the header stays at least where the spacer is.
        if (firstVisibleItem < QuickReturnAdapter.SPACER_COUNT && view.getChildCount() > 0)
            offset = Math.max(offset, Math.min(0, view.getChildAt(0).getTop() - view.getPaddingTop()));
        applyOffset();
    }

    private void applyOffset() {
        if (targetView != null)
            targetView.setTranslationY(offset);
    }
}
