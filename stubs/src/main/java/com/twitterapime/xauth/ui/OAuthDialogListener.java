package com.twitterapime.xauth.ui;

import com.twitterapime.xauth.Token;

/**
 * Stand-in for the Twitter API ME library's OAuth sign-in listener (the library is not served by
 * any registry reached here): the outcome of a sign-in in a web page.
 */
public interface OAuthDialogListener {

    void onAuthorize(Token token);

    void onAccessDenied(String message);

    void onFail(String error, String message);
}
