package com.lanmelia.androidapp.parcelfetch;

/**
 * Answers of the parcel naming dialog.
 */
public interface NamingCallback {
	void onNameEntered(String name);

	void onAutoName();

	void onCancel();
}
