/*
 * Callback receiving the LocationEntity chosen on a map location picker.
 */
package com.norlavex.android.system.library.interfaces;

import com.norlavex.android.entity.sub.LocationEntity;

public interface LocationMapInterface {
	public void pickMapLocation(LocationEntity loc);
}
