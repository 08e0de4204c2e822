package com.lanmelia.androidapp.map;

/**
 * Receives map events as MapEvents.MapEvent objects.
 */
public interface MapEventListener {
	public void onEvent(MapEvents.MapEvent e);
}
