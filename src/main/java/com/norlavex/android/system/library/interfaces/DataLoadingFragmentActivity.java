/*
 * Base activity that runs a fixed setup sequence, then loads data either from the local database
 * or from the server, depending on checkDataSource. Subclasses supply every step as an abstract
 * hook. checkDataWithView switches the screen between the content panel and the status panel
 * according to whatever dataStatus and strLastUpdate hold when it is called. panelContent,
 * panelSysInfo and tvLastUpdate are not assigned in this class, so they must be set before
 * checkDataWithView runs.
 */
package com.norlavex.android.system.library.interfaces;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.norlavex.android.R;

public abstract class DataLoadingFragmentActivity extends FragmentActivity {

	public enum STATUS {
		IDLE, LOADING, READY, INVALID
	}

	protected CoordinatorLayout panelContent;
	protected TextView panelSysInfo, tvLastUpdate;
	/**
	 * Starts as IDLE, a state checkDataWithView ignores, so nothing changes on screen until a
	 * subclass moves it on.
	 */
	protected STATUS dataStatus = STATUS.IDLE;
	protected String strLastUpdate = "";

	/**
	 * Prepare steps run before any load, so views exist when the loaders report back.
	 */
	protected void startLoadingProcedures() {
		prepareViewBasic();
		prepareViewComponents();
		prepareViewFragments();
		if (checkDataSource())
			loadDataFromDB();
		else
			loadDataFromServer();
	}

	// Abstracts
	protected abstract void prepareViewBasic();

	protected abstract void prepareViewComponents();

	protected abstract void prepareViewFragments();

	protected abstract boolean checkDataSource();

	protected abstract void loadDataFromServer();

	protected abstract void loadDataFromDB();

	protected abstract void fillDataIntoView();

	// Share Methods
	protected void checkDataWithView() {
		// READY formats strLastUpdate into the last-update text, and that is an empty string if it
		// was never set.
		if (dataStatus == STATUS.READY) {
			tvLastUpdate.setText(getString(R.string.common_last_update,
					strLastUpdate));
			tvLastUpdate.setVisibility(View.VISIBLE);
			panelSysInfo.clearAnimation();
			panelSysInfo.setVisibility(View.GONE);
			// Fade in only when the content was hidden, so repeated READY refreshes do not replay
			// the animation.
			if (panelContent.getVisibility() == View.GONE) {
				panelContent.setVisibility(View.VISIBLE);
				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.system_anim_fade_in);
				panelContent.startAnimation(animation);
			}
			fillDataIntoView();
		} else if (dataStatus == STATUS.INVALID) {
			// INVALID stops the loading animation and shows the failure text, but leaves content
			// visibility as it was.
			panelSysInfo.clearAnimation();
			panelSysInfo.setText(getString(R.string.common_loading_failed));
		} else if (dataStatus == STATUS.LOADING) {
			// LOADING hides the content and restarts the loading animation on the status panel.
			panelContent.clearAnimation();
			panelContent.setVisibility(View.GONE);
			panelSysInfo.setVisibility(View.VISIBLE);
			panelSysInfo.clearAnimation();
			panelSysInfo.setText(getString(R.string.common_loading));
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.system_anim_loading);
			panelSysInfo.startAnimation(animation);
		}
	}
}
