package com.twitterapime.search;

/**
 * Stand-in for the Twitter API ME library's rate-limit error (the library is not served by any
 * registry reached here).
 */
public class LimitExceededException extends Exception {

    private static final long serialVersionUID = 1L;

    public LimitExceededException(String message) {
        super(message);
    }
}
