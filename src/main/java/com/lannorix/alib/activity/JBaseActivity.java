/*
 * Fixes an activity's startup order: after the platform onCreate, a subclass sets up fields, then
 * builds views from the saved state, then loads data.
 */
package com.lannorix.alib.activity;

import android.app.Activity;
import android.os.Bundle;

public abstract class JBaseActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initBasicVariables();
        this.initViewComponents(savedInstanceState);
        this.loadData();
    }

    protected abstract void initBasicVariables();

    protected abstract void initViewComponents(Bundle SavedInstanceSstate);

    protected abstract void loadData();

}
