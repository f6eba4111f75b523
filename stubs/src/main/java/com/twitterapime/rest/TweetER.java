package com.twitterapime.rest;

import com.twitterapime.search.LimitExceededException;
import com.twitterapime.search.Tweet;

import java.io.IOException;

/**
 * Stand-in for the Twitter API ME library's tweet poster (the library is not served by any
 * registry reached here, and the Twitter service cannot be reached from this build): a post fails
 * as it does when the service is unreachable, with an IOException.
 */
public final class TweetER {

    private TweetER() {
    }

    public static TweetER getInstance(UserAccountManager userAccountManager) {
        return new TweetER();
    }

    public Tweet post(Tweet tweet) throws IOException, LimitExceededException {
        throw UserAccountManager.serviceUnreachable();
    }
}
