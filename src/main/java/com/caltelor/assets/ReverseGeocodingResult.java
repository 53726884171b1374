/*
 * Holds the address fields that ReverseGeocodingHelperV2.getGeocodingResult parses from a
 * geocoding reply, through plain getters and setters with no checks. Any field may be null when
 * its component was absent or parsing stopped early.
 */
package com.caltelor.assets;

/**
 * Address fields parsed from a reverse geocoding response.
 */
public class ReverseGeocodingResult {
    private String street_no;
    private String street_name;
    /**
     * city holds the locality long name, and city_short holds the short name of the same
     * component.
     */
    private String city;
    private String city_short;
    /**
     * county comes from administrative_area_level_2, and state from administrative_area_level_1.
     */
    private String county;
    private String state;
    private String postal_code;
    /**
     * Full formatted_address of the first result.
     */
    private String address;
    /**
     * Short name of the country component, not its long name.
     */
    private String country;
    /**
     * getGeocodingResult does not set this field, so it stays null after that call.
     */
    private String resultCode;
    
    public void setAddress(String formattedAddress) {
        this.address = formattedAddress;
    }    
    public String getAddress() {
        return this.address;
    }
    
    public void setStreetNo(String streetNo) {
        this.street_no = streetNo;
    }
    
    public String getStreetNo() {
        return this.street_no;
    }
    
    public void setStreetName(String streetName) {
        this.street_name = streetName;
    }
    
    public String getStreetName() {
        return this.street_name;
    }
    
    public void setCurrentCity(String currentCity) {
        this.city = currentCity;
    }
    
    public String getCurrentCity() {
        return this.city;
    }
    
    public void setCurrentCityShort(String currentCityShort) {
        this.city_short = currentCityShort;
    }
    
    public String getCurrentCityShort() {
        return this.city_short;
    }
    
    public void setCurrentCounty(String currentCounty) {
        this.county = currentCounty;
    }
    
    public String getCurrentCounty() {
        return this.county;
    }
    
    public void setState(String currentState) {
        this.state = currentState;
    }
    
    public String getState() {
        return this.state;
    }
    
    public void setPostalCode(String postalCode) {
        this.postal_code = postalCode;
    }
    
    public String getPostalCode() {
        return this.postal_code;
    }    
    
    public void setCountry(String currentCountry) {
        this.country = currentCountry;
    }
    
    public String getCountry() {
        return this.country;
    }
    
    
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }
    
    public String getResultCode() {
        return this.resultCode;
    }
}
