package com.lanmelia.androidapp.parcelfetch;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Parcel list adapter; the search box filters it by name, and getItem gives the item of the
 * filtered list.
 */
public class ParcelAdapter extends ArrayAdapter<ParcelItem> {

	public ParcelAdapter(Context context, ArrayList<ParcelItem> parcels) {
		// Each row shows the item's toString, which is the parcel name.
		super(context, android.R.layout.simple_list_item_1, parcels);
	}
}
