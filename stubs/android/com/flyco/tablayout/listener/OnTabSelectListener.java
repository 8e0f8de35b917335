// Stand-in for FlycoTabLayout's com.flyco.tablayout.listener.OnTabSelectListener (library not
// served here): told when the user taps a tab.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {

    /** A tab other than the current one was tapped; it is now the current tab. */
    void onTabSelect(int position);

    /** The current tab was tapped again. */
    void onTabReselect(int position);
}
