package com.twitterapime.parser;

/**
 * Stand-in for the Twitter API ME library's XML attribute list (the library is not served by any
 * registry reached here); the app's impl.android.com.twitterapime.parser.SAXAttributes implements
 * it.
 */
public interface Attributes {

    int getIndex(String qName);

    int getLength();

    String getQName(int index);

    String getType(int index);

    String getValue(String qName);

    String getValue(int index);
}
