// Stand-in for FlycoTabLayout's com.flyco.tablayout.listener.CustomTabEntity (library not served
// here): what one tab of CommonTabLayout shows.
package com.flyco.tablayout.listener;

public interface CustomTabEntity {

    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
