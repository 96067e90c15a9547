// Stand-in for the Facebook SDK's FacebookCallback, which can't be had here.
package com.facebook;

/**
 * Told how a Facebook operation (here: sign-in) ended.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
