/*
 * Interface with the same two result methods, success text and error text.
 */
package com.lanmelia.androidapp.networking;

public interface RequestListener {
    void onSuccess(String result);

    void onFailure(String error);
}
