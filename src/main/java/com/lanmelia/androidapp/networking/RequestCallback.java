/*
 * Abstract callback for a request: one method gets the response text, the other an error text.
 */
package com.lanmelia.androidapp.networking;

public abstract class RequestCallback {
    protected abstract void onSuccess(String result);

    protected abstract void onFailure(String error);
}
