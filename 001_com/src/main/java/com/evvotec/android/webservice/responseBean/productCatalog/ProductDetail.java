/*
 * Holds a catalogue product's name, description, image URL and id, and defines equality on all
 * four fields, so repeated entries collapse in hash-based collections.
 */
package com.evvotec.android.webservice.responseBean.productCatalog;

import java.io.Serializable;
import java.util.Objects;

/**
 * A product of the catalogue. Equal values make equal products, so a product listed in several
 * categories is shown once.
 */
public class ProductDetail implements Serializable {
    private String name;
    private String description;
    /** Image URL. */
    private String url;
    /** -1 when the catalogue gives no id. */
    private int productId = -1;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductDetail)) {
            return false;
        }
        ProductDetail other = (ProductDetail) o;
        // Two details match only when all four fields match. Two products that both lack an id
        // (-1) are still told apart by their text and URL.
        return productId == other.productId && Objects.equals(name, other.name)
                && Objects.equals(description, other.description) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal details hash alike. Changing a field of a
        // detail held in a hash set breaks its lookup.
        return Objects.hash(name, description, url, productId);
    }
}
