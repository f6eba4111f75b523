package com.twitterapime.rest;

import com.twitterapime.xauth.Token;

/**
 * Stand-in for the Twitter API ME library's credential (the library is not served by any registry
 * reached here): the app's consumer key and secret with the user's access token.
 */
public final class Credential {

    final String consumerKey;
    final String consumerSecret;
    final Token accessToken;

    public Credential(String consumerKey, String consumerSecret, Token accessToken) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.accessToken = accessToken;
    }
}
