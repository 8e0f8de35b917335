// Stand-in for the QuickReturn library's com.felipecsl.quickreturn.library.QuickReturnAttacher
// (library not served here): ties a "quick return" header view to a scrolling list, so the header
// slides away while the list scrolls down and slides back as soon as it scrolls up.
package com.felipecsl.quickreturn.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public abstract class QuickReturnAttacher {

    /** Picks the attacher for the given scrolling view; only AbsListView (ListView, GridView) is handled. */
    public static QuickReturnAttacher forView(ViewGroup viewGroup) {
        if (viewGroup instanceof AbsListView)
            return new AbsListViewQuickReturnAttacher((AbsListView) viewGroup);
        throw new IllegalArgumentException("quick return works on an AbsListView only, not on "
                + viewGroup.getClass().getName());
    }

    /**
     * Makes targetView the header that hides and returns. position 0 is the top of the list (the
     * only one handled); height is the room the list leaves for the header above its first row.
     */
    public abstract void addTargetView(View targetView, int position, int height);
}
