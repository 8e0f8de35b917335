/*
 * Data holder for the tab layout library: the constructor sets the three public fields and the
 * CustomTabEntity getters return them unchanged, so changing a field later changes what the
 * getters return.
 */
package com.norlavex.android.system.tool;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * Tab bar entry: a title with its selected and unselected icon resources.
 */
public class IconTabEntity implements CustomTabEntity {
	public String title;
	public int selectedIcon;
	public int unSelectedIcon;

	public IconTabEntity(String title, int selectedIcon, int unSelectedIcon) {
		this.title = title;
		this.selectedIcon = selectedIcon;
		this.unSelectedIcon = unSelectedIcon;
	}

	@Override
	public String getTabTitle() {
		return title;
	}

	@Override
	public int getTabSelectedIcon() {
		return selectedIcon;
	}

	@Override
	public int getTabUnselectedIcon() {
		return unSelectedIcon;
	}
}
