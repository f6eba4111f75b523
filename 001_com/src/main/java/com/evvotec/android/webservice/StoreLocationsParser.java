/*
 * Parses a store-locations XML reply with SAX into a result flag and a list of Store objects.
 * startElement creates a fresh Store each time a locations/location element opens. endElement
 * matches the current element path, copies that element's character data into the matching Store
 * field, and adds the Store to the list when the location element closes. The list is not cleared
 * in startDocument, so a reused instance keeps stores from earlier documents. getResult and
 * getStores are read once parsing ends.
 */
package com.evvotec.android.webservice;

import com.evvotec.android.webservice.responseBean.Store;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>
 * <b>StoreLocationsParser</b> is used to parse the response of store locations list
 * service.
 */
public class StoreLocationsParser extends AdvancedSAXHandler {
	private boolean result;
	private List<Store> libraries = new ArrayList<Store>();
	private Store current;
	private int productId;
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// Starts true, so a document with no result element reports success.
		result = true; // optimistic!
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// The base handler runs first, so the path checked below already includes the element
		// being opened.
		super.startElement(uri, localName, qName, atts);
		if (getPath().equals("locations/location")) {
			current = new Store();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String path = getPath();
		if (path.equals("result")) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text,
			// including empty, gives false.
			this.result = Boolean.valueOf(this.getCharData());
		} else if (path.equals("locations/location")) {
			// The child elements closed before this tag have filled the Store, so it is complete
			// when added.
			libraries.add(current);
		} else if (path.equals("locations/location/lat")) {
			// Float.valueOf throws NumberFormatException on non-numeric text, which ends the
			// parse; child fields also assume a location is open, since current is null before the
			// first one.
			current.setLatitude(Float.valueOf(this.getCharData()));
		} else if (path.equals("locations/location/long")) {
			current.setLongitude(Float.valueOf(this.getCharData()));
		} else if (path.equals("locations/location/companyname")) {
			current.setCompanyName(this.getCharData());
		} else if (path.equals("locations/location/address1")) {
			current.setAddress1(this.getCharData());
		} else if (path.equals("locations/location/address2")) {
			current.setAddress2(this.getCharData());
		} else if (path.equals("locations/location/postal")) {
			current.setPostalCode(this.getCharData());
		} else if (path.equals("locations/location/county")) {
			current.setCounty(this.getCharData());
		}else if (path.equals("locations/location/city")) {
			current.setCity(this.getCharData());
		}else if (path.equals("locations/location/country")) {
			current.setCountry(this.getCharData());
		}else if (path.equals("locations/location/phone")) {
			current.setPhone(this.getCharData());
		}else if (path.equals("locations/location/email")) {
			current.setEmail(this.getCharData());
		}else if (path.equals("locations/location/internet")) {
			current.setInternet(this.getCharData());
		}else if (path.equals("locations/location/extra1")) {
			current.setExtra1(this.getCharData());
		}else if (path.equals("locations/location/extra2")) {
			current.setExtra2(this.getCharData());
		}else if (path.equals("locations/location/extra3")) {
			current.setExtra3(this.getCharData());
		}else if (path.equals("locations/location/isProductAvailable")) {
			current.setIsProductAvailable(Boolean.valueOf(this.getCharData()));
		}
		
		// Runs after the checks, so they see the path and character data as they stand before the
		// base handler processes the end tag.
		super.endElement(uri, localName, qName);
	}

	/**
	 * Returns whether the service was a success or not
	 */
	public Boolean getResult() {
		// Auto-boxes the primitive flag, so this never returns null.
		return result;
	}

	/**
	 * Returns parsed array of <code>Store</code> objects.
	 */
	public List<Store> getStores() {
		return libraries;
	}
}
