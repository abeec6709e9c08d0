/*
 * Holds one address with its coordinates, address parts, zone and timezone, and turns a list of
 * them into JSON through Gson. Coordinates live in geo as longitude then latitude, and getLatLng
 * swaps them into a LatLng. AddressDetail keeps the same address broken into named parts.
 */
package com.mivitra.mapprovider.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/** A pickup, destination or saved place; geo is [lng, lat]. */
public class BookingLocation implements Serializable {
    /**
     * Each constant carries its lowercase text in value.
     */
    public enum TypeAddress {
        HOME("home"), WORK("work"), OTHER("other");

        public final String value;

        TypeAddress(String value) {
            this.value = value;
        }
    }

    /**
     * Starts as an empty string, and getId also turns a null set later into that empty string.
     */
    private String id = "";
    private String address;
    private AddressDetail addressDetails;
    /**
     * Expected to hold two entries, longitude first.
     */
    private double[] geo;
    private String zipCode;
    private String country;
    private String city;
    private String cityName;
    private String vicinity;
    private String zoneId;
    private String timezone;
    /**
     * The from text is separate from the isFrom flag, and setFrom is overloaded for both; Java
     * picks the overload by argument type.
     */
    private String from;
    private String instructionLink;
    private int searchType;
    private boolean isFrom;

    /**
     * Gson writes every non-transient field, including nested AddressDetail objects and geo as a
     * number array; null fields are left out by default.
     */
    public static String to(List<BookingLocation> locations) {
        return new Gson().toJson(locations);
    }

    /**
     * geo [2.35, 48.85] gives LatLng(48.85, 2.35); a null array, or one shorter than two, gives
     * (0, 0).
     */
    public LatLng getLatLng() {
        return geo == null || geo.length < 2 ? new LatLng(0, 0) : new LatLng(geo[1], geo[0]);
    }

    /**
     * Never returns null, so callers can compare ids without a null check.
     */
    public String getId() {
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public AddressDetail getAddressDetails() {
        return addressDetails;
    }

    public void setAddressDetails(AddressDetail addressDetails) {
        this.addressDetails = addressDetails;
    }

    public double[] getGeo() {
        return geo;
    }

    public void setGeo(double[] geo) {
        this.geo = geo;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getInstructionLink() {
        return instructionLink;
    }

    public void setInstructionLink(String instructionLink) {
        this.instructionLink = instructionLink;
    }

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    /**
     * Bean-style accessor for the isFrom flag; the from text has its own getFrom.
     */
    public boolean isFrom() {
        return isFrom;
    }

    /**
     * Sets the isFrom flag, not the from text; a boolean argument selects this overload.
     */
    public void setFrom(boolean isFrom) {
        this.isFrom = isFrom;
    }

    /** The parts of an address, as the map server names them. */
    public static class AddressDetail implements Serializable {
        private String postalCode;
        private String streetNumber;
        /**
         * Separate from the outer class's cityName; the two are set independently.
         */
        private String cityName;
        private String political;
        /**
         * Receipt's short-address helpers use this first when it is non-empty, before streetNumber
         * and route.
         */
        private String pointOfInterest;
        private String country;
        private String room;
        private String floor;
        /**
         * Placed after or before streetNumber, depending on which Receipt address format is used.
         */
        private String route;

        public String getPostalCode() {
            return postalCode;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public String getStreetNumber() {
            return streetNumber;
        }

        public void setStreetNumber(String streetNumber) {
            this.streetNumber = streetNumber;
        }

        public String getCityName() {
            return cityName;
        }

        public void setCityName(String cityName) {
            this.cityName = cityName;
        }

        public String getPolitical() {
            return political;
        }

        public void setPolitical(String political) {
            this.political = political;
        }

        public String getPointOfInterest() {
            return pointOfInterest;
        }

        public void setPointOfInterest(String pointOfInterest) {
            this.pointOfInterest = pointOfInterest;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getRoom() {
            return room;
        }

        public void setRoom(String room) {
            this.room = room;
        }

        public String getFloor() {
            return floor;
        }

        public void setFloor(String floor) {
            this.floor = floor;
        }

        public String getRoute() {
            return route;
        }

        public void setRoute(String route) {
            this.route = route;
        }
    }
}
