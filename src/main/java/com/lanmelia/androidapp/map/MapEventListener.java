package com.lanmelia.androidapp.map;

/**
 * Receives map events as ConfigTileProvider.MapEvent objects.
 */
public interface MapEventListener {
	public void onEvent(ConfigTileProvider.MapEvent e);
}
