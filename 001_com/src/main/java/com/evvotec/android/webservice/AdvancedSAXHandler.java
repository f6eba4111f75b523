package com.evvotec.android.webservice;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler that knows where it is: getPath() gives the names of the open elements from the
 * root, joined by "/" (e.g. "locations/location/lat"), and getCharData() the trimmed text of the
 * element being closed. Subclasses read both in endElement before calling super.
 */
public class AdvancedSAXHandler extends DefaultHandler {
    private final List<String> elements = new ArrayList<String>();
    private final List<StringBuilder> texts = new ArrayList<StringBuilder>();

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        elements.clear();
        texts.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        elements.add(localName == null || localName.isEmpty() ? qName : localName);
        texts.add(new StringBuilder());
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        elements.remove(elements.size() - 1);
        texts.remove(texts.size() - 1);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (!texts.isEmpty()) {
            texts.get(texts.size() - 1).append(ch, start, length);
        }
    }

    protected String getPath() {
        return TextUtils.join("/", elements);
    }

    protected String getCharData() {
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1).toString().trim();
    }
}
