/*
 * Lays a full-size, 70%-opaque center-marker image over a map and reads back the map's camera
 * target, which callers use as the point that marker picks.
 */
package com.lanmelia.androidapp.parcelfetch;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.R;

public class MapCenterLayout extends RelativeLayout {

	private ImageView centerImage = null;
	private GoogleMap map;

	public MapCenterLayout(Context context, GoogleMap aMap){
		super(context);
		map = aMap;
		centerImage = new ImageView(context);
		centerImage.setBackgroundResource(R.drawable.center_check);
		centerImage.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		centerImage.setAlpha(0.7f);
		this.addView(centerImage);
	}

	/**
	 * Reads the camera target on every call, so the result follows any camera moves made after
	 * construction.
	 */
	LatLng getMapCenter(){
		return map.getCameraPosition().target;
	}
}
