/*
 * Holds one store's position, address, contact lines, three extra text fields and a
 * product-availability flag, filled through setters and read through getters. Equality and hash
 * code both cover all sixteen fields, so stores can be gathered in a hash set to drop repeats.
 */
package com.evvotec.android.webservice.responseBean;

import java.util.Objects;

/**
 * One store of the store locator, as read from the stores XML. Two stores with the same values
 * are equal, so a store fetched twice is shown once.
 */
public class Store {
    /**
     * Boxed, so null can stand for a missing coordinate; equals treats two null coordinates as
     * equal.
     */
    private Float latitude;
    private Float longitude;
    private String companyName;
    private String address1;
    private String address2;
    private String postalCode;
    private String county;
    private String city;
    private String country;
    private String phone;
    private String email;
    private String internet;
    private String extra1;
    private String extra2;
    private String extra3;
    private boolean isProductAvailable;

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getInternet() {
        return internet;
    }

    public void setInternet(String internet) {
        this.internet = internet;
    }

    public void setExtra1(String extra1) {
        this.extra1 = extra1;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    public boolean getIsProductAvailable() {
        return isProductAvailable;
    }

    /**
     * The argument is unboxed into the primitive field, so it must be true or false: a null
     * argument throws NullPointerException.
     */
    public void setIsProductAvailable(Boolean isProductAvailable) {
        this.isProductAvailable = isProductAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Store)) {
            return false;
        }
        Store other = (Store) o;
        // Compares every field. Float coordinates go through Float.equals, which compares bit
        // patterns, so NaN equals NaN but 0.0f and -0.0f differ. Because the type test uses
        // instanceof, an instance of a subclass can equal a Store.
        return isProductAvailable == other.isProductAvailable
                && Objects.equals(latitude, other.latitude) && Objects.equals(longitude, other.longitude)
                && Objects.equals(companyName, other.companyName) && Objects.equals(address1, other.address1)
                && Objects.equals(address2, other.address2) && Objects.equals(postalCode, other.postalCode)
                && Objects.equals(county, other.county) && Objects.equals(city, other.city)
                && Objects.equals(country, other.country) && Objects.equals(phone, other.phone)
                && Objects.equals(email, other.email) && Objects.equals(internet, other.internet)
                && Objects.equals(extra1, other.extra1) && Objects.equals(extra2, other.extra2)
                && Objects.equals(extra3, other.extra3);
    }

    @Override
    public int hashCode() {
        // Hashes the same sixteen fields that equals compares, so equal stores hash alike. Every
        // field has a setter, so a store must not be changed while it sits in a hash set or map,
        // or it can no longer be found there.
        return Objects.hash(latitude, longitude, companyName, address1, address2, postalCode, county, city,
                country, phone, email, internet, extra1, extra2, extra3, isProductAvailable);
    }
}
