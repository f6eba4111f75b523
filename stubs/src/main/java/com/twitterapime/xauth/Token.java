package com.twitterapime.xauth;

/**
 * Stand-in for the Twitter API ME library's OAuth access token (the library is not served by any
 * registry reached here): a token and its secret. A token built from these two alone carries no
 * user name.
 */
public final class Token {

    private final String token;
    private final String secret;
    private final String username;

    public Token(String token, String secret) {
        this.token = token;
        this.secret = secret;
        this.username = null;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }

    public String getUsername() {
        return username;
    }
}
