package com.twitterapime.rest;

import java.util.Map;

/**
 * Stand-in for the Twitter API ME library's user account (the library is not served by any
 * registry reached here): the account's fields by name.
 */
public final class UserAccount {

    private final Map<String, String> fields;

    UserAccount(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getString(String key) {
        return fields.get(key);
    }
}
