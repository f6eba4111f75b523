package com.twitterapime.rest;

import com.twitterapime.xauth.Token;

/**
 * Stand-in for the Twitter API ME library's credential (the library is not served by any registry
 * reached here): the app's consumer key and secret with the user's access token, which nothing
 * here reads, as the service that would check them cannot be reached.
 */
public final class Credential {

    public Credential(String consumerKey, String consumerSecret, Token accessToken) {
    }
}
