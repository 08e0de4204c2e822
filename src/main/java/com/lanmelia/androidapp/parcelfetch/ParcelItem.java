package com.lanmelia.androidapp.parcelfetch;

/**
 * One row of the parcel list; the list shows the name, an empty id marks the placeholder row.
 */
public class ParcelItem {
	public String parcelId;
	public String parcelName;

	public ParcelItem(String parcelId, String parcelName) {
		this.parcelId = parcelId;
		this.parcelName = parcelName;
	}

	@Override
	public String toString() {
		return parcelName;
	}
}
