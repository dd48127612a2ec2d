/*
 * Holds one postal address with optional coordinates and builds a single display string from some
 * of its parts. Every field except district has a setter; district has only a getter, so only code
 * that writes the field directly, such as a deserializer, fills it.
 */
package com.selvezo.dsc.json;

import java.io.Serializable;

public class AddressInfo implements Serializable {
    /**
     * A fixed value stops Java serialization from deriving one from the class shape, so adding
     * methods does not break reading earlier serialized copies.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private String streetLine;
    private String city;
    private String state;
    private String country;
    private String zipCode;
    /**
     * Latitude and longitude are kept as text; nothing here parses or range-checks them.
     */
    private String lat;
    private String lng;
    /**
     * Comes only from the server; it is not stored in the address table.
     */
    private String district;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setStreetLine(String streetLine) {
        this.streetLine = streetLine;
    }

    public String getStreetLine() {
        return streetLine;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLat() {
        return lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLng() {
        return lng;
    }

    public String getDistrict() {
        return district;
    }

    /**
     * State, city, district and street line joined without separators, null parts left out.
     * Never null; an address with no parts gives "".
     */
    public String getAddress() {
        StringBuilder sb = new StringBuilder();
        // Country, zip code and the coordinates never appear in the text; e.g. state "S", city
        // null, district "D" and street "1 Main" give "SD1 Main".
        String[] parts = {state, city, district, streetLine};
        for (String part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
