// Stand-in for com.facebook.FacebookCallback (Facebook SDK): the outcome of a request such as a
// sign-in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
