package impl.android.com.twitterapime.parser;

import com.twitterapime.parser.Attributes;

/**
 * Implementation of {@link Attributes} using the underlying library's class with the same purpose in the <code>Android platform</code>.
 */
public final class SAXAttributes implements Attributes {
	/**
	 * Null until loaded; every getter then throws NullPointerException.
	 */
	private org.xml.sax.Attributes attrs;

	/**
	 * Constructor default.
	 */
	public SAXAttributes() {
	}

	/**
	 * Constructor which loads an instance of an attributes.
	 * @param attrs an instance of an attributes.
	 * @see #loadAttributes(org.xml.sax.Attributes)
	 */
	public SAXAttributes(final org.xml.sax.Attributes attrs) {
		// Same as the default constructor followed by loadAttributes.
		loadAttributes(attrs);
	}

	/**
	 * Loads an instance of the attributes.
	 * @param attrs an instance of attributes to be loaded.
	 */
	public void loadAttributes(final org.xml.sax.Attributes attrs) {
		// Keeps the reference without copying. SAX parsers may reuse the object, so values are
		// only good during the callback.
		this.attrs = attrs;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getIndex(final String qName) {
		// Returns -1 when no attribute has that name.
		return attrs.getIndex(qName);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLength() {
		return attrs.getLength();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getQName(final int index) {
		return attrs.getQName(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getType(final int index) {
		return attrs.getType(index);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getValue(final String qName) {
		// Returns null when no attribute has that name.
		return attrs.getValue(qName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getValue(final int index) {
		// Returns null when the index is out of range.
		return attrs.getValue(index); 
	}

}
