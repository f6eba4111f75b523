package com.twitterapime.search;

/**
 * Stand-in for the Twitter API ME library's tweet (the library is not served by any registry
 * reached here): the text to post.
 */
public final class Tweet {

    private final String content;

    public Tweet(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return content;
    }
}
